package com.melvenia.iAlert.equipactivities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;

import com.github.dkharrat.nexusdialog.FormController;
import com.github.dkharrat.nexusdialog.FormElementController;
import com.github.dkharrat.nexusdialog.controllers.SelectionController;
import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.charparser.EquipRecord;
import com.melvenia.charilaolaliotis.iAlert.dialog.SimpleDialog;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData;
import com.melvenia.iAlert.uploadManager.getiAlertData.handlers.OnEquipInfoCompletionHandler;
import com.melvenia.iAlert.uploadManager.getiAlertData.handlers.OnSendSerialCheckCompletionHandler;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form screen for one equipment record; the EquipInterface callbacks below feed it server data,
 * and property-change listeners on the form model react to field edits.
 */
public class EquipmentDetails extends AppCompatActivity implements EquipInterface{

    private SelectionController seca2;
    private List<String> downloadedmanufactures;
    private FormController formController1;
    private HashMap<String,String> equipmentDetails;
    private String mydevice;
    private String strdata;
    private SimpleDialog dialog;

    /**
     * 1 clears hidden driver-speed fields with clearValue, 2 with clearValue2; any other value
     * leaves them as they are.
     */
    private int mode;

    /**
     * checkForSNCall sets these before starting a lookup, so a repeat call skips that lookup while
     * the flag stays true.
     */
    private boolean SNCall;
    private boolean TorishimaCall;
    /**
     * Both code spellings, with a space or an underscore, get the same trimmed and transformed
     * value. A null VALUE is left untouched; a null CODE throws.
     */
    private void handleEPrismHorsepowerValue(HashMap<String,String> equipItem)
    {
        if (equipItem.get("CODE").equals("MOTOR HORSEPOWER:")){
            String value = equipItem.get("VALUE");
            if (value != null){
                String trimmedValue = value.trim();
                equipItem.put("VALUE", AssetSettings.getInstance().transformToProperValue(trimmedValue));
            }
        }
        if (equipItem.get("CODE").equals("MOTOR_HORSEPOWER:"))
        {
            String value = equipItem.get("VALUE");
            if (value != null){
                String trimmedValue = value.trim();
                equipItem.put("VALUE", AssetSettings.getInstance().transformToProperValue(trimmedValue));
            }
        }

    }

