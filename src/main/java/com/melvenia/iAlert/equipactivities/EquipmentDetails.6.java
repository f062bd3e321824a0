package com.melvenia.iAlert.equipactivities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;

import com.github.dkharrat.nexusdialog.FormController;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.dialog.SimpleDialog;
import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;
import com.melvenia.charilaolaliotis.iAlert.form.CustomEditTextController;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData;
import com.melvenia.iAlert.uploadManager.getiAlertData.handlers.OnUserInfoCompletionHandler;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import org.json.JSONObject;

/**
 * Activity holding the equipment details in formController1 and the as-built copy in
 * formController2, which may be null. Serial lookups fill both forms and asBuiltEquipmentDetails
 * and set the asBuilt flags to mark whether a create, update or delete applies.
 */
public class EquipmentDetails extends AppCompatActivity implements EquipInterface {

	private FormController formController1;
	private FormController formController2; //all as built details are tied to this controller;
	private boolean SNCall;
	private boolean TorishimaCall;
	private SimpleDialog dialog;
	private HashMap<String, String> fieldsMapping;
	private HashMap<String, String> equipmentDetails;

	/**
	 * asBuiltCreated and asBuiltUpdated are always set as a pair, so at most one is true.
	 * asBuiltDeleted is cleared whenever a lookup fills a field. It is set only when a lookup
	 * finds nothing and asBuiltExists is true.
	 */
	private boolean asBuiltExists;
	private boolean asBuiltUpdated;
	private boolean asBuiltCreated;
	private boolean asBuiltDeleted;
	private HashMap<String,String> asBuiltEquipmentDetails;
	/**
	 * Validation runs when the serial field loses focus, not on each keystroke. Every failed check
	 * shows a toast and returns focus to the field, so type, manufacturer and serial must all be
	 * non-blank first. A remote lookup starts only for equipment type id 20 with one of two
	 * manufacturer substrings. Any other combination keeps the serial as typed.
	 */
	private void addSerialNumberOnEnterChangeListener() {
        EditText serialEt = ((CustomEditTextController) getControllers().get("SERIAL_NO")).getEditText();
        serialEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                String eqid = (String)formController1.getModel().getValue("EQUIPMENT_TYPE");
                // The id stays -1 when no type is chosen, which never matches the lookup branches.
                int equipmentTypeID = -1;
                if(eqid != null) {
                    equipmentTypeID = AssetSettings.getEquipmentTypeId(eqid.trim());
                }
                String manufactureStr = (String)formController1.getModel().getValue("MANUFACTURE");
                String topEqSN = equipmentDetails.get("SERIAL_NO");
                String SNStr = serialEt.getText().toString().trim();
                if(!hasFocus)
                {
                    if(eqid == null || eqid.trim().isEmpty())
                    {
                        Toast.makeText(EquipmentDetails.this, R.string.new_asset_eqtype_validation, Toast.LENGTH_LONG).show();
                        serialEt.requestFocus();
                    }
                    else
                    {
                        if(manufactureStr == null || manufactureStr.trim().isEmpty())
                        {
                            Toast.makeText(EquipmentDetails.this, R.string.new_asset_manufacturer_validation, Toast.LENGTH_LONG).show();
                            serialEt.requestFocus();
                        }
                        else
                        {
                            if (SNStr.equals("")) {
                                Toast.makeText(EquipmentDetails.this, R.string.new_asset_serial_validation, Toast.LENGTH_LONG).show();
                                serialEt.requestFocus();
                            } else {
                                // Upper-casing before contains makes the match case-insensitive
                                // and allows extra text around the name. The first branch wins if
                                // both substrings occur.
                                if(equipmentTypeID == 20 && manufactureStr.trim().toUpperCase().contains("GOULDS PUMPS"))
                                {
                                    SNCall = true;
                                    // Hiding the keyboard is posted to the main looper with a 1 ms
                                    // delay, so it runs after this focus callback returns. Focus
                                    // is checked again inside because it may have moved by then.
                                    Handler handler = new Handler(Looper.getMainLooper());
                                    handler.postDelayed(new Runnable() {
                                        public void run() {
                                            if (getCurrentFocus() != null) {
                                                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                                            }
                                        }
                                    }, 1);
                                    // The field is replaced on every lookup; the response handlers
                                    // dismiss whichever instance is stored here when they run.
                                    dialog = new SimpleDialog(EquipmentDetails.this);
                                    dialog.show();
                                    dialog.setMessage(getString(R.string.validating_serial));
                                    dialog.setTextSize(18f);
                                    loadAssetSerialNumbers(SNStr);
                                }
                                else
                                    if(equipmentTypeID == 20 && manufactureStr.trim().toUpperCase().contains("TORISHIMA"))
                                    {
                                        TorishimaCall = true;
                                        Handler handler = new Handler(Looper.getMainLooper());
                                        handler.postDelayed(new Runnable() {
                                            public void run() {
                                                if (getCurrentFocus() != null) {
                                                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                                                }
                                            }
                                        }, 1);
                                        dialog = new SimpleDialog(EquipmentDetails.this);
                                        dialog.show();
                                        dialog.setMessage(getString(R.string.loading_equipment));
                                        dialog.setTextSize(18f);
                                        loadTorishimaAsset(SNStr);
                                    }
                            }
                        }
                    }
                }
            }
        });
    }
	/**
	 * Looks up stored serial numbers for the typed one. A single match replaces the typed serial
	 * and goes straight to loadAssetEPrism, with the progress dialog kept open under a new
	 * message. Several matches close the dialog and let the user pick. No match sends the typed
	 * serial as it is. An error, or a response that is not a list, closes the dialog and toasts
	 * the error text.
	 */
	private void loadAssetSerialNumbers(final String SNStr)
    {
        ITTiAlertGetiAlertData.getUserAssetSerialNumbers(new OnUserInfoCompletionHandler() {
            @Override
            public void onCompletion(String status, JSONObject json) {
            }
            @Override
            public void onResponse(String error, Object object) {
                if (error == null && object instanceof ArrayList) {
                    ArrayList<String> serialNumbers = (ArrayList<String>) object;
                    if (serialNumbers.size() != 0) {
                        for(int i = 0; i < serialNumbers.size(); i++)
                        {
                            // Upper-casing in place means any serial written to SERIAL_NO or
                            // passed on from here is upper-case.
                            serialNumbers.set(i,serialNumbers.get(i).toUpperCase());
                        }
                        if (serialNumbers.size() == 1) {
                            formController1.getModel().setValue("SERIAL_NO", serialNumbers.get(0));
                            dialog.setMessage(getString(R.string.loading_equipment));
                            loadAssetEPrism(serialNumbers.get(0));
                        } else {
                            dialog.dismiss();
                            showPossibleSerialNumbers(serialNumbers);
                        }
                    } else {
                        ArrayList<String> serialNumberSuggestions = new ArrayList<>();
                        dialog.setMessage(getString(R.string.loading_equipment));
                        loadAssetEPrism(SNStr);
                    }
                } else {
                    dialog.dismiss();
                    Toast.makeText(EquipmentDetails.this,error,Toast.LENGTH_LONG).show();
                }
            }
        },SNStr);
    }
	/**
	 * Offers the matching serials. Cancelling, or dismissing without picking, clears SERIAL_NO so
	 * the unconfirmed typed serial is not kept.
	 */
	private void showPossibleSerialNumbers (ArrayList<String> serialNumbers)
    {
        // The flag is a one-element list rather than a boolean because the anonymous listeners can
        // only capture effectively final locals. It records whether an item was picked.
        final ArrayList<Boolean> click = new ArrayList<>();
        click.add(false);
        final CharSequence[] items = serialNumbers.toArray(new CharSequence[serialNumbers.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.possible_serial_numbers));
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if(!click.get(0))
                    formController1.getModel().setValue("SERIAL_NO", "");
            }
        });
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // Removing and then adding keeps the list at exactly one element, so click.get(0)
                // stays valid in the other listeners.
                click.remove(0);
                click.add(true);
                formController1.getModel().setValue("SERIAL_NO",serialNumbers.get(item));
                // Dismissing the list also fires the dismiss listener, so the flag is set above
                // before this call; otherwise the listener would clear the serial just chosen.
                dialog.dismiss();
                // The qualified name is needed because the onClick parameter named dialog hides
                // the field.
                EquipmentDetails.this.dialog = new SimpleDialog(EquipmentDetails.this);
                EquipmentDetails.this.dialog.show();
                EquipmentDetails.this.dialog.setMessage(getString(R.string.loading_equipment));
                EquipmentDetails.this.dialog.setTextSize(18f);
                loadAssetEPrism(serialNumbers.get(item));
            }
        }).setNegativeButton(getResources().getString(R.string.cancel_caps), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if(!click.get(0))
                    formController1.getModel().setValue("SERIAL_NO","");
            }
        });
        builder.show();
    }
	/**
	 * The response data is turned back into JSON with Gson and read as a list of string maps, each
	 * holding CODE and VALUE. A non-empty list clears the form and then fills every field whose
	 * CODE has a controller. Null data clears the form and the as-built identity fields and toasts
	 * the server message. Non-array data or an empty list leaves the form as it was.
	 */
	private void loadAssetEPrism(final String serialNumber) {
        ITTiAlertGetiAlertData.getUserAssetEPrism(new OnUserInfoCompletionHandler() {
            @Override
            public void onCompletion(String status, JSONObject json) {
            }

            @Override
            public void onResponse(String error, Object object) {
                // The progress dialog is closed before any branch, including the error path.
                dialog.dismiss();
                HashMap<String, String> content;
                if (error == null && object instanceof ITTiAlertGetiAlertData.GetAssetEPrismResponse) {
                    content = new HashMap<>();
                    ITTiAlertGetiAlertData.GetAssetEPrismResponse response = (ITTiAlertGetiAlertData.GetAssetEPrismResponse) object;
                    if (response.data != null) {
                        final Gson gson = new Gson();
                        String json = gson.toJson(response.data);
                        JsonParser jsonParser = new JsonParser();
                        JsonArray jsonElements = null;
                        try {
                            jsonElements = jsonParser.parse(json).getAsJsonArray();
                        } catch (Exception e) {
                        }
                        if (jsonElements != null) {
                            Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {
                            }.getType();

                            try {
                                ArrayList<HashMap<String, String>> assetdetailsArrayList = gson.fromJson(jsonElements, type);
                                if (assetdetailsArrayList != null && assetdetailsArrayList.size() != 0) {
                                    clearAllValues();
                                    for (HashMap<String, String> map : assetdetailsArrayList) {
                                    	// This runs before the entry is copied, so any change it
                                    	// makes to the map reaches both forms.
                                    	handleEPrismHorsepowerValue(map);
                                        content.put(map.get("CODE"), map.get("VALUE"));
                                        if (getControllers().get(map.get("CODE")) != null) {
                                            formController1.getModel().setValue(map.get("CODE"), map.get("VALUE"));
                                            // Each filled field cancels a pending delete. The
                                            // create/update choice follows asBuiltExists and is
                                            // recomputed for every field with the same result.
                                            asBuiltDeleted = false;
                                            if(formController2 != null)
                                            {
                                                if(asBuiltExists)
                                                {
                                                    asBuiltUpdated = true;
                                                    asBuiltCreated = false;
                                                    formController2.getModel().setValue(map.get("CODE"), map.get("VALUE"));
                                                    asBuiltEquipmentDetails.put(map.get("CODE"), map.get("VALUE"));
                                                }
                                                else
                                                {
                                                    asBuiltUpdated = false;
                                                    asBuiltCreated = true;
                                                    formController2.getModel().setValue(map.get("CODE"), map.get("VALUE"));
                                                    asBuiltEquipmentDetails.put(map.get("CODE"), map.get("VALUE"));
                                                }
                                            }
                                            else
                                            {
                                                asBuiltUpdated = false;
                                                asBuiltCreated = true;
                                                if(formController2 != null)
                                                    formController2.getModel().setValue(map.get("CODE"), map.get("VALUE"));
                                                asBuiltEquipmentDetails.put(map.get("CODE"), map.get("VALUE"));
                                            }
                                        }
                                    }
                                    // Identity fields are copied from the main form after the
                                    // loop, so the as-built form carries the serial actually used,
                                    // including one picked from the list.
                                    if(formController2 != null)
                                    {
                                        formController2.getModel().setValue("NAME",formController1.getModel().getValue("NAME"));
                                        formController2.getModel().setValue("NUMBER",formController1.getModel().getValue("NUMBER"));
                                        formController2.getModel().setValue("EQUIPMENT_TYPE",formController1.getModel().getValue("EQUIPMENT_TYPE"));
                                        formController2.getModel().setValue("MANUFACTURE",formController1.getModel().getValue("MANUFACTURE"));
                                        formController2.getModel().setValue("SERIAL_NO",formController1.getModel().getValue("SERIAL_NO"));
                                    }
                                    // This runs only if a flag is set. That happens when a
                                    // returned code matched a controller in this lookup or in an
                                    // earlier one, because the flags are not reset before the
                                    // loop.
                                    if(asBuiltCreated || asBuiltUpdated)
                                    {
                                        asBuiltEquipmentDetails.put("NAME",(String)formController1.getModel().getValue("NAME"));
                                        asBuiltEquipmentDetails.put("NUMBER",(String)formController1.getModel().getValue("NUMBER"));
                                        asBuiltEquipmentDetails.put("EQUIPMENT_TYPE",(String)formController1.getModel().getValue("EQUIPMENT_TYPE"));
                                        asBuiltEquipmentDetails.put("MANUFACTURE",(String)formController1.getModel().getValue("MANUFACTURE"));
                                        asBuiltEquipmentDetails.put("SERIAL_NO",(String)formController1.getModel().getValue("SERIAL_NO"));
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                    } else
                    {
                        // A delete is flagged only when an as-built record already exists;
                        // otherwise the stored as-built details are just emptied.
                        clearAllValues();
                        asBuiltUpdated = false;
                        asBuiltCreated = false;
                        if(formController2 != null)
                        {
                            clearValue2("EQUIPMENT_TYPE");
                            clearValue2("MANUFACTURE");
                            clearValue2("SERIAL_NO");
                            if(asBuiltExists)
                                asBuiltDeleted = true;
                        }
                        if(!asBuiltEquipmentDetails.isEmpty())
                            asBuiltEquipmentDetails.clear();
                        Toast.makeText(EquipmentDetails.this, response.message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(EquipmentDetails.this,error,Toast.LENGTH_LONG).show();
                }
            }
        }, serialNumber);
    }
	/**
	 * The response body is turned into a map keyed by its JSON field names. fieldsMapping
	 * translates these to controller names, and keys with no mapping or no controller are skipped.
	 * Type, manufacturer and manufacturer number are removed first, so the lookup never overwrites
	 * those fields. Each value is stored in asBuiltEquipmentDetails first and then copied into
	 * both forms.
	 */
	private void loadTorishimaAsset (final String serialNumberSuggestion)
    {
        ITTiAlertGetiAlertData.getUserTorishimaAsset(new OnUserInfoCompletionHandler() {
            @Override
            public void onCompletion(String s, JSONObject jsonObject) {

            }

            @Override
            public void onResponse(String error, Object object) {
                dialog.dismiss();
                HashMap<String,Object> map = null;
                if(error == null && object instanceof ITTiAlertGetiAlertData.CreateAssetResponse.CreateAssetBody)
                {
                    Gson gson = new Gson();
                    String json = gson.toJson((ITTiAlertGetiAlertData.CreateAssetResponse.CreateAssetBody)object);
                    // Gson decodes into HashMap<String, Object> with numbers as Double and
                    // booleans as Boolean, which is why driverType is cast to Double and
                    // isVariableSpeed to Boolean.
                    Type type = new TypeToken<HashMap<String, Object>>(){}.getType();
                    try
                    {
                        map = gson.fromJson(json,type);
                    }
                    catch (Exception e)
                    {

                    }
                    if(map != null && !map.isEmpty())
                    {
                        map.remove("equipmentType");
                        map.remove("manufacturer");
                        map.remove("manufacturerNumber");
                        clearAllValues();
                        for(Map.Entry<String,Object> entry : map.entrySet())
                        {
                            String key = entry.getKey();
                            String controllerName = fieldsMapping.get(key);
                            Object o = entry.getValue();
                            if(controllerName != null && getControllers().get(controllerName) != null) {
                                if (key.equals("isVariableSpeed")) {
                                    if ((Boolean) o == true)
                                        asBuiltEquipmentDetails.put(controllerName, getResources().getString(R.string.variable_speed));
                                    else
                                        asBuiltEquipmentDetails.put(controllerName, getResources().getString(R.string.fixed_speed));
                                } else
                                if(key.equals("driverType")) {
                                    if(o != null) {
                                        // A code of -1 takes the free-text driverTypeOther value
                                        // instead of a name from AssetSettings.
                                        int code = ((Double)o).intValue();
                                        if(code == -1)
                                        {
                                            asBuiltEquipmentDetails.put(controllerName,(String) map.get("driverTypeOther"));
                                        }
                                        else {
                                            String driverType = AssetSettings.getDriverTypeName(code);
                                            asBuiltEquipmentDetails.put(controllerName,driverType);
                                        }
                                    }
                                    else
                                        asBuiltEquipmentDetails.put(controllerName,"");
                                } else
                                if (key.equals("horsepower")) {
                                    // The parsed number is treated as kilowatts for English units:
                                    // it is multiplied by 1000 to give watts and then converted to
                                    // horsepower. For example, "7.5" becomes 7500 W before
                                    // conversion. Other units keep the number unconverted. Either
                                    // way the result goes through transformToTwoDigits, and text
                                    // that does not parse is stored as an empty string.
                                    if (!((String) o).trim().isEmpty()) {
                                        Double horsepower = null;
                                        String value = "";
                                        try {
                                            horsepower = Double.valueOf(((String) o).trim());
                                        } catch (NumberFormatException ex) {
                                            horsepower = null;
                                        }
                                        if (horsepower != null) {

                                            UnitsManager unitsManager = new UnitsManager();
                                            if (UnitsManager.getUnitsType() == UnitsManager.UnitsType.ENGLISH) {
                                                value = AssetSettings.getInstance().transformToTwoDigits(
                                                        String.valueOf(unitsManager.convertWattToHorsePower(horsepower * 1000)));
                                            } else
                                                value = AssetSettings.getInstance().transformToTwoDigits(String.valueOf(horsepower));
                                        }
                                        asBuiltEquipmentDetails.put(controllerName, value);
                                    }
                                    else
                                    {
                                        asBuiltEquipmentDetails.put(controllerName, (String) o);
                                    }
                                } else {
                                    asBuiltEquipmentDetails.put(controllerName, (String) o);
                                }
                                // Reading the value back from the map means both forms get the
                                // converted text, not the raw decoded value.
                                String obj = asBuiltEquipmentDetails.get(controllerName);
                                formController1.getModel().setValue(controllerName, obj);
                                asBuiltDeleted = false;
                                if (formController2 != null) {
                                    if (asBuiltExists) {
                                        asBuiltUpdated = true;
                                        asBuiltCreated = false;
                                        formController2.getModel().setValue(controllerName, obj);
                                    } else {
                                        asBuiltUpdated = false;
                                        asBuiltCreated = true;
                                        formController2.getModel().setValue(controllerName, obj);
                                    }
                                } else {
                                    asBuiltUpdated = false;
                                    asBuiltCreated = true;
                                    if (formController2 != null)
                                        formController2.getModel().setValue(controllerName, obj);
                                }
                            }
                        }
                        if(formController2 != null)
                        {
                            formController2.getModel().setValue("NAME",formController1.getModel().getValue("NAME"));
                            formController2.getModel().setValue("NUMBER",formController1.getModel().getValue("NUMBER"));
                            formController2.getModel().setValue("EQUIPMENT_TYPE",formController1.getModel().getValue("EQUIPMENT_TYPE"));
                            formController2.getModel().setValue("MANUFACTURE",formController1.getModel().getValue("MANUFACTURE"));
                            formController2.getModel().setValue("SERIAL_NO",formController1.getModel().getValue("SERIAL_NO"));
                        }
                        if(asBuiltUpdated || asBuiltCreated)
                        {
                            asBuiltEquipmentDetails.put("NAME",(String)formController1.getModel().getValue("NAME"));
                            asBuiltEquipmentDetails.put("NUMBER",(String)formController1.getModel().getValue("NUMBER"));
                            asBuiltEquipmentDetails.put("EQUIPMENT_TYPE",(String)formController1.getModel().getValue("EQUIPMENT_TYPE"));
                            asBuiltEquipmentDetails.put("MANUFACTURE",(String)formController1.getModel().getValue("MANUFACTURE"));
                            asBuiltEquipmentDetails.put("SERIAL_NO",(String)formController1.getModel().getValue("SERIAL_NO"));
                        }
                    }
                }
                else
                    if(error != null && object instanceof JsonNull)
                    {
                        clearAllValues();
                        asBuiltUpdated = false;
                        asBuiltCreated = false;
                        if(formController2 != null)
                        {
                            clearValue2("EQUIPMENT_TYPE");
                            clearValue2("MANUFACTURE");
                            clearValue2("SERIAL_NO");
                            if(asBuiltExists)
                                asBuiltDeleted = true;
                        }
                        if(!asBuiltEquipmentDetails.isEmpty())
                            asBuiltEquipmentDetails.clear();
                        Toast.makeText(EquipmentDetails.this,error,Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(EquipmentDetails.this,error,Toast.LENGTH_LONG).show();
            }
        },serialNumberSuggestion);
    }
}
