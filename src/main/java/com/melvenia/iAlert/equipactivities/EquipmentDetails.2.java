package com.melvenia.iAlert.equipactivities;

import android.os.Handler;
import androidx.appcompat.app.AppCompatActivity;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.dialog.SimpleDialog;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData;
import com.melvenia.iAlert.uploadManager.getiAlertData.handlers.OnUserInfoCompletionHandler;
import com.melvenia.userdetails.KeyStoreController;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import org.json.JSONObject;

/**
 * Equipment details screen. Loads the foreign asset record, the dropdown choices
 * and the asset pair data, and fills the form fields from the results.
 */
public class EquipmentDetails extends AppCompatActivity implements EquipInterface {

    /**
     * Set to 1 or 2 right before each setupForm call in this class.
     */
    private int mode;
    private ITTPeripheral peripheral;
    private String mydevice;
    private boolean asBuiltExists;

    private SimpleDialog dialog;

    private HashMap<String, String> equipmentDetails;
    private HashMap<String, String> originalDetails;
    private HashMap<String, String> asBuiltEquipmentDetails;

    private String assetID;
    private boolean isSensorForeign;

    /**
     * Maps server keys to form field names. A key missing here goes to the else branches, where
     * only id, plant, area and zone are used.
     */
    private HashMap<String, String> fieldsMapping;

    private DBHelper dbHelper;
    private Handler databaseHandler;

