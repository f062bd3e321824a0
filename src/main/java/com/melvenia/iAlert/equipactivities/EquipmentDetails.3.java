package com.melvenia.iAlert.equipactivities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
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
import com.melvenia.charilaolaliotis.iAlert.form.SpinnerController;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData;
import com.melvenia.iAlert.uploadManager.getiAlertData.handlers.OnUserInfoCompletionHandler;
import com.melvenia.userdetails.KeyStoreController;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import org.json.JSONObject;

/**
 * Activity which allows the user to see the details of the monitored unit and make changes.
 * Changes are stored through the save menu action.
 */
public class EquipmentDetails extends AppCompatActivity implements EquipInterface
{
    private FormController formController1;
    private FormSectionController generalSection1, driverSection1, bearingsSection1,
            hydraulicSection1, constructionSection1;
    private FormController formController2;
    private FormSectionController generalSection2,  driverSection2, bearingsSection2,
            hydraulicSection2, constructionSection2;
    private ArrayList<String> labelFields;
    private HashMap<String, ArrayList<String>> dropdownFields;
    private HashMap<String, String> equipmentDetails;
    private HashMap<String, String> asBuiltEquipmentDetails;
    private ViewGroup containerView1, containerView2;
    private ArrayList<String> numericFields1, numericFields2;
    private ArrayList<String> generalFields1,generalFields2;
    private HashMap<String, String> originalDetails;
    private String mydevice;
    private int mode;
    private boolean isSensorForeign;
    private SimpleDialog dialog;
    private String assetID;
    private boolean currentFirstTime,asBuiltFirstTime;