    private void addSerialNumberChangeListener(FormController formController){
        // The model reports every property change, so each listener filters on a single property
        // name.
        formController.getModel().addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if (evt.getPropertyName().equals("SERIAL_NO")) {
                    // The loading dialog is shown before the request, so the dialog field must
                    // already be set when SERIAL_NO changes.
                    dialog.show();
                    dialog.setMessage(getString(R.string.validating_serial));
                    dialog.setTextSize(18f);
                    onSerialNumberChange((String)evt.getNewValue());
                }
            }
        });
    }

    private void onSerialNumberChange(final String newValue){
        // A cleared field (null) sends no validation request.
        if (newValue != null){
            ITTiAlertGetiAlertData.isSerialNumberValid(newValue, new OnSendSerialCheckCompletionHandler() {
                @Override
                public void onCompletion(final String errorMessage, final Boolean isValid, final ArrayList<String> possibleSerialNumbers) {
                    // The completion may arrive off the main thread, so all dialog and form work
                    // is posted with runOnUiThread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                            // Without a focused view there is no window token, so hiding the
                            // keyboard is skipped.
                            if (getCurrentFocus() != null) {
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            }
                            // An error message takes priority, and isValid is not read in that
                            // case.
                            if (errorMessage != null){
                                showErrorMessage(errorMessage);
                                return;
                            }

                            if (isValid){
                                formController1.getModel().setValue("isITTProduct","true");
                                onValidSerialNumberEnter(newValue);
                            }else {
                                // Only two or more candidates open the picker; exactly one
                                // candidate is handled like none, and the form is cleared.
                                if (possibleSerialNumbers.size() > 1 ){
                                    showPossibleSerialNumbers1(possibleSerialNumbers);
                                }else {
                                    clearValues();
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Manufacturer and type are written before clearValues, and both requests then share one
     * loading dialog, which loadEquipmentInfo dismisses when its reply arrives.
     */
    private void onValidSerialNumberEnter(String serialNumber){
        formController1.getModel().setValue("MANUFACTURE", "Goulds");
        formController1.getModel().setValue("EQUIPMENT_TYPE", "Pump");
        clearValues();
        dialog.show();
        dialog.setMessage(getString(R.string.loading_equipment));
        dialog.setTextSize(18f);
        loadPositions(serialNumber);
        // A null position requests the info by serial number alone.
        loadEquipmentInfo(serialNumber,null);
    }

    private void showPossibleSerialNumbers1(final ArrayList<String> serialNumbers){
        final CharSequence[] items = serialNumbers.toArray(new CharSequence[serialNumbers.size()]);
        // The reply can come after the user has left the screen, and a finishing activity has no
        // window to attach a dialog to.
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.possible_serial_numbers));
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    formController1.getModel().setValue("SERIAL_NO", serialNumbers.get(which));
                    dialog.dismiss();
                    formController1.getModel().setValue("isITTProduct","true");
                    onValidSerialNumberEnter(serialNumbers.get(which));
                }
            }).show();
        }
    }

    private void loadEquipmentInfo(String serialNumber, String position){
        ITTiAlertGetiAlertData.sendEquipmentInfoRequest(serialNumber, position, new OnEquipInfoCompletionHandler() {
            @Override
            public void onCompletion(final String errorMessage, final ArrayList<HashMap<String, String>> equipInfo) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog != null){
                            dialog.dismiss();
                        }

                        if (errorMessage != null){
                            showErrorMessage(errorMessage);
                            return;
                        }

                        // Only codes that have a form controller are copied, and unknown codes are
                        // ignored.
                        for(HashMap<String, String> item : equipInfo){
                            FormElementController elementController = getControllers().get(item.get("CODE"));
                            if (elementController != null) {
                                formController1.getModel().setValue(item.get("CODE"), item.get("VALUE"));
                            }
                        }
                    }
                });
            }
        });
    }

    private void addModelChangeListener(FormController formController){
        formController.getModel().addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if (evt.getPropertyName().equals("MODEL")) {
                    onModelChange((String)evt.getNewValue());
                }
            }
        });
    }

    private void addGroupChangeListener(FormController formController){
        formController.getModel().addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if (evt.getPropertyName().equals("GROUP")) {
                    onGroupChange((String) evt.getNewValue());
                }
            }
        });
    }

    private void addDriverTypeChangeListener(FormController formController){
        formController.getModel().addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if (evt.getPropertyName().equals("DRIVER TYPE")) {
                    onDriverTypeChange((String) evt.getNewValue());
                }
            }
        });
    }

    private void showErrorMessage(String message){
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private void onDriverTypeChange(String newValue){
        // -2 marks an empty or null driver type. Example: null gives -2, which is neither 0 nor 1,
        // so the speed rows stay visible.
        int driverTypeId = -2;
        if (newValue != null && !newValue.trim().isEmpty()){
            driverTypeId = AssetSettings.getDriverTypeId(newValue.trim());
        }


        if (driverTypeId != 0 && driverTypeId != 1){
            // These keys contain two spaces after "Input" and must match the form's keys exactly.
            setRowVisibility(getControllers().get("Driver Input  Speed RPM"), true);
            setRowVisibility(getControllers().get("Driver Output Speed RPM"), true);
        }else {
            setRowVisibility(getControllers().get("Driver Input  Speed RPM"), false);
            setRowVisibility(getControllers().get("Driver Output Speed RPM"), false);
            if (mode == 1){
                clearValue("Driver Input  Speed RPM");
                clearValue("Driver Output Speed RPM");
            }

            if (mode == 2){
                clearValue2("Driver Input  Speed RPM");
                clearValue2("Driver Output Speed RPM");
            }
        }
    }

    @Override
    public void displayRpdResponse(String result) {
        // A new list is made on every response, so earlier manufacturer choices are not carried
        // over.
        downloadedmanufactures=new ArrayList<String>();
        Log.w("DISPLAY RESPONSE",result);
        JSONObject json = null;
        try {
            json = new JSONObject(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            JSONArray jArray = json.getJSONArray("RESERVED");
            for (int i = 0; i < jArray.length(); i++) {
                Log.v("result--", jArray.getString(i));
                downloadedmanufactures.add(jArray.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ArrayAdapter<String> adaptermanu = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, downloadedmanufactures);
        // Built with the stored MANUFACTURE as its current choice; setupForm runs afterwards.
        seca2=new SelectionController(this, "MANUFACTURE", "Manufacture",
                true, equipmentDetails.get("MANUFACTURE"), downloadedmanufactures, true);
        setupForm();
    }

    @Override
    public void exceptionRaised(String exception) {
        // The exception text is not used, and the user always sees the generic server error.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
                Toast.makeText(EquipmentDetails.this,getString(R.string.server_com_error),Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void displayUserInfo(String result) {
        // A null reply is reported the same way as a communication failure.
        if (result == null){
            exceptionRaised(getString(R.string.server_com_error));
            return;
        }

        Log.w("EUIDETAILS ACTIVITY",result);
        JSONObject json = null;
        try {
            json = new JSONObject(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONArray jArray = null;

        try {
            jArray = json.getJSONArray("RESERVED");
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = jArray.getJSONObject(i);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    // A repeated CODE overwrites the earlier value in equipmentDetails.
                    equipmentDetails.put(jsonObject.getString("CODE"), jsonObject.getString("VALUE"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // If the RESERVED array cannot be read, the screen closes without storing a record.
            finish();
            return;
        }
        Log.w("EQUIPMENT MAP", equipmentDetails.toString());

        DBHelper my =DBHelper.getInstance();
        EquipRecord qData=new EquipRecord();
        qData.setDevicename(mydevice);
        // The stored JSON is strdata, the JSON this screen was started with, not this reply.
        qData.setEuipjson(strdata);
        my.inserEuipReccord(qData);

        String equipmentType = equipmentDetails.get("EQUIPMENT_TYPE");
        if (equipmentType == null){
            setupForm();
            return;
        }

        // For "Pump" the form is not set up here; for a missing or other type it is.
        if (!equipmentType.equals("Pump")){
            setupForm();
        }
    }

    @Override
    public void displaySerialInfo(final String result) {
        Log.w("SERIALINFO",result);
        final ArrayList<String> mylist = new ArrayList<String>();
        JSONObject json = null;
        try {
            json = new JSONObject(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.w("SERIAL INFO",json.toString());

        JSONArray jArray = null;
        try {
            jArray = json.getJSONArray("RESERVED");
            for (int i = 0; i < jArray.length(); i++) {
                mylist.add(jArray.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.w("My list length",String.valueOf(mylist.size()));
        // An empty candidate list shows nothing.
        if (mylist.size()>0) {
            final CharSequence[] items = mylist.toArray(new CharSequence[mylist.size()]);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.pick_candidate));
            builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // With addSerialNumberChangeListener registered, writing SERIAL_NO
                            // fires that listener, which validates the picked value.
                            formController1.getModel().setValue("SERIAL_NO", mylist.get(which));
                        }
                    });
            builder.show();
        }

    }

    public void reset(String _serial){
        // The current Intent is reused, so extras not written here stay on it, and putExtras
        // overwrites those with the same keys.
        Intent intent = getIntent();
        Bundle extras = new Bundle();
        extras.putString("JSONSTRING", strdata);
        extras.putString("device", mydevice);
        extras.putString("serial",_serial);
        String manuValue = (String) formController1.getModel().getValue("MANUFACTURE");
        extras.putString("manufacture", manuValue);
        String eqValue = (String) formController1.getModel().getValue("EQUIPMENT_TYPE");
        extras.putString("eqtype", eqValue);
        intent.putExtras(extras);
        intent.putExtra("hashMap", equipmentDetails);
        // The activity finishes itself and starts again from the same Intent with the updated
        // extras.
        finish();
        startActivity(intent);
    }

    // Starts a one-time asset lookup for Goulds or Torishima pumps; returns true if a lookup was started.
    private boolean checkForSNCall(){
        String equipmentType =  (String )formController1.getModel().getValue("EQUIPMENT_TYPE");
        int equipTypeID = -1;
        if (equipmentType != null){
            equipTypeID = AssetSettings.getEquipmentTypeId(equipmentType.trim());
        }

        String value = (String) formController1.getModel().getValue("MANUFACTURE");
        String SN = (String)formController1.getModel().getValue("SERIAL_NO");
        // The match is case-insensitive and by substring after trimming. Example: " goulds pumps
        // inc" becomes "GOULDS PUMPS INC", which matches.
        if ((equipTypeID == 20) && (value.trim().toUpperCase().contains("GOULDS PUMPS"))) {
            if (!SNCall){
                // The flag is set before the request, so a call made while the request is still
                // running cannot start a second one.
                SNCall = true;
                Handler mainHandler = new Handler(Looper.getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (getCurrentFocus()!= null){
                            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                    }
                };
                // Posting to the main looper runs the keyboard hide on a later pass, after this
                // call returns. The focus is checked again at that time.
                mainHandler.postDelayed(myRunnable,1);
                // This replaces the dialog field, so later listeners and callbacks show or dismiss
                // this instance.
                dialog = new SimpleDialog(this);
                dialog.show();
                dialog.setMessage(getString(R.string.validating_serial));
                dialog.setTextSize(18f);
                loadAssetSerialNumbers(SN);
                return true;
            }
        }
        if ((equipTypeID == 20) && (value.trim().toUpperCase().contains("TORISHIMA"))) {
            if (!TorishimaCall){
                TorishimaCall = true;
                Handler mainHandler = new Handler(Looper.getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (getCurrentFocus()!= null) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                    }
                };
                mainHandler.postDelayed(myRunnable,1);
                dialog = new SimpleDialog(this);
                dialog.show();
                dialog.setMessage(getString(R.string.loading_equipment));
                dialog.setTextSize(18f);
                loadTorishimaAsset(SN);
                return true;
            }else {
                return false;
            }
        }
        return false;
    }


}