    /**
     * Fills equipmentDetails from the asset record for mydevice, snapshots it into
     * originalDetails, sets up the form and saves the result in the database.
     */
    private void loadForeignAssetInformation() {

        ITTiAlertGetiAlertData.getUserAsset(new OnUserInfoCompletionHandler() {
            @Override
            public void onResponse(String status, Object response) {
                // Dismissed before any branch so every outcome closes the dialog.
                dialog.dismiss();
                if ((status == null) && (response instanceof HashMap)) {
                    final HashMap assetInfo = (HashMap) response;
                    Iterator it = assetInfo.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry pairs = (Map.Entry) it.next();
                        String key = (String) pairs.getKey();
                        Object value = pairs.getValue();
                        String Name4Field = fieldsMapping.get(key);
                        if (Name4Field != null) {
                            if (key.equals("name"))
                                AssetSettings.getInstance().setName((String) value);
                            if (key.equals("number"))
                                AssetSettings.getInstance().setNumber((String) value);
                            if (key.equals("equipmentType")) {
                                // The id must arrive as a Double; any other numeric type throws
                                // ClassCastException. -1 means the type is free text held in
                                // equipmentTypeOther.
                                int equipmentTypeID = ((Double) value).intValue();
                                if (equipmentTypeID == -1) {
                                    equipmentDetails.put(Name4Field, (String) assetInfo.get("equipmentTypeOther"));
                                } else
                                    equipmentDetails.put(Name4Field, AssetSettings.getEquipmentTypeName(equipmentTypeID));
                            } else if (key.equals("isVariableSpeed")) {
                                // A missing flag unboxes null and throws.
                                Boolean VariableSpeed = (Boolean) value;
                                if (VariableSpeed)
                                    equipmentDetails.put(Name4Field, getResources().getString(R.string.variable_speed));
                                else
                                    equipmentDetails.put(Name4Field, getResources().getString(R.string.fixed_speed));

                            } else if (key.equals("manufacturer")) {
                                String manufacturer = (String) value;
                                // Only the exact text "Other" switches to manufacturerOther. A
                                // null manufacturer throws.
                                if (manufacturer.equals("Other"))
                                    equipmentDetails.put(Name4Field, (String) assetInfo.get("manufacturerOther"));
                                else
                                    equipmentDetails.put(Name4Field, manufacturer);
                            } else if (key.equals("driverType")) {
                                // A null driverType clears the field instead of throwing. -1 takes
                                // the text from driverTypeOther.
                                if (value != null) {
                                    int driverTypeID = ((Double) value).intValue();
                                    if (driverTypeID == -1) {
                                        equipmentDetails.put(Name4Field, (String) assetInfo.get("driverTypeOther"));
                                    } else
                                        equipmentDetails.put(Name4Field, AssetSettings.getDriverTypeName(driverTypeID));
                                } else {
                                    equipmentDetails.put(Name4Field, "");
                                }
                            } else if (key.equals("horsepower") && !((String) value).trim().isEmpty()) {
                                String HPAsString = "";
                                Double hpInWatts;
                                Double HorsePowerIn1000Winst = null;
                                try {
                                    HorsePowerIn1000Winst = Double.valueOf(((String) value).trim());
                                } catch (NumberFormatException e) {
                                    //Not possible to do that
                                }
                                // An unparsable number leaves HPAsString empty, so the field is
                                // overwritten with an empty string rather than keeping an earlier
                                // value.
                                if (HorsePowerIn1000Winst != null) {
                                    // The server value is read as kilowatts, so "7.5" becomes 7500
                                    // W. For English units that is converted to horsepower;
                                    // otherwise the original 7.5 is shown. Both results go through
                                    // transformToTwoDigits.
                                    hpInWatts = HorsePowerIn1000Winst * 1000;
                                    // getUnitsType is static; the instance is needed only for
                                    // convertWattToHorsePower.
                                    UnitsManager unitsManager = new UnitsManager();
                                    if (UnitsManager.getUnitsType() == UnitsManager.UnitsType.ENGLISH) {
                                        hpInWatts = unitsManager.convertWattToHorsePower(hpInWatts);
                                        HPAsString = AssetSettings.getInstance().transformToTwoDigits(String.valueOf(hpInWatts));
                                    } else
                                        HPAsString = AssetSettings.getInstance().transformToTwoDigits(String.valueOf(HorsePowerIn1000Winst));
                                }
                                equipmentDetails.put(Name4Field, HPAsString);
                            } else {
                                // Any other mapped key must hold a String or null.
                                equipmentDetails.put(Name4Field, (String) value);
                            }
                        } else {

                            // Keys with no form field only update AssetSettings. The assetID set
                            // here is what the database runnable below checks.
                            if (key.equals("id")) {
                                assetID = (String) value;
                                AssetSettings.getInstance().setAssetID(assetID);
                            }

                            if (key.equals("plant")) {
                                int plantID = ((Double) value).intValue();
                                AssetSettings.getInstance().setPlantIndex(plantID);
                            }
                            if (key.equals("area")) {
                                int areaID = ((Double) value).intValue();
                                AssetSettings.getInstance().setAreaIndex(areaID);
                            }
                            if (key.equals("zone")) {
                                int zoneID = ((Double) value).intValue();
                                AssetSettings.getInstance().setZoneIndex(zoneID);
                            }
                        }
                    }

                    // putAll copies the entries, so later puts into equipmentDetails do not change
                    // this snapshot. It is taken after every key is mapped and before setupForm.
                    originalDetails.putAll(equipmentDetails);
                    mode = 1;
                    setupForm();

                    // Database writes run on the handler's thread after the form is set up. The
                    // runnable reads equipmentDetails and assetID when it runs, not when it is
                    // posted, so any change made in between is what gets saved.
                    databaseHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            dbHelper.saveEquipmentInfo(mydevice, equipmentDetails);
                            // An empty assetID, a null one or the literal text "null" all count as
                            // no asset. In that case only the equipment info is saved.
                            if ((assetID != null) && (!assetID.isEmpty()) && (!assetID.equals("null"))) {
                                String assetJSON = new Gson().toJson(assetInfo);
                                dbHelper.addAsset(assetID, false, assetJSON, "", "");
                                try {
                                    // Only JsonSyntaxException is caught; any other exception from
                                    // setAssetID leaves the runnable.
                                    peripheral.setAssetID(assetID);
                                } catch (JsonSyntaxException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });


                } else if ((status != null) && status.equals("not found") && (response == null)) {
                    showErrorMessage(getResources().getString(R.string.no_asset_sensor_found));
                    mode = 1;
                    setupForm();
                } else {
                    showErrorMessage(status);
                    mode = 1;
                    setupForm();
                }
            }

            @Override
            public void onCompletion(String status, JSONObject response) {

            }
        }, mydevice);
    }


    /**
     * Loads the dropdown choices, then starts the asset load chosen by isSensorForeign. Every
     * failure path it handles dismisses the dialog and still sets up the form.
     */
    private void loadAssetDropDownValues() {

        ITTiAlertGetiAlertData.getUserAssetDropDownValues(new OnUserInfoCompletionHandler() {
            /**
             * Contains the result of the call to the server from the asyncronous function getUserAssetDropDownValues
             * Should check status if it is null, in that case we have the data in the response.
             * If is not null, in that case we have to handle the status
             * @param status status of the request null -> success, other -> error
             * @param response response object containting the data from the server
             */
            @Override
            public void onResponse(String status, Object response) {

                // With a null status and a response that is not a HashMap, no branch runs: the
                // dialog stays open and setupForm is not called.
                if ((status == null) && (response instanceof HashMap)) {
                    Gson gson = new Gson();
                    // The map is written back to JSON and parsed into a tree so nested members can
                    // be read with Gson's typed accessors.
                    String str = gson.toJson(response);

                    JsonParser parser = new JsonParser();
                    JsonObject targetObject = null;
                    try {
                        targetObject = parser.parse(str).getAsJsonObject();
                    } catch (Exception e) {
                    }

                    if (targetObject != null) {

                        // These lookups run outside the try below and need localized.driverType,
                        // localized.equipmentType and all.manufacturer.equipmentType. A missing
                        // localized, all or manufacturer object throws out of onResponse, while a
                        // missing array makes Gson return a null list.
                        JsonArray driverTypeLocalized = targetObject.getAsJsonObject("localized").getAsJsonArray("driverType");
                        JsonArray equipmentTypeLocalized = targetObject.getAsJsonObject("localized").getAsJsonArray("equipmentType");
                        JsonArray manufacturerAll = targetObject.getAsJsonObject("all").getAsJsonObject("manufacturer").getAsJsonArray("equipmentType");

                        // TypeToken keeps the generic element type that erasure would drop, so
                        // Gson builds DropDown objects rather than plain maps.
                        Type dropDownListType = new TypeToken<ArrayList<ITTiAlertGetiAlertData.GetAssetDropDownValuesResponse.DropDown>>() {
                        }.getType();

                        Type manufacturerListType = new TypeToken<ArrayList<HashMap<String, ArrayList<ITTiAlertGetiAlertData.GetAssetDropDownValuesResponse.DropDown>>>>() {
                        }.getType();

                        try {
                            ArrayList<ITTiAlertGetiAlertData.GetAssetDropDownValuesResponse.DropDown> driverTypes = gson.fromJson(driverTypeLocalized, dropDownListType);
                            ArrayList<ITTiAlertGetiAlertData.GetAssetDropDownValuesResponse.DropDown> equipmentTypes = gson.fromJson(equipmentTypeLocalized, dropDownListType);
                            ArrayList<HashMap<String, ArrayList<ITTiAlertGetiAlertData.GetAssetDropDownValuesResponse.DropDown>>> manufacturers = gson.fromJson(manufacturerAll, manufacturerListType);

                            AssetSettings.setDriverTypes(driverTypes);
                            AssetSettings.setEquipmentTypes(equipmentTypes);
                            AssetSettings.setManufacturers(manufacturers);

                            // The loads are chained so the type and manufacturer lists are stored
                            // first, because the asset loads turn equipmentType and driverType ids
                            // into names through them.
                            if (isSensorForeign) loadForeignAssetInformation();
                            else loadAssetPairInformation();
                        } catch (Exception e) {
                            dialog.dismiss();
                            showErrorMessage(getResources().getString(R.string.server_com_error));
                            setupForm();
                        }


                    } else {
                        dialog.dismiss();
                        showErrorMessage(getResources().getString(R.string.server_com_error));
                        setupForm();
                    }

                } else if (status != null) {
                    dialog.dismiss();
                    showErrorMessage(status);
                    setupForm();
                }
            }

            /**
             * Notify the sender that the asynchronous function is completed
             */
            @Override
            public void onCompletion(String s, JSONObject jsonObject) {

            }
        });

    }


    /**
     * Loads the current asset for the account in the key store and the current assetID. When two
     * assets are returned, it also loads the as-built copy.
     */
    private void loadAssetPairInformation() {
        // An absent accountID is sent as an empty string. The same value is stored with the asset
        // records.
        final String accountID = KeyStoreController.getKeyStore().getString("accountID", "");
        ITTiAlertGetiAlertData.getUserAssetPair(accountID, new OnUserInfoCompletionHandler() {
                    @Override
                    public void onResponse(String status, Object response) {
                        dialog.dismiss();
                        if ((status == null) && (response instanceof ArrayList)) {
                            ArrayList<HashMap> listOfAssets = (ArrayList<HashMap>) response;
                            int NumberOfAssetsReceived = listOfAssets.size();
                            String UpdateAssetJSON;
                            Gson gson = new Gson();
                            // With an empty list nothing is filled and setupForm is not called,
                            // although the dialog has already been dismissed.
                            if (NumberOfAssetsReceived >= 1) {
                                HashMap assetToUse = listOfAssets.get(0);
                                // Picks the current asset: the first entry, unless there is more
                                // than one and the first has asBuilt true, in which case the
                                // second is used. For [asBuilt, current] index 1 is used; for
                                // [current, asBuilt] index 0 is used. With several entries,
                                // asBuilt must be a non-null Boolean or unboxing throws. With one
                                // entry it is not read.
                                if ((NumberOfAssetsReceived != 1) && (((Boolean) assetToUse.get("asBuilt")).booleanValue())) {
                                    assetToUse = listOfAssets.get(1);
                                }
                                String str = gson.toJson(assetToUse);
                                UpdateAssetJSON = str;
                                try {
                                    // A body that does not match UpdateAssetBody is skipped
                                    // without error, and the field mapping below still runs.
                                    ITTiAlertGetiAlertData.UpdateAssetResponse.UpdateAssetBody updateAssetBody = gson.fromJson(str, ITTiAlertGetiAlertData.UpdateAssetResponse.UpdateAssetBody.class);
                                    AssetSettings.getInstance().setUpdateCurrentAsset(updateAssetBody);
                                } catch (Exception e) {
                                }
                                Iterator it = assetToUse.entrySet().iterator();
                                while (it.hasNext()) {
                                    Object value;
                                    Map.Entry pairs = (Map.Entry) it.next();
                                    String key = (String) pairs.getKey();
                                    value = pairs.getValue();
                                    String Name4Field = fieldsMapping.get(key);
                                    // Same mapping as in loadForeignAssetInformation; see the
                                    // comments there.
                                    if (Name4Field != null) {
                                        if (key.equals("name"))
                                            AssetSettings.getInstance().setName((String) value);
                                        if (key.equals("number"))
                                            AssetSettings.getInstance().setNumber((String) value);
                                        if (key.equals("equipmentType")) {
                                            int equipmentTypeID = ((Double) value).intValue();
                                            if (equipmentTypeID == -1) {
                                                equipmentDetails.put(Name4Field, (String) assetToUse.get("equipmentTypeOther"));
                                            } else
                                                equipmentDetails.put(Name4Field, AssetSettings.getEquipmentTypeName(equipmentTypeID));
                                        } else if (key.equals("isVariableSpeed")) {
                                            Boolean VariableSpeed = (Boolean) value;
                                            if (VariableSpeed)
                                                equipmentDetails.put(Name4Field, getResources().getString(R.string.variable_speed));
                                            else
                                                equipmentDetails.put(Name4Field, getResources().getString(R.string.fixed_speed));

                                        } else if (key.equals("manufacturer")) {
                                            String manufacturer = (String) value;
                                            if (manufacturer.equals("Other"))
                                                equipmentDetails.put(Name4Field, (String) assetToUse.get("manufacturerOther"));
                                            else
                                                equipmentDetails.put(Name4Field, manufacturer);
                                        } else if (key.equals("driverType")) {
                                            if (value != null) {
                                                int driverTypeID = ((Double) value).intValue();
                                                if (driverTypeID == -1) {
                                                    equipmentDetails.put(Name4Field, (String) assetToUse.get("driverTypeOther"));
                                                } else
                                                    equipmentDetails.put(Name4Field, AssetSettings.getDriverTypeName(driverTypeID));
                                            } else {
                                                equipmentDetails.put(Name4Field, "");
                                            }
                                        } else if (key.equals("horsepower") && !((String) value).trim().isEmpty()) {
                                            String HPAsString = "";
                                            Double hpInWatts;
                                            Double HorsePowerIn1000Winst = null;
                                            try {
                                                HorsePowerIn1000Winst = Double.valueOf(((String) value).trim());
                                            } catch (NumberFormatException e) {
                                                //Not possible to do that
                                            }
                                            if (HorsePowerIn1000Winst != null) {
                                                hpInWatts = HorsePowerIn1000Winst * 1000;
                                                UnitsManager unitsManager = new UnitsManager();
                                                if (UnitsManager.getUnitsType() == UnitsManager.UnitsType.ENGLISH) {
                                                    hpInWatts = unitsManager.convertWattToHorsePower(hpInWatts);
                                                    HPAsString = AssetSettings.getInstance().transformToTwoDigits(String.valueOf(hpInWatts));
                                                } else
                                                    HPAsString = AssetSettings.getInstance().transformToTwoDigits(String.valueOf(HorsePowerIn1000Winst));
                                            }
                                            equipmentDetails.put(Name4Field, HPAsString);
                                        } else {
                                            equipmentDetails.put(Name4Field, (String) value);
                                        }
                                    } else {
                                        if (key.equals("plant")) {
                                            value = pairs.getValue();
                                            int plantID = ((Double) value).intValue();
                                            AssetSettings.getInstance().setPlantIndex(plantID);
                                        }
                                        if (key.equals("area")) {
                                            value = pairs.getValue();
                                            int areaID = ((Double) value).intValue();
                                            AssetSettings.getInstance().setAreaIndex(areaID);
                                        }
                                        if (key.equals("zone")) {
                                            value = pairs.getValue();
                                            int zoneID = ((Double) value).intValue();
                                            AssetSettings.getInstance().setZoneIndex(zoneID);
                                        }
                                    }
                                }
                                originalDetails.putAll(equipmentDetails);
                                mode = 1;
                                setupForm();
                                databaseHandler.post(new Runnable() {
                                    public void run() {
                                        dbHelper.saveEquipmentInfo(mydevice, equipmentDetails);
                                        // assetID is not read from this response. It is whatever
                                        // was set before and sent with the request.
                                        if ((assetID != null) && (!assetID.isEmpty()) && (!assetID.equals("null"))) {
                                            dbHelper.addAsset(assetID, false, UpdateAssetJSON, accountID, "");
                                            try {
                                                peripheral.setAssetID(assetID);
                                            } catch (JsonSyntaxException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });
                            }
                            // The as-built copy is handled only when exactly two assets arrive;
                            // with three or more, only the current asset above is used. The
                            // as-built entry is the first if its asBuilt is true, else the second,
                            // whatever that one's flag says.
                            if (NumberOfAssetsReceived == 2) {
                                HashMap assetToUse2 = listOfAssets.get(0);
                                if (!((Boolean) assetToUse2.get("asBuilt")).booleanValue()) {
                                    assetToUse2 = listOfAssets.get(1);
                                }
                                // Set only when two assets arrive; otherwise it keeps its earlier
                                // value.
                                asBuiltExists = true;
                                String str2 = gson.toJson(assetToUse2);
                                Iterator it2 = assetToUse2.entrySet().iterator();
                                while (it2.hasNext()) {
                                    Object value2;
                                    Map.Entry pairs2 = (Map.Entry) it2.next();
                                    String key2 = (String) pairs2.getKey();
                                    value2 = pairs2.getValue();
                                    String Name4Field2 = fieldsMapping.get(key2);
                                    // Same mapping again, written into asBuiltEquipmentDetails.
                                    if (Name4Field2 != null) {
                                        // Unlike for the current asset, name and number here do
                                        // not update AssetSettings. If mapped, they are stored
                                        // through the final else like any other text.
                                        if (key2.equals("equipmentType")) {
                                            int equipmentTypeID2 = ((Double) value2).intValue();
                                            if (equipmentTypeID2 == -1) {
                                                asBuiltEquipmentDetails.put(Name4Field2, (String) assetToUse2.get("equipmentTypeOther"));
                                            } else
                                                asBuiltEquipmentDetails.put(Name4Field2, AssetSettings.getEquipmentTypeName(equipmentTypeID2));
                                        } else if (key2.equals("isVariableSpeed")) {
                                            Boolean VariableSpeed2 = (Boolean) value2;
                                            if (VariableSpeed2)
                                                asBuiltEquipmentDetails.put(Name4Field2, getResources().getString(R.string.variable_speed));
                                            else
                                                asBuiltEquipmentDetails.put(Name4Field2, getResources().getString(R.string.fixed_speed));

                                        } else if (key2.equals("manufacturer")) {
                                            String manufacturer2 = (String) value2;
                                            if (manufacturer2.equals("Other"))
                                                asBuiltEquipmentDetails.put(Name4Field2, (String) assetToUse2.get("manufacturerOther"));
                                            else
                                                asBuiltEquipmentDetails.put(Name4Field2, manufacturer2);
                                        } else if (key2.equals("driverType")) {
                                            if (value2 != null) {
                                                int driverTypeID2 = ((Double) value2).intValue();
                                                if (driverTypeID2 == -1) {
                                                    asBuiltEquipmentDetails.put(Name4Field2, (String) assetToUse2.get("driverTypeOther"));
                                                } else
                                                    asBuiltEquipmentDetails.put(Name4Field2, AssetSettings.getDriverTypeName(driverTypeID2));
                                            } else {
                                                asBuiltEquipmentDetails.put(Name4Field2, "");
                                            }
                                        } else if (key2.equals("horsepower") && !((String) value2).trim().isEmpty()) {
                                            String HPAsString2 = "";
                                            Double hpInWatts2;
                                            Double HorsePowerIn1000Winst2 = null;
                                            try {
                                                HorsePowerIn1000Winst2 = Double.valueOf(((String) value2).trim());
                                            } catch (NumberFormatException e2) {
                                                //Not possible to do that
                                            }
                                            if (HorsePowerIn1000Winst2 != null) {
                                                hpInWatts2 = HorsePowerIn1000Winst2 * 1000;
                                                UnitsManager unitsManager2 = new UnitsManager();
                                                if (UnitsManager.getUnitsType() == UnitsManager.UnitsType.ENGLISH) {
                                                    hpInWatts2 = unitsManager2.convertWattToHorsePower(hpInWatts2);
                                                    HPAsString2 = AssetSettings.getInstance().transformToTwoDigits(String.valueOf(hpInWatts2));
                                                } else
                                                    HPAsString2 = AssetSettings.getInstance().transformToTwoDigits(String.valueOf(HorsePowerIn1000Winst2));
                                            }
                                            asBuiltEquipmentDetails.put(Name4Field2, HPAsString2);
                                        } else {
                                            asBuiltEquipmentDetails.put(Name4Field2, (String) value2);
                                        }
                                    } else {
                                        if (key2.equals("plant")) {
                                            value2 = pairs2.getValue();
                                            int plantAsBuiltID = ((Double) value2).intValue();
                                            // As-built locations go to separate indices, so the
                                            // current asset's plant, area and zone are kept.
                                            AssetSettings.getInstance().setPlantAsBuiltIndex(plantAsBuiltID);
                                        }
                                        if (key2.equals("area")) {
                                            value2 = pairs2.getValue();
                                            int areaAsBuiltID = ((Double) value2).intValue();
                                            AssetSettings.getInstance().setAreaAsBuiltIndex(areaAsBuiltID);
                                        }
                                        if (key2.equals("zone")) {
                                            value2 = pairs2.getValue();
                                            int zoneAsBuiltID = ((Double) value2).intValue();
                                            AssetSettings.getInstance().setZoneAsBuiltIndex(zoneAsBuiltID);
                                        }
                                    }
                                }
                                // Builds the form for the as-built data, then again for the
                                // current asset, leaving mode at 1.
                                mode = 2;
                                setupForm();
                                mode = 1;
                                setupForm();
                                // Posted after the runnable above on the same handler, so the
                                // as-built record is added after the current one is saved.
                                databaseHandler.post(new Runnable() {
                                    public void run() {
                                        if ((assetID != null) && (!assetID.isEmpty()) && (!assetID.equals("null"))) {
                                            dbHelper.addAsset(assetID, true, str2, accountID, "");
                                        }
                                    }
                                });
                            }
                            NumberOfAssetsReceived = listOfAssets.size();
                        } else {
                            // A null status with a response that is not an ArrayList sets up the
                            // form with no message.
                            if (status != null) {
                                showErrorMessage(status);
                            }
                            setupForm();
                        }
                    }

                    @Override
                    public void onCompletion(String status, JSONObject response) {

                    }
                }, assetID);

    }
}
