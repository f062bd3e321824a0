package com.melvenia.iAlert.equipactivities;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import androidx.appcompat.app.AppCompatActivity;

import com.github.dkharrat.nexusdialog.FormController;
import com.github.dkharrat.nexusdialog.FormElementController;
import com.github.dkharrat.nexusdialog.controllers.EditTextController;
import com.github.dkharrat.nexusdialog.controllers.FormSectionController;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData;
import com.melvenia.iAlert.uploadManager.getiAlertData.handlers.OnGetSerialNoHandler;
import com.melvenia.iAlert.uploadManager.getiAlertData.handlers.OnUserInfoCompletionHandler;
import com.melvenia.userdetails.KeyStoreController;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;

/**
 * Edits one equipment asset in two forms: formController1 for the current details and
 * formController2 for the as-built ones. Saving always updates the current asset first. At most
 * one as-built update, create or delete is then chained onto its success.
 */
public class EquipmentDetails extends AppCompatActivity implements EquipInterface{
    /**
     * A value of 1 makes getControllers return controllers1. Any other value returns controllers2.
     */
    private int mode;
    private FormController formController1, formController2;
    private String mydevice;
    private ProgressDialog progressdialog;
    private boolean asBuiltUpdated;
    private boolean asBuiltCreated;
    private boolean asBuiltDeleted;
    private HashMap<String, String> equipmentDetails;

    private HashMap<String, String> asBuiltEquipmentDetails;
    private HashMap<String, String> originalDetails;
    private HashMap<String, FormElementController> controllers1;
    private HashMap<String, FormElementController> controllers2;
    /**
     * Maps each generic server field name to the form key it is filled from. The construct methods
     * search it by value.
     */
    private HashMap<String, String> fieldsMapping;
    private ITTPeripheral peripheral;
    private DBHelper dbHelper;