    private void loadAccountHierarchy() {
        // A missing accountID is sent as an empty string.
        ITTiAlertGetiAlertData.getUserAccountHierarchy(KeyStoreController.getKeyStore().getString("accountID", ""), new OnUserInfoCompletionHandler() {
            // Left empty because only onResponse is used here.
            @Override
            public void onCompletion(String error, JSONObject responseJson) {

            }

            @Override
            public void onResponse(String error, Object responseData) {
                //hide the loading dialog
                dialog.dismiss();
                // Success needs both no error and the expected data type. Anything else shows the
                // error text instead of navigating.
                if ((error == null) && (responseData instanceof ITTiAlertGetiAlertData.GetAccountHierarchyResponse.Data)) {
                    Hierarchy hierarchy = ((ITTiAlertGetiAlertData.GetAccountHierarchyResponse.Data)responseData).hierarchy;
                    // The hierarchy is stored for the account and in AssetSettings before the
                    // registration activity starts.
                    Hierarchy.setHierarchyForCurrentAccount(hierarchy);
                    AssetSettings.setHierarchy(hierarchy);
                    Intent intent = new Intent(EquipmentDetails.this, SensorRegistrationActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("device", mydevice);
                    bundle.putInt("step", 610000);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else {
                    Toast.makeText(EquipmentDetails.this, error, Toast.LENGTH_LONG).show();
                }
            }
        });
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // AssetSettings fields are reset whenever this screen closes, here and before each
        // explicit finish().
        AssetSettings.resetAllFields();
    }
    /**
     * This function generates the options available in the upper right menu. Only the save option is shown
     * and it is disabled for foreign sensors.
     * @param menu
     * @return
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflated the menu. Adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_after_drawer,menu);
        // The shared menu layout is reused, and only save stays visible.
        menu.findItem(R.id.action_login).setVisible(false);
        menu.findItem(R.id.action_refresh).setVisible(false);
        menu.findItem(R.id.action_diagnostics).setVisible(false);
        menu.findItem(R.id.action_export).setVisible(false);
        MenuItem item = menu.findItem(R.id.action_save);
        item.setVisible(true);
        // Foreign sensors cannot save, matching their read-only form.
        if (isSensorForeign) {
            item.setEnabled(false);
        }

        return true;
    }
    /**
     * Performs the task of the action selected from the menu.
     * The save button saves the current changes, the Home/Up button checks for unsaved changes before leaving.
     * @param item the menu item that was selected
     * @return set to true if the item was handled
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.action_save) {
            saveinfo();
            return true;
        }
        // The Up button compares the form with the original values before leaving instead of
        // closing directly.
        if(id == android.R.id.home){
            checkForChanges();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Compares if the Equipment Details were changed
     */

    private void checkForChanges()
    {
        // Foreign sensors cannot be edited, so there is nothing to compare.
        if (isSensorForeign) {
            AssetSettings.resetAllFields();
            this.finish();
            return;
        }
        // Forces mode 1 so that the mode-dependent lookups used below refer to the current-details
        // form, whose model is read into equipmentDetails.
        this.mode = 1;
        for(String id : this.getControllers().keySet()){
           // Form values are cast to String, so every field model value must be a String or null.
           this.equipmentDetails.put(id, (String) formController1.getModel().getValue(id));
        }
        // These keys are dropped from both maps. IMAGE and LOCATION hold label text and
        // isITTProduct is hidden, so keeping them on only one side would make every comparison
        // report a change.
        this.equipmentDetails.remove("IMAGE");
        this.equipmentDetails.remove("LOCATION");
        this.equipmentDetails.remove("isITTProduct");
        this.equipmentDetails.remove("SPECIFIC GRAVITY:");
        // optional fields left empty count as unchanged when they were not present originally
        if( (!this.originalDetails.containsKey("FAN_BLADES"))&& ((this.equipmentDetails.get("FAN_BLADES") == null ) || (this.equipmentDetails.get("FAN_BLADES").isEmpty())) ){
            this.equipmentDetails.remove("FAN_BLADES");
        }

        if(( ! this.originalDetails.containsKey("GROUP"))&& ((this.equipmentDetails.get("GROUP") == null ) || (this.equipmentDetails.get("GROUP").isEmpty())) ){
            this.equipmentDetails.remove("GROUP");
        }
        if(( ! this.originalDetails.containsKey("PUMP SIZE"))&& ((this.equipmentDetails.get("PUMP SIZE") == null ) || (this.equipmentDetails.get("PUMP SIZE").isEmpty())) ){
            this.equipmentDetails.remove("PUMP SIZE");
        }
        if(( ! this.originalDetails.containsKey("COMMENTS"))&& ((this.equipmentDetails.get("COMMENTS") == null ) || (this.equipmentDetails.get("COMMENTS").isEmpty())) ){
            this.equipmentDetails.remove("COMMENTS");
        }
        //remove unchangeable items from original details
        this.originalDetails.remove("IMAGE");
        this.originalDetails.remove("LOCATION");
        this.originalDetails.remove("isITTProduct");
        this.originalDetails.remove("SPECIFIC GRAVITY:");
        // HashMap equality needs the same key set and equal values, so any key present on only one
        // side opens the changes dialog.
        if(this.originalDetails.equals(this.equipmentDetails)){
            AssetSettings.resetAllFields();
            finish();
        }else{
            showChangesDialog();
        }
    }
    /**
     * Shows a dialog that gives the user the option to discard the changed values
     * By selecting the Save button it goes to the saveinfo()
     */
    private void showChangesDialog()
    {
        LayoutInflater inflater=LayoutInflater.from(this);
        View dialogTitle = inflater.inflate(R.layout.hierarchy_dialog_title, null);
        TextView textTitle = (TextView) dialogTitle.findViewById(R.id.hierarchy_dialog_text);
        textTitle.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/BlenderPro-Bold.ttf"));
        TextView message = (TextView) dialogTitle.findViewById(R.id.hierarchy_dialog_message);
        message.setText(R.string.hierarchy_complete_message);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final String discardListItem = this.getResources().getString(R.string.hierarchy_discard);
        SpannableString spanStringDiscard = new SpannableString(discardListItem);
        spanStringDiscard.setSpan(new ForegroundColorSpan(Color.BLUE), 0, discardListItem.length(), 0);

        final String saveListItem = this.getResources().getString(R.string.hierarchy_save);
        SpannableString spanStringSaveListItem = new SpannableString(saveListItem);
        spanStringSaveListItem.setSpan(new ForegroundColorSpan(Color.BLUE), 0, saveListItem.length(), 0);

        final String myCancel = this.getResources().getString(R.string.hierarchy_cancel);
        SpannableString spanStringCancel = new SpannableString(myCancel);
        spanStringCancel.setSpan(new ForegroundColorSpan(Color.BLACK), 0, myCancel.length(), 0);

        // The click handler relies on this order: index 0 discards, 1 saves, and 2 (cancel) only
        // closes the dialog.
        builder.setCustomTitle(dialogTitle).setItems(new CharSequence[]{spanStringDiscard, spanStringSaveListItem, spanStringCancel}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The 'which' argument contains the index position
                // of the selected item
                if (which == 0) {
                    AssetSettings.resetAllFields();
                    finish();
                }
                if (which == 1) {
                    saveinfo();
                }
                // Runs for all three items; for cancel it is the only effect.
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Goes to the save function
     */
    public void saveinfo(){
        // Save goes straight to the server without checking for changes.
        saveToServer();
    }

    protected void setupForm()
    {
        // Each form controller is built once per activity. createSections must fill the section
        // fields for the active mode before they are added.
        if ((this.mode == 1) && (this.formController1 == null)) {
            this.formController1 = new FormController(this) {
                @Override
                public List<ValidationError> validateInput() {
                    List<ValidationError> errorMessageList = new ArrayList<ValidationError>();
                    for (FormSectionController section : getSections()) {
                        for (FormElementController elementController : section.getElements()) {
                            if (elementController instanceof FieldController) {
                                FieldController fieldController = (FieldController) elementController;
                                errorMessageList.addAll(fieldController.validateInput());
                            }
                        }
                    }
                    return errorMessageList;
                }
            };
            this.createSections();
            this.formController1.addSection(generalSection1);
            this.formController1.addSection(constructionSection1);
            this.formController1.addSection(driverSection1);
            this.formController1.addSection(hydraulicSection1);
            this.formController1.addSection(bearingsSection1);
        } else if ((this.mode == 2) && (this.formController2 == null)) {
            this.formController2 = new FormController(this) {
                @Override
                public List<ValidationError> validateInput() {
                    List<ValidationError> errorMessageList = new ArrayList<ValidationError>();
                    for (FormSectionController section : getSections()) {
                        for (FormElementController elementController : section.getElements()) {
                            if (elementController instanceof FieldController) {
                                FieldController fieldController = (FieldController) elementController;
                                errorMessageList.addAll(fieldController.validateInput());
                            }
                        }
                    }
                    return errorMessageList;
                }
            };
            this.createSections();
            this.formController2.addSection(generalSection2);
            this.formController2.addSection(constructionSection2);
            this.formController2.addSection(driverSection2);
            this.formController2.addSection(hydraulicSection2);
            this.formController2.addSection(bearingsSection2);
        }
        if (this.mode == 1) {
            if (this.containerView1 == null) {
                this.containerView1 = (ViewGroup) findViewById(R.id.form_elements_container1);
                // Views are created only once per container. Later calls just switch visibility,
                // so the fields keep their state.
                this.formController1.recreateViews(this.containerView1);
            } else {
                this.containerView1.setVisibility(View.VISIBLE);
                if (this.containerView2 != null) {
                    this.containerView2.setVisibility(View.GONE);
                }
            }
        }
        // The as-built form hides containerView1 without a null check, so mode 2 may only be shown
        // after mode 1 has created its container.
        if (this.mode == 2) {
            this.containerView1.setVisibility(View.GONE);
            if (this.containerView2 == null) {
                this.containerView2 = (ViewGroup) findViewById(R.id.form_elements_container2);
                this.containerView2.setVisibility(View.VISIBLE);
                this.formController2.recreateViews(this.containerView2);
            } else {
                this.containerView2.setVisibility(View.VISIBLE);
            }
        }
        setRowVisibility(getControllers().get("isITTProduct"), false);
        // Values are loaded from the maps, and one-time setup runs, only the first time each mode
        // is shown. Later switches only toggle visibility, so edits made in either form are kept.
        if (this.mode == 1 && currentFirstTime) {
            this.setUpLabeledFields();
            addDriverTypeChangeListener(formController1);
        }
        if (this.mode == 2 && asBuiltFirstTime) {
            this.setUpAsBuiltFields();
            addDriverTypeChangeListener(formController2);
        }
        //fill the form with the stored values
        for(String id : this.getControllers().keySet()) {

            if (this.mode == 1 && currentFirstTime) {
                //refresh texts
                formController1.getModel().setValue(id, this.equipmentDetails.get(id));
            }
            if (this.mode == 2 && asBuiltFirstTime) {
                //refresh texts
                formController2.getModel().setValue(id, this.asBuiltEquipmentDetails.get(id));
            }
        }
        if (this.mode == 1 && currentFirstTime) {
            // Order matters here. The manufacturer list and value are set before
            // setUpSerialNumberField reads MANUFACTURE from the model to decide whether the serial
            // number is required.
            this.setUpInitialManufacturerValues();
            this.setUpSerialNumberField();
            addEquipmentTypeChangeListener(formController1);
            this.showProperFormFields(this.equipmentDetails.get("EQUIPMENT_TYPE"));
            this.setUpHorsepowerField();
            this.setUpSpeedTypeField();
        }
        if (this.mode == 2 && asBuiltFirstTime) {
            this.showProperFormFields(this.asBuiltEquipmentDetails.get("EQUIPMENT_TYPE"));
            this.setUpSpeedTypeField();
        }
        if (this.mode == 1 && currentFirstTime) {
            this.addManufacturerChangeListener(formController1);
            this.addSerialNumberOnEnterChangeListener();
            if (this.isSensorForeign) {
                this.setUpCurrentForeignFields();
            }
        }
        // Cleared only after all first-time setup for that mode is done.
        if(this.mode == 1){
            this.currentFirstTime = false;
        }
        if(this.mode == 2){
            this.asBuiltFirstTime = false;
        }
        // Runs on every call, for the controller of the active mode. setFilters replaces any
        // filters already on the field.
        CustomEditTextController serialNoController = (CustomEditTextController) this.getControllers().get("SERIAL_NO");
        serialNoController.getEditText().setFilters(new InputFilter[] {
                new InputFilter.AllCaps()
        });

    }

    public void setUpInitialManufacturerValues()
    {
        String myEquipmentType = this.equipmentDetails.get("EQUIPMENT_TYPE");
        if (myEquipmentType != null) {
            // An id of -1 means the type is not known, and the manufacturer list is then emptied.
            // dropdownFields and the controller are kept holding the same list.
            int itemID = AssetSettings.getEquipmentTypeId(myEquipmentType.trim());
            if (this.mode == 1) {
                MutableSelectionController manufacturerController = (MutableSelectionController) this.getControllers().get("MANUFACTURE");
                if(itemID != -1 ) {
                    this.dropdownFields.put("MANUFACTURE",AssetSettings.getManufacturerNames(itemID));
                    manufacturerController.setInitialValues(AssetSettings.getManufacturerNames(itemID));
                }else{
                    this.dropdownFields.put("MANUFACTURE",new ArrayList<String>());
                    manufacturerController.setInitialValues(new ArrayList<String>());
                }
            }
            // Reads and writes formController1 whatever the mode, so this is only called while the
            // current-details form exists.
            formController1.getModel().setValue("MANUFACTURE", this.equipmentDetails.get("MANUFACTURE"));
        }

    }

    public void setUpSerialNumberField()
    {
        String currentEquipType = (String) formController1.getModel().getValue("EQUIPMENT_TYPE");
        String currentManufacturerID = (String) formController1.getModel().getValue("MANUFACTURE");
        if (currentEquipType != null) {
            int iequipmentID = AssetSettings.getEquipmentTypeId(currentEquipType.trim());
            CustomEditTextController serialNoController = (CustomEditTextController) this.getControllers().get("SERIAL_NO");
            int equiptype =(iequipmentID);
            // The serial number becomes required only for equipment type id 20 with a manufacturer
            // containing one of these two names, compared case-insensitively after trimming. Every
            // other case, including a null manufacturer, makes it optional.
            if ((equiptype == 20 ) && (currentManufacturerID != null)&& ((currentManufacturerID.trim().toUpperCase().contains("GOULDS PUMPS")) || (currentManufacturerID.trim().toUpperCase().contains("TORISHIMA")))) {
                serialNoController.setIsRequired(true);
                serialNoController.setLabel(this.getResources().getString(R.string.serial_number2));
                // The title map is updated along with the label so both show the same text.
                this.getControllerTitles().put("SERIAL_NO", this.getResources().getString(R.string.serial_number2));
            } else {
                serialNoController.setIsRequired(false);
                serialNoController.setLabel(this.getResources().getString(R.string.serial_number1));
                this.getControllerTitles().put("SERIAL_NO", this.getResources().getString(R.string.serial_number1));
            }
        }
    }

    public void setUpHorsepowerField()
    {
       CustomEditTextController amountController = (CustomEditTextController) this.getControllers().get("MOTOR HORSEPOWER:");
               // Decimal input is allowed, e.g. 7.5.
               amountController.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    }

    public void setUpSpeedTypeField()
    {
        SpinnerController impellerMaterialController = (SpinnerController) this.getControllers().get("SPEED TYPE");
        Spinner view = impellerMaterialController.getSpinner();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        // Margins are in pixels; the negative left margin shifts the spinner to the left.
        params.setMargins(-6, 34, 0, 31);
        view.setLayoutParams(params);
        view.requestLayout();
    }

    /**
     * The as-built form is read-only: every editable field is disabled. The mode 2 general field
     * list has no IMAGE or LOCATION labels.
     */
    public void setUpAsBuiltFields()
    {
       for(String id : this.getControllers().keySet()) {
           FieldController fc = (FieldController) this.getControllers().get(id);
           if (fc instanceof CustomEditTextController) {
               CustomEditTextController eTC = (CustomEditTextController) fc;
               eTC.getEditText().setEnabled(false);
           }
           if (fc instanceof MutableSelectionController) {
               MutableSelectionController autoTC = (MutableSelectionController) fc;
               autoTC.getAutoCompleteTextView().setEnabled(false);
           }
           if (fc instanceof SpinnerController) {
               SpinnerController sTC = (SpinnerController) fc;
               sTC.getSpinner().setEnabled(false);
           }
       }

    }

    /**
     * Foreign sensors get a read-only current form. Disabling the CustomValueController views also
     * stops clicks on IMAGE and LOCATION.
     */
    public void setUpCurrentForeignFields()
    {
       for(String id : this.getControllers().keySet()) {
           FieldController fc = (FieldController) this.getControllers().get(id);
           if(fc instanceof CustomValueController){
                CustomValueController cVC = (CustomValueController) fc;
               cVC.getView().setEnabled(false);
           }
           if (fc instanceof CustomEditTextController) {
               CustomEditTextController eTC = (CustomEditTextController) fc;
               eTC.getEditText().setEnabled(false);
           }
           if (fc instanceof MutableSelectionController) {
               MutableSelectionController autoTC = (MutableSelectionController) fc;
               autoTC.getAutoCompleteTextView().setEnabled(false);
           }
           if (fc instanceof SpinnerController) {
               SpinnerController sTC = (SpinnerController) fc;
               sTC.getSpinner().setEnabled(false);
           }
       }

    }

    public void setUpLabeledFields()
    {

         // A label falls back to its field id when no title is registered.
         for (String labelID : this.getLabelFields()) {
             String labelText = this.getControllerTitles().get(labelID);
             if (labelText == null) {
                 labelText = labelID;
             }

             CustomValueController customValueController = (CustomValueController) getControllers().get(labelID);
             TextView textView = ((TextView) customValueController.getFieldView());
             textView.setText(labelText);
             if (labelID.equals("IMAGE")) {
                 customValueController.getView().setBackgroundColor(this.getResources().getColor(R.color.section_background));
                 customValueController.getView().setClickable(true);
                 customValueController.getView().setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View view)
                     {
                         // Clicks do nothing until the asset has an id.
                         if ((assetID == null) || (assetID.isEmpty())) {
                             return;
                         }
                         Intent intent = new Intent(EquipmentDetails.this, SensorRegistrationActivity.class);
                         Bundle bundle = new Bundle();
                         bundle.putString("device", mydevice);
                         bundle.putInt("step", 513000);
                         intent.putExtras(bundle);
                         startActivity(intent);
                     }
                 });
             }
             if (labelID.equals("LOCATION")) {
                 customValueController.getView().setBackgroundColor(this.getResources().getColor(R.color.section_background));
                 customValueController.getView().setClickable(true);
                 customValueController.getView().setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View view)
                     {
                         if ((assetID == null) || (assetID.isEmpty())) {
                             return;
                         }
                         // Kept in a field so the hierarchy response can dismiss it on success and
                         // on error alike.
                         dialog = new SimpleDialog(EquipmentDetails.this);
                         dialog.show();
                         dialog.setMessage(getString(R.string.loading_hierarchy));
                         dialog.setTextSize(18.0f);
                            loadAccountHierarchy();
                     }
                 });
             }
         }

    }



    public ArrayList<String> getLabelFields()
    {
        // Built once. These ids are shown as clickable labels rather than edit fields.
        if (this.labelFields == null) {
            this.labelFields = new ArrayList();
            this.labelFields.add("IMAGE");
            this.labelFields.add("LOCATION");
        }
        return this.labelFields;
    }

    /**
     * Both modes get equal but separate lists. Keys must match the field ids exactly, including
     * the double space in the driver input speed entry.
     */
    public ArrayList<String> getNumericFields(){
        if (this.mode == 1) {
            if (this.numericFields1 == null) {
                this.numericFields1 = new ArrayList();
                this.numericFields1.add("Driver Input  Speed RPM");
                this.numericFields1.add("Driver Output Speed RPM");
                this.numericFields1.add("FAN_BLADES");
                this.numericFields1.add("Number of Impeller Vanes");
            }
            return this.numericFields1;
        }
        if (this.numericFields2 == null) {
            this.numericFields2 = new ArrayList();
            this.numericFields2.add("Driver Input  Speed RPM");
            this.numericFields2.add("Driver Output Speed RPM");
            this.numericFields2.add("FAN_BLADES");
            this.numericFields2.add("Number of Impeller Vanes");
        }
        return this.numericFields2;
    }

    public HashMap<String, ArrayList<String>> getDropdownFields()
    {
        // Built once and shared by both modes. MANUFACTURE starts empty and is filled from the
        // equipment type in setUpInitialManufacturerValues.
        if (this.dropdownFields == null) {
            this.dropdownFields = new HashMap();
            ArrayList<String> equipNames = new ArrayList<String>();
            this.dropdownFields.put("DRIVER TYPE",AssetSettings.getDriverTypesNames());
            this.dropdownFields.put("SPEED TYPE", new ArrayList<String>(Arrays.asList(this.getResources().getString(R.string.fixed_speed),this.getResources().getString(R.string.variable_speed))));
            this.dropdownFields.put("EQUIPMENT_TYPE",AssetSettings.getEquipmentTypesNames());
            this.dropdownFields.put("MANUFACTURE",new ArrayList<String>());
        }
        return this.dropdownFields;
    }

    /**
     * Rebuilt on every call. The as-built list omits IMAGE and LOCATION, so the label fields
     * appear only in the current form.
     */
    public ArrayList<String> getGeneralFields(){
        if (this.mode == 1) {
            this.generalFields1 = new ArrayList<String>(Arrays.asList("isITTProduct","NAME","NUMBER","IMAGE","LOCATION","EQUIPMENT_TYPE","MANUFACTURE",
                    "MODEL","SERIAL_NO", "DRIVER SPEED","MOTOR HORSEPOWER:","SPEED TYPE","GROUP","PUMP SIZE","FAN_BLADES","COMMENTS"));
            return this.generalFields1;
        }
        this.generalFields2 = new ArrayList<String>(Arrays.asList("isITTProduct","NAME","NUMBER","EQUIPMENT_TYPE","MANUFACTURE","MODEL","SERIAL_NO",
                "DRIVER SPEED","MOTOR HORSEPOWER:","SPEED TYPE","GROUP","PUMP SIZE","FAN_BLADES","COMMENTS"));
        return this.generalFields2;
    }

}