    /**
     * Local database writes are posted here, apart from the dialog and finish logic in the server
     * callbacks.
     */
    private Handler databaseHandler;
    /**
     * The order matters: validate, then copy the current form, then fill the as-built details,
     * then send. A failed validation or a pending serial number check stops before any value is
     * copied.
     */
    private void saveToServer() {
        if (!this.formController1.isValidInput()) {
            this.formController1.showValidationErrors();
            return;
        }
        if (checkForSNCall())
            return;
        // Set to 1 so getControllers yields the current form's keys for the copy below.
        mode = 1;
        for (String key : getControllers().keySet()) {
            equipmentDetails.put(key, (String) this.formController1.getModel().getValue(key));
        }
        if (asBuiltUpdated) {
            // The as-built record always takes NAME and NUMBER from the current form, overwriting
            // what its own form held.
            this.formController2.getModel().setValue("NAME", this.formController1.getModel().getValue("NAME"));
            this.formController2.getModel().setValue("NUMBER", this.formController1.getModel().getValue("NUMBER"));

            // Switched to 2 so the keys come from the as-built controllers.
            mode = 2;
            for (String key : getControllers().keySet()) {
                asBuiltEquipmentDetails.put(key, (String) this.formController2.getModel().getValue(key));
            }
        }
        // For a new as-built record, only NAME and NUMBER are written here. The other as-built
        // entries must already be in asBuiltEquipmentDetails.
        if (asBuiltCreated) {
            asBuiltEquipmentDetails.put("NAME", (String) this.formController1.getModel().getValue("NAME"));
            asBuiltEquipmentDetails.put("NUMBER", (String) this.formController1.getModel().getValue("NUMBER"));
        }

        // Restored so later getControllers calls see the current form again.
        mode = 1;

        //Show progress dialog, by default that progress bar is not moving
        this.progressdialog = ProgressDialog.show(this, getString(R.string.saving_details), getString(R.string.wait_saving));
        this.progressdialog.setIndeterminate(false);
        this.progressdialog.setCancelable(false);

        final ITTiAlertGetiAlertData.UpdateAssetResponse.UpdateAssetBody updateCurrentAsset = constructCurrentUpdateAssetBody();
        final String assetID = AssetSettings.getInstance().getAssetID();
        final String accountID = KeyStoreController.getKeyStore().getString("accountID", "");

        // A null result means success. A non-null result is an error message, and it is shown in
        // the dialog as it is.
        ITTiAlertGetiAlertData.updateUserAsset(accountID, new OnUserInfoCompletionHandler() {
            @Override
            public void onCompletion(String result, JSONObject userObject) {

            }


            @Override
            public void onResponse(String result, Object success_response) {
                // Bound to the looper of the thread that delivers this response. The delayed
                // finish runs there, not on databaseHandler.
                final Handler hand = new Handler();
                if(result == null){
                    final Gson gson = new Gson();
                    databaseHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            String assetString = gson.toJson(updateCurrentAsset);
                            dbHelper.addAsset(assetID, false, assetString, accountID, "");
                            try{
                                ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset typeAsset = gson.fromJson(assetString, ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset.class);
                                typeAsset.id = assetID;
                                typeAsset.asBuilt = false;
                                // The peripheral gets the asset id only if the stored JSON parses
                                // back as an Asset.
                                peripheral.setAssetID(assetID);
                            }catch (JsonSyntaxException e){
                                e.printStackTrace();
                            }
                        }
                    });
                    // Only one as-built call runs, in the priority update, then create, then
                    // delete.
                    if (asBuiltUpdated || asBuiltCreated || asBuiltDeleted) {
                        if (asBuiltUpdated) {
                            final ITTiAlertGetiAlertData.UpdateAssetResponse.UpdateAssetBody updateAsBuiltAsset = constructAsBuiltUpdateAssetBody();
                            ITTiAlertGetiAlertData.updateUserAsset(accountID, new OnUserInfoCompletionHandler() {
                                @Override
                                public void onCompletion(String result, JSONObject userObject) {

                                }

                                @Override
                                public void onResponse(String result, Object success_response) {
                                    // Once the last response arrives, the dialog becomes
                                    // dismissable, so an error message shown below can be closed.
                                    progressdialog.setIndeterminateDrawable(null);
                                    progressdialog.setCancelable(true);
                                    progressdialog.setCanceledOnTouchOutside(true);
                                    if(result == null) {
                                        databaseHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                String assetString = gson.toJson(updateAsBuiltAsset);
                                                dbHelper.addAsset(assetID, true, assetString, accountID, "");
                                                try{
                                                    ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset typeAsset = gson.fromJson(assetString, ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset.class);
                                                    typeAsset.id = assetID;
                                                    typeAsset.asBuilt = true;
                                                }catch (JsonSyntaxException e){
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                        // Only the current values become the new baseline, even
                                        // after an as-built save.
                                        originalDetails.putAll(equipmentDetails);
                                        progressdialog.setMessage(getResources().getString(R.string.saved_changes));
                                        // The 2000 ms delay keeps the saved message visible before
                                        // the shared settings are reset and the screen closes.
                                        hand.postDelayed(new Runnable() {
                                            public void run() {
                                                AssetSettings.resetAllFields();
                                                EquipmentDetails.this.finish();
                                            }
                                        }, 2000);
                                    }
                                    else{
                                        // On failure the screen stays open. The current asset has
                                        // already been saved, though.
                                        progressdialog.setMessage(result);
                                    }
                                }
                            },assetID, true, updateAsBuiltAsset);
                        } else if (asBuiltCreated) {
                            final ITTiAlertGetiAlertData.CreateAssetResponse.CreateAssetBody createAsBuiltAsset = constructAsBuiltCreateAssetBody();
                            // Unlike updateUserAsset, this call takes the as-built flag before the
                            // asset id.
                            ITTiAlertGetiAlertData.createUserAsset(accountID, new OnUserInfoCompletionHandler() {
                                @Override
                                public void onCompletion(String result, JSONObject userObject) {

                                }

                                @Override
                                public void onResponse(String result, Object success_response) {
                                    progressdialog.setIndeterminateDrawable(null);
                                    progressdialog.setCancelable(true);
                                    progressdialog.setCanceledOnTouchOutside(true);
                                    if(result == null) {
                                        databaseHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                String assetString = gson.toJson(createAsBuiltAsset);
                                                dbHelper.addAsset(assetID, true, assetString, accountID, "");
                                                try{
                                                    ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset typeAsset = gson.fromJson(assetString, ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset.class);
                                                    typeAsset.id = assetID;
                                                    typeAsset.asBuilt = true;
                                                }catch (JsonSyntaxException e){
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                        originalDetails.putAll(equipmentDetails);
                                        progressdialog.setMessage(getResources().getString(R.string.saved_changes));
                                        hand.postDelayed(new Runnable() {
                                            public void run() {
                                                AssetSettings.resetAllFields();
                                                EquipmentDetails.this.finish();
                                            }
                                        }, 2000);
                                    }
                                    else{
                                        progressdialog.setMessage(result);
                                    }
                                }
                            }, true, assetID, createAsBuiltAsset);
                        } else if (asBuiltDeleted) {
                            // Takes no account id. Locally, only the as-built copy of the asset is
                            // removed.
                            ITTiAlertGetiAlertData.deleteUserAsset(new OnUserInfoCompletionHandler() {
                                @Override
                                public void onCompletion(String result, JSONObject userObject) {

                                }

                                @Override
                                public void onResponse(String result, Object success_response) {
                                    progressdialog.setIndeterminateDrawable(null);
                                    progressdialog.setCancelable(true);
                                    progressdialog.setCanceledOnTouchOutside(true);
                                    if(result == null) {
                                        databaseHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                dbHelper.deleteAsset(assetID, true);
                                            }
                                        });
                                        originalDetails.putAll(equipmentDetails);
                                        progressdialog.setMessage(getResources().getString(R.string.saved_changes));
                                        hand.postDelayed(new Runnable() {
                                            public void run() {
                                                AssetSettings.resetAllFields();
                                                EquipmentDetails.this.finish();
                                            }
                                        }, 2000);
                                    }
                                    else{
                                        progressdialog.setMessage(result);
                                    }
                                }
                            }, assetID, true);
                        }
                    } else {
                        // With no as-built change, the single successful update finishes the save.
                        originalDetails.putAll(equipmentDetails);
                        progressdialog.setIndeterminateDrawable(null);
                        progressdialog.setCancelable(true);
                        progressdialog.setCanceledOnTouchOutside(true);
                        progressdialog.setMessage(getResources().getString(R.string.saved_changes));
                        hand.postDelayed(new Runnable() {
                            public void run() {
                                AssetSettings.resetAllFields();
                                EquipmentDetails.this.finish();
                            }
                        }, 2000);
                    }
                }
                else{
                    // If the current update fails, no as-built call is made.
                    progressdialog.setIndeterminateDrawable(null);
                    progressdialog.setCancelable(true);
                    progressdialog.setCanceledOnTouchOutside(true);
                    progressdialog.setMessage(result);
                }
            }
        },assetID, false, updateCurrentAsset);
    }

    /**
     * Builds the current asset's update body. Form keys are translated to generic keys, and form
     * entries with no mapping are dropped. A null form value is sent as an empty string. Returns
     * null if the body cannot be built from the JSON.
     */
    private ITTiAlertGetiAlertData.UpdateAssetResponse.UpdateAssetBody constructCurrentUpdateAssetBody(){
        Gson        gson   = new Gson();
        HashMap map = new HashMap();
        for (Map.Entry<String, String> entry : equipmentDetails.entrySet()) {
            String key = entry.getKey();

            String value = "";
            if(entry.getValue() != null)
                value = entry.getValue().trim();

            // Only the first generic key mapped to this form key is used, because every branch
            // ends in a break.
            for(Map.Entry<String,String> fieldEntry : fieldsMapping.entrySet()){
                if(fieldEntry.getValue().equals(key)){
                    String genericKey = fieldEntry.getKey();
                    if(key.equals("EQUIPMENT_TYPE")){
                        // -1 means the text matched no known equipment type. In that case the raw
                        // text goes in equipmentTypeOther.
                        int typeID = AssetSettings.getEquipmentTypeId(value);
                        map.put(genericKey, typeID);
                        if(typeID != -1)
                            map.put("equipmentTypeOther", "");
                        else
                            map.put("equipmentTypeOther", value);
                        break;
                    }
                    if(key.equals("SPEED TYPE")){
                        // True only for "variable speed" in any letter case. Empty or any other
                        // text gives false.
                        if(value.toUpperCase().equals("VARIABLE SPEED"))
                            map.put(genericKey, true);
                        else
                            map.put(genericKey, false);
                        break;
                    }
                    if(key.equals("MANUFACTURE")){
                        // Requires equipmentDetails to hold a non-null EQUIPMENT_TYPE whenever
                        // MANUFACTURE is present, because the manufacturer list depends on the
                        // equipment type.
                        int manuTypeID = AssetSettings.getEquipmentTypeId(equipmentDetails.get("EQUIPMENT_TYPE").trim());
                        if(AssetSettings.getManufacturerNames(manuTypeID).contains(value)){
                            map.put(genericKey, value);
                            map.put("manufacturerOther", "");
                        }
                        else{
                            // A name outside the list for that type is sent as "Other" with the
                            // typed text.
                            map.put(genericKey, "Other");
                            map.put("manufacturerOther", value);
                        }
                        break;
                    }

                    if(key.equals("DRIVER TYPE")){
                        if(!value.isEmpty()) {
                            int typeID = AssetSettings.getDriverTypeId(value);
                            map.put(genericKey, typeID);
                            if (typeID != -1)
                                map.put("driverTypeOther", "");
                            else
                                map.put("driverTypeOther", value);
                        }
                        else{
                            // -2 marks a blank driver type, as distinct from -1 for text that
                            // matched no known driver type.
                            map.put(genericKey, -2);
                            map.put("driverTypeOther", "");
                        }
                        break;
                    }

                    if(key.equals("MOTOR HORSEPOWER:")) {
                        // Stored as a kilowatt string, whatever units the form shows.
                        value = transformUIValueToKW(value);
                        map.put(genericKey, value);
                        break;
                    }
                    map.put(genericKey, value);
                    break;
                }
            }
        }
        // The map is turned into JSON and read back as the body class, so keys fill the fields
        // with the same names.
        String nodeMapString = gson.toJson(map);
        ITTiAlertGetiAlertData.UpdateAssetResponse.UpdateAssetBody jsonBody = null;
        try{
            jsonBody  = gson.fromJson(nodeMapString, ITTiAlertGetiAlertData.UpdateAssetResponse.UpdateAssetBody.class);
            // Set after the round trip, so these indices replace any same-named values from the
            // form.
            jsonBody.plant = AssetSettings.getInstance().getPlantIndex();
            jsonBody.area = AssetSettings.getInstance().getAreaIndex();
            jsonBody.zone = AssetSettings.getInstance().getZoneIndex();
        }catch (Exception e){
            jsonBody = null;
        }
        return jsonBody;
    }

    /**
     * Turns the form's motor power into kilowatts, rounded to two digits. Empty input gives an
     * empty string, without rounding.
     */
    private String transformUIValueToKW(String value){
        if(value.isEmpty())
            return "";

        String transformedValue = value;
        // In ENGLISH units the form holds horsepower and is parsed here. A non-numeric value
        // throws NumberFormatException, which is not caught in this class. In other units the text
        // is assumed to be kW already and is passed on unparsed.
        if(UnitsManager.getUnitsType() == UnitsManager.UnitsType.ENGLISH) {
            Double numValue = Double.valueOf(value.trim());
            Double watts = new UnitsManager().convertHorsePowerToWatt(numValue);
            // If the converter gives 7457.0 W for 10, this yields "7.457" before rounding.
            transformedValue = String.valueOf(watts / 1000);
        }

        AssetSettings settings = AssetSettings.getInstance();
        transformedValue = settings.transformToTwoDigits(transformedValue); //transform to 2 digits

        return transformedValue;
    }
    /**
     * Same mapping as constructCurrentUpdateAssetBody, but it reads asBuiltEquipmentDetails and
     * uses the as-built plant, area and zone indices.
     */
    private ITTiAlertGetiAlertData.UpdateAssetResponse.UpdateAssetBody constructAsBuiltUpdateAssetBody(){
        Gson gson   = new Gson();
        HashMap map = new HashMap();
        for (Map.Entry<String, String> entry : asBuiltEquipmentDetails.entrySet()) {
            String key = entry.getKey();

            String value = "";
            if(entry.getValue() != null)
                value = entry.getValue().trim();

            for(Map.Entry<String,String> fieldEntry : fieldsMapping.entrySet()){
                if(fieldEntry.getValue().equals(key)){
                    String genericKey = fieldEntry.getKey();
                    if(key.equals("EQUIPMENT_TYPE")){
                        int typeID = AssetSettings.getEquipmentTypeId(value);
                        map.put(genericKey, typeID);
                        if(typeID != -1)
                            map.put("equipmentTypeOther", "");
                        else
                            map.put("equipmentTypeOther", value);
                        break;
                    }
                    if(key.equals("SPEED TYPE")){
                        if(value.toUpperCase().equals("VARIABLE SPEED"))
                            map.put(genericKey, true);
                        else
                            map.put(genericKey, false);
                        break;
                    }
                    if(key.equals("MANUFACTURE")){
                        // The same precondition applies: an as-built MANUFACTURE needs a non-null
                        // as-built EQUIPMENT_TYPE.
                        int manuTypeID = AssetSettings.getEquipmentTypeId(asBuiltEquipmentDetails.get("EQUIPMENT_TYPE").trim());
                        if(AssetSettings.getManufacturerNames(manuTypeID).contains(value)){
                            map.put(genericKey, value);
                            map.put("manufacturerOther", "");
                        }
                        else{
                            map.put(genericKey, "Other");
                            map.put("manufacturerOther", value);
                        }
                        break;
                    }

                    if(key.equals("DRIVER TYPE")){
                        if(!value.isEmpty()) {
                            int typeID = AssetSettings.getDriverTypeId(value);
                            map.put(genericKey, typeID);
                            if (typeID != -1)
                                map.put("driverTypeOther", "");
                            else
                                map.put("driverTypeOther", value);
                        }
                        else{
                            map.put(genericKey, -2);
                            map.put("driverTypeOther", "");
                        }
                        break;
                    }

                    if(key.equals("MOTOR HORSEPOWER:")) {
                        value = transformUIValueToKW(value);
                        map.put(genericKey, value);
                        break;
                    }
                    map.put(genericKey, value);
                    break;
                }
            }
        }
        String nodeMapString = gson.toJson(map);

        ITTiAlertGetiAlertData.UpdateAssetResponse.UpdateAssetBody jsonBody = null;
        try{
            jsonBody  = gson.fromJson(nodeMapString, ITTiAlertGetiAlertData.UpdateAssetResponse.UpdateAssetBody.class);
            jsonBody.plant = AssetSettings.getInstance().getPlantAsBuiltIndex();
            jsonBody.area = AssetSettings.getInstance().getAreaAsBuiltIndex();
            jsonBody.zone = AssetSettings.getInstance().getZoneAsBuiltIndex();
        }catch (Exception e){
            jsonBody = null;
        }

        return jsonBody;
    }

    /**
     * Same mapping again for a new as-built record. Instead of plant, area and zone, the body gets
     * the stored account id, or "" if none is stored.
     */
    private ITTiAlertGetiAlertData.CreateAssetResponse.CreateAssetBody constructAsBuiltCreateAssetBody(){
        Gson        gson   = new Gson();
        HashMap map = new HashMap();
        for (Map.Entry<String, String> entry : asBuiltEquipmentDetails.entrySet()) {
            String key = entry.getKey();

            String value = "";
            if(entry.getValue() != null)
                value = entry.getValue().trim();

            for(Map.Entry<String,String> fieldEntry : fieldsMapping.entrySet()){
                if(fieldEntry.getValue().equals(key)){
                    String genericKey = fieldEntry.getKey();
                    if(key.equals("EQUIPMENT_TYPE")){
                        int typeID = AssetSettings.getEquipmentTypeId(value);
                        map.put(genericKey, typeID);
                        if(typeID != -1)
                            map.put("equipmentTypeOther", "");
                        else
                            map.put("equipmentTypeOther", value);
                        break;
                    }
                    if(key.equals("SPEED TYPE")){
                        if(value.toUpperCase().equals("VARIABLE SPEED"))
                            map.put(genericKey, true);
                        else
                            map.put(genericKey, false);
                        break;
                    }
                    if(key.equals("MANUFACTURE")){
                        // An as-built MANUFACTURE needs a non-null as-built EQUIPMENT_TYPE here
                        // too.
                        int manuTypeID = AssetSettings.getEquipmentTypeId(asBuiltEquipmentDetails.get("EQUIPMENT_TYPE").trim());
                        if(AssetSettings.getManufacturerNames(manuTypeID).contains(value)){
                            map.put(genericKey, value);
                            map.put("manufacturerOther", "");
                        }
                        else{
                            map.put(genericKey, "Other");
                            map.put("manufacturerOther", value);
                        }
                        break;
                    }

                    if(key.equals("DRIVER TYPE")){
                        if(!value.isEmpty()) {
                            int typeID = AssetSettings.getDriverTypeId(value);
                            map.put(genericKey, typeID);
                            if (typeID != -1)
                                map.put("driverTypeOther", "");
                            else
                                map.put("driverTypeOther", value);
                        }
                        else{
                            map.put(genericKey, -2);
                            map.put("driverTypeOther", "");
                        }
                        break;
                    }

                    if(key.equals("MOTOR HORSEPOWER:")) {
                        value = transformUIValueToKW(value);
                        map.put(genericKey, value);
                        break;
                    }
                    map.put(genericKey, value);
                    break;
                }
            }
        }

        String nodeMapString = gson.toJson(map);
        ITTiAlertGetiAlertData.CreateAssetResponse.CreateAssetBody jsonBody = null;
        try{
            jsonBody  = gson.fromJson(nodeMapString, ITTiAlertGetiAlertData.CreateAssetResponse.CreateAssetBody.class);
            jsonBody.accountID = KeyStoreController.getKeyStore().getString("accountID", "");
        }catch (Exception e){
            jsonBody = null;
        }

        return jsonBody;
    }

    /**
     * A non-null s is an error, and in that case nothing is stored. Both serial numbers are saved
     * together, or neither is.
     */
    private void updateSerialNo(){
        ITTiAlertGetiAlertData.sendGetSerialNoRequest(mydevice, new OnGetSerialNoHandler() {
            @Override
            public void onCompletion(String s, HashMap<String, String> stringStringHashMap) {
                if(s!=null)
                    return;
                if(stringStringHashMap.get("SERIAL_NO_ACTUAL")!=null&&stringStringHashMap.get("SERIAL_NO")!=null) {
                    DBHelper.getInstance().setUserSerialNumber(mydevice, stringStringHashMap.get("SERIAL_NO"), stringStringHashMap.get("SERIAL_NO_ACTUAL"));
                }
            }
        });
    }

    public void displaycurve(Bitmap show) {

    }


    /**
     * The class check is exact, so subclasses of EditTextController keep their own text color.
     */
    public void setupFonts(FormSectionController section) {
        for (FormElementController fieldController : section.getElements()) {
            if (fieldController.getClass() == EditTextController.class) {
                ((EditTextController) fieldController).getEditText().setTextColor(Color.BLACK);
            }
        }
    }

    /**
     * Depends on mode, which saveToServer switches while copying the forms. It returns
     * controllers2 for any mode other than 1.
     */
    public HashMap<String, FormElementController> getControllers() {
        if (mode == 1) {
            return controllers1;
        } else {
            return controllers2;
        }
    }
}
