/*
 * Holds the shared state of the asset create, edit and registration screens in one lazily created
 * instance, plus a static cache of asset trains and assets guarded by a lock. The screens store
 * their typed values, chosen hierarchy positions and some of their views here. The construct
 * methods then turn those values and a key-value map of equipment details into create and update
 * request bodies, converting horsepower to kilowatts. Hierarchy edits work on a deep copy of the
 * static hierarchy, so the original stays untouched. The cache is filled from the local database
 * on a background thread, after which lookups use the in-memory lists instead of the database, and
 * updateAsset keeps each train's assets adjacent and sorted.
 */
package com.melvenia.iAlert.equipactivities;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.models.AssetComparator;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.models.AssetTrain;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData;
import com.melvenia.iAlert.userSettings.TransferAssetFragment;
import com.melvenia.userdetails.KeyStoreController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * It contains the methods and variables, which are used between the activities of asset management
 */
public class AssetSettings {

    /**
     * Single shared instance. getInstance creates it on first use, and resetAllFields sets it back
     * to null so the next call starts with all instance fields at their defaults.
     */
    private static AssetSettings instance = null;

    /**
     * Monitor taken by the static cache methods below. Synchronized blocks are reentrant, so
     * nested calls such as updateAssetTrain into updateAsset, or getAllSelectedAssets into
     * getAllAssets, re-enter it without blocking.
     */
    private static final Object lock = new Object();

    /**
     * False until the background load has related the database rows, and false again after
     * clearCachedData. While it is false, lookups go to the database instead of the collections
     * below.
     */
    private static boolean isAssetsListLoaded;
    /**
     * Maps an asset-train id to its train object. After relateAssetTrainsAndAssets this is the
     * very map returned by the database helper, so clearing it empties that map too.
     */
    private static HashMap<String, AssetTrain> allAssetTrains = new HashMap<>();
    /**
     * Maps an asset-train id to that train's assets, each list sorted with AssetComparator.
     * allAssets is rebuilt from these lists in grouped order.
     */
    private static HashMap<String, List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset>> assetsForAssetTrain = new HashMap<>();
    /**
     * Flat list of every cached asset, laid out as consecutive runs of one train's assets, each
     * run sorted. getAllAssets hands out copies of it.
     */
    private static ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> allAssets = new ArrayList<>();

    /**
     * Bound to the looper of the load thread; the load runnable is posted through it.
     */
    private static Handler loadAssetTrainsAndAssetsHandler;
    /**
     * Started by loadAssetTrainsAndAssets and not stopped after the load finishes; only
     * clearCachedData ends it, through quitSafely.
     */
    private static HandlerThread loadAssetTrainsAndAssetsThread;

    //for getting existing and new asset trains and the registration data
    public int accountType = -2;
    public String sensorID;
    public String assetID;
    public String accountID;
    public boolean asBuilt;
    /**
     * Static, so the names and ids outlive resetAllCreateAssetFields; only resetAllFields or the
     * setters replace them.
     */
    private static ArrayList<String> nearByAssetNames = new ArrayList<>();
    private static ArrayList<String> nearByAssetIDs = new ArrayList<>();
    public HashMap<String, Object> registrationData;

    //for creating new asset
    public String name;
    public String number;
    /**
     * Equipment type id chosen in the form. -2 is the unset value restored by
     * resetAllCreateAssetFields, and -1 makes constructAsBuiltCurrentAsset send
     * equipmentTypeOther.
     */
    public int equipmentType = -2;
    public String equipmentTypeOther;
    /**
     * Manufacturer choice. -1 makes constructAsBuiltCurrentAsset send the name "Other" together
     * with manufacturerOther; any other value sends manufacturer as it is.
     */
    public int manufacturerType = -2;
    public String manufacturer;
    public String manufacturerNumber;
    public String manufacturerOther;
    public String model;
    public String speed;
    /**
     * The value as shown to the user: horsepower in English units and kilowatts otherwise. Both
     * construct methods turn it into kilowatts before building a body.
     */
    public String horsepower;
    /**
     * Tri-state value: 1 means variable speed, 0 means fixed and -1 means unknown. The setFields
     * methods map these values to speed spinner positions 0, 1 and 2.
     */
    public int isVariableSpeed = -1;
    /**
     * plant, area and zone are positions in the hierarchy's plant list, in that plant's area list
     * and in that area's zone list. The construct methods use them as list indexes when they look
     * up ids. The selection fields start at -2 for nothing chosen, and checkMandatoryFields
     * expects a typed name when a selection is -1.
     */
    public int plant, area, zone, plantSelection = -2, areaSelection = -2, zoneSelection = -2;
    /**
     * Typed names that checkMandatoryFields requires when the matching selection is -1.
     */
    public String plantName, areaName, zoneName;
    public int plantIndex, areaIndex, zoneIndex;
    public int plantAsBuiltIndex, areaAsBuiltIndex, zoneAsBuiltIndex;
    public int driverType;

    //for the photo
    public HashMap<String, Bitmap> assetImages = new HashMap<>();
    /**
     * Last image looked up or stored for selectedAsset; getAssetImage overwrites it on every call.
     */
    public Bitmap assetImage;
    /**
     * Maps an asset id to its picked image uri, keyed the same way as assetImages.
     */
    public HashMap<String, Uri> assetImageUris = new HashMap<>();
    public Uri assetImageUri;

    //for plants
    public String plantAddress;
    /**
     * Coordinates given to the newest plant by updateHierarchyWithNewPlantLocation. When this is
     * null, the plant keeps the latitude and longitude it was copied with.
     */
    public LatLng location;

    /**
     * Holds only the non-retired driver types, as filtered by setDriverTypes. The name and id
     * lookups search this list in order.
     */
    private static ArrayList<ITTiAlertGetiAlertData.GetAssetDropDownValuesResponse.DropDown> driverTypes = new ArrayList<>();
    /**
     * Holds the non-retired equipment types. setManufacturers walks this list, so it must be
     * filled first.
     */
    private static ArrayList<ITTiAlertGetiAlertData.GetAssetDropDownValuesResponse.DropDown> equipmentTypes = new ArrayList<>();
    /**
     * Maps an equipment type id to its non-retired manufacturers; filled by setManufacturers.
     */
    private static HashMap<Integer, ArrayList<ITTiAlertGetiAlertData.GetAssetDropDownValuesResponse.DropDown>> manufacturers = new HashMap<>();

    /*
     * the images and uris are kept per asset id,
     * so the selected asset shows its own image and uri
     * and not the ones of the last added asset
     * */
    public ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset selectedAsset;

    //existing asset and its asset train, or new asset train, together with the new asset
    public ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset existingAsset;
    /**
     * Asset created in the registration flow. Both setters that fill it also clear the opposite
     * train pair.
     */
    public ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset newAsset;
    /**
     * At most one of existingAssetTrain and newAssetTrain is set by the two setters further down,
     * because each setter clears the other one.
     */
    public AssetTrain existingAssetTrain;
    public AssetTrain newAssetTrain;

    //for edit equipment details
    public Spinner assetTypeSpinner;
    public int assetTypeSelectedPosition;
    public EditText modelEditText;
    public EditText runSpeed;
    public EditText ratedHP;
    public Spinner varSpeedSpinner;
    /**
     * Holds one of the two search adapter types accepted by setSearchAdapter.
     */
    public ArrayAdapter searchAdapter;

    //for create asset
    public ArrayAdapter<String> plantAdapter;
    public Spinner searchPlantSpinner;
    public ArrayAdapter<String> dataAdapter1;
    public ArrayAdapter<String> dataAdapter2;
    public Button sendButton;
    public TextView title510;
    public String previousName;

    //for registration
    public int previousStepNumber;
    public int call;
    public TextView accountLabel;
    public EditText serialNumber;

    //equipment details and the assets built from them
    public HashMap<String, String> equipmentDetails = new HashMap<>();
    /**
     * Body built from the scanned equipment details. The as-built construct method reuses this
     * same object as currentAsset, so the edits it makes show up here as well.
     */
    public ITTiAlertGetiAlertData.CreateAssetResponse.CreateAssetBody asBuiltAsset;
    /**
     * Create request body for the asset being saved, built by one of the two construct methods.
     */
    public ITTiAlertGetiAlertData.CreateAssetResponse.CreateAssetBody currentAsset;
    /**
     * Update request body matching currentAsset, plus the plant, area and zone ids. It is null
     * when the JSON copy in the as-built construct method fails.
     */
    public ITTiAlertGetiAlertData.UpdateAssetResponse.UpdateAssetBody updateCurrentAsset;

    /**
     * Private, so the only instance comes from getInstance.
     */
    private AssetSettings() {
    }

    public ITTiAlertGetiAlertData.CreateAssetResponse.CreateAssetBody getAsBuiltAsset() {
        return asBuiltAsset;
    }

    /**
     * Whatever is stored here is what constructTorishimaAsBuiltCurrentAsset later reuses as
     * currentAsset.
     */
    public void setAsBuiltAsset(ITTiAlertGetiAlertData.CreateAssetResponse.CreateAssetBody asBuiltAsset) {
        this.asBuiltAsset = asBuiltAsset;
    }

    /**
     * Copies model, speed, horsepower and speed type from asBuiltAsset into the form fields, or
     * blanks them when there is no such asset. With fillUI true it also writes them into the
     * run-speed, rated-power and speed spinner views, which must have been set through their
     * setters first. The as-built horsepower is taken as kilowatts: "kw" is appended,
     * transformToProperValue strips it again, and it converts to horsepower only in English units.
     * Example outside English units: " 15.125 " becomes "15.125kw", then "15.125", then "15.12".
     */
    public void setFieldsFromTorishimaDetails(boolean fillUI) {
        if (asBuiltAsset != null) {
            model = asBuiltAsset.model != null ? asBuiltAsset.model.trim() : "";
            speed = asBuiltAsset.speed != null ? asBuiltAsset.speed.trim() : "";
            horsepower = asBuiltAsset.horsepower != null ? asBuiltAsset.horsepower.trim() : "";
            //Add KW label
            if (asBuiltAsset.horsepower != null) {
                horsepower = horsepower.isEmpty() ? "" : horsepower + "kw";
                horsepower = transformToProperValue(horsepower);
            } else {
                horsepower =  "";
            }

            // The source is a boolean, so an as-built asset always gives 1 or 0 and never the
            // unknown value -1.
            isVariableSpeed = asBuiltAsset.isVariableSpeed ? 1 : 0;
        } else {
            model = "";
            speed = "";
            horsepower = "";
            isVariableSpeed = -1;
        }

        if (fillUI) {
            //Fill UI
            getRunSpeed().setText(speed);
            getRatedHP().setText(horsepower);
            // Spinner positions run in reverse of the stored value: variable is at 0, fixed at 1
            // and unknown at 2.
            if (isVariableSpeed == -1) {
                getVarSpeedSpinner().setSelection(2);
            } else if (isVariableSpeed == 0) {
                getVarSpeedSpinner().setSelection(1);
            } else if (isVariableSpeed == 1) {
                getVarSpeedSpinner().setSelection(0);
            }
        }
    }

    public ITTiAlertGetiAlertData.CreateAssetResponse.CreateAssetBody getCurrentAsset() {
        return currentAsset;
    }

    public ITTiAlertGetiAlertData.UpdateAssetResponse.UpdateAssetBody getUpdateCurrentAsset() {
        return updateCurrentAsset;
    }

    public void setUpdateCurrentAsset(ITTiAlertGetiAlertData.UpdateAssetResponse.UpdateAssetBody updateCurrentAsset) {
        this.updateCurrentAsset = updateCurrentAsset;
    }

    public HashMap<String, String> getEquipmentDetails() {
        return equipmentDetails;
    }

    public void setEquipmentDetails(HashMap<String, String> equipmentDetails) {
        this.equipmentDetails = equipmentDetails;
    }

    /**
     * Fills the same form fields as the method above, but from equipmentDetails. Most keys come in
     * two spellings, one with a space and one with an underscore, and the spaced key wins when
     * both exist. Horsepower gets no unit suffix here, so transformToProperValue treats a bare
     * number as kilowatts and a value ending in "hp" as horsepower. With fillUI true, the three
     * views must already be set.
     */
    public void setFieldsFromEquipmentDetails(boolean fillUI) {
        // The model is read from the "MODEL" key only; a missing key gives an empty string.
        model = equipmentDetails.get("MODEL") != null ? equipmentDetails.get("MODEL").trim() : "";
        if (equipmentDetails.get("DRIVER SPEED") != null) {
            speed = equipmentDetails.get("DRIVER SPEED").trim();
        } else if (equipmentDetails.get("DRIVER_SPEED") != null) {
            speed = equipmentDetails.get("DRIVER_SPEED").trim();
        } else {
            speed = "";
        }

        if (equipmentDetails.get("MOTOR HORSEPOWER:") != null) {
            horsepower = transformToProperValue(equipmentDetails.get("MOTOR HORSEPOWER:").trim());
        } else if (equipmentDetails.get("MOTOR_HORSEPOWER:") != null) {
            horsepower = transformToProperValue(equipmentDetails.get("MOTOR_HORSEPOWER:").trim());
        } else {
            horsepower = "";
        }

        // A speed type other than variable or fixed speed (compared case-insensitively after
        // trimming) leaves isVariableSpeed at its earlier value. A missing key resets it to -1.
        if (equipmentDetails.get("SPEED TYPE") != null) {

            String speedType = equipmentDetails.get("SPEED TYPE").trim();
            if (speedType.toUpperCase().equals("VARIABLE SPEED")) {
                //position 0
                isVariableSpeed = 1;
            } else if (speedType.toUpperCase().equals("FIXED SPEED")) {
                //position 1
                isVariableSpeed = 0;
            }
        } else if (equipmentDetails.get("SPEED_TYPE") != null) {

            String speedType = equipmentDetails.get("SPEED_TYPE").trim();
            if (speedType.toUpperCase().equals("VARIABLE SPEED")) {
                //position 0
                isVariableSpeed = 1;
            } else if (speedType.toUpperCase().equals("FIXED SPEED")) {
                //position 1
                isVariableSpeed = 0;
            }
        } else {
            isVariableSpeed = -1;
        }


        if (fillUI) {
            //Fill UI
            getRunSpeed().setText(speed);
            getRatedHP().setText(horsepower);

            if (isVariableSpeed == -1) {
                getVarSpeedSpinner().setSelection(2);
            } else if (isVariableSpeed == 0) {
                getVarSpeedSpinner().setSelection(1);
            } else if (isVariableSpeed == 1) {
                getVarSpeedSpinner().setSelection(0);
            }
        }
    }

    /**
     * Normalises a power string to the display unit: horsepower in English units and kilowatts
     * otherwise, cut to two decimals. A value ending in "hp" in any case is read as horsepower.
     * Anything else is read as kilowatts, with an optional "kw" suffix stripped. Input that is
     * empty, or not numeric after stripping, gives "". Example outside English units: "12.3456kw"
     * becomes "12.3456" and then "12.34". Null input throws at the first check.
     */
    public String transformToProperValue(String property) {
        if (property.isEmpty()) {
            return "";
        }

        // The instance is needed for the conversion methods, while the unit system is read
        // statically.
        UnitsManager unitsManager = new UnitsManager();
        if (property.toLowerCase().endsWith("hp")) {
            property = property.substring(0, property.length() - 2).trim();
            if (!isNumber(property)) {
                return "";
            }

            if (UnitsManager.getUnitsType() != UnitsManager.UnitsType.ENGLISH) {
                // The converter works in watts, so dividing by 1000 gives kilowatts.
                property = String.valueOf(unitsManager.convertHorsePowerToWatt(Double.valueOf(property)) / 1000);
            }
        } else {

            if (property.toLowerCase().endsWith("kw")) {
                property = property.substring(0, property.length() - 2).trim();
            }
            if (!isNumber(property)) {
                return "";
            }
            if (UnitsManager.getUnitsType() == UnitsManager.UnitsType.ENGLISH) {
                // Multiplying by 1000 turns kilowatts into the watts the converter expects.
                property = String.valueOf(unitsManager.convertWattToHorsePower(Double.valueOf(property) * 1000));
            }
        }

        property = transformToTwoDigits(property);

        return property;
    }

    /**
     * Returns true when Double.valueOf accepts the text. A parse failure is printed and reported
     * as false instead of being thrown.
     */
    private boolean isNumber(String property) {
        try {
            Double.valueOf(property);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Works like transformToProperValue but always yields kilowatts, whatever the unit system:
     * "hp" values are converted, while "kw" or bare values are kept. Example: "20kW" becomes "20",
     * and "3.14159" becomes "3.14". The confirm-equipment path of constructAsBuiltCurrentAsset
     * uses it for the horsepower stored in the body as kilowatts.
     */
    public String transformToKW(String property) {
        if (property.isEmpty()) {
            return "";
        }

        UnitsManager unitsManager = new UnitsManager();
        if (property.toLowerCase().endsWith("hp")) {

            // A temporary keeps property unchanged until the number is known to parse.
            String temp = property.substring(0, property.length() - 2).trim();
            if (!isNumber(temp)) {
                return "";
            }

            property = String.valueOf(unitsManager.convertHorsePowerToWatt(Double.valueOf(temp)) / 1000);
        } else {
            if (property.toLowerCase().endsWith("kw")) {
                property = property.substring(0, property.length() - 2).trim();
            }
            if (!isNumber(property)) {
                return "";
            }
        }

        property = transformToTwoDigits(property);

        return property;
    }

    /**
     * Truncates, without rounding, everything beyond two characters after the first dot. Example:
     * "12.3456" has its dot at position 2 and length 7, giving 4 digits, so the substring keeps
     * the first 7 - 4 + 2 = 5 characters, "12.34". Text with no dot, with at most two decimals, or
     * with a trailing dot comes back unchanged. Null and empty text are returned as given.
     */
    public String transformToTwoDigits(String text) {

        int digits = 0;
        if (text != null && !text.isEmpty()) {
            for (int n = 0; n < text.length(); n++) {
                if (text.charAt(n) == '.') {

                    // A dot in last position leaves digits at 0, so "12." is kept as it is.
                    if (n < text.length() - 1) {
                        digits = text.length() - 1 - n;
                    }
                    break;
                }
            }
        }

        if (digits > 2) {
            text = text.substring(0, text.length() - digits + 2);
        }

        return text;
    }


    /**
     * Returns -1 when the form passes and 610 when the location is incomplete. The check runs only
     * when hasAsBuiltAsset is true; otherwise the result is always -1. A selection of -2 at any
     * level fails. A selection of -1 fails when its typed name is null or empty. Example:
     * plantSelection 0, areaSelection -1 and areaName "" give 610.
     */
    public int checkMandatoryFields(boolean hasAsBuiltAsset) {
        int error = -1;
        if (hasAsBuiltAsset) {
            if (plantSelection == -2 || areaSelection == -2 || zoneSelection == -2) {
                error = 610;
            } else if ((plantSelection == -1) && ((plantName == null) || (plantName.isEmpty()))) {
                error = 610;
            } else if ((areaSelection == -1) && ((areaName == null) || (areaName.isEmpty()))) {
                error = 610;
            } else if ((zoneSelection == -1) && ((zoneName == null) || (zoneName.isEmpty()))) {
                error = 610;
            }
        }
        return error;
    }

    /**
     * Builds currentAsset for the as-built path, then a matching update body. An existing
     * asBuiltAsset is reused rather than copied, so currentAsset and asBuiltAsset become one
     * object, and the name, speed, horsepower and speed type written here change both. Without an
     * as-built asset, a fresh body is made from the form fields. The update body is a Gson round
     * trip of currentAsset into the update type, which matches fields by their JSON names; the
     * plant, area and zone ids are added afterwards.
     */
    public void constructTorishimaAsBuiltCurrentAsset() {

        // This local account id, read from the key store, shadows the accountID field, which is
        // not read here.
        String accountID = KeyStoreController.getKeyStore().getString("accountID", "");

        boolean isVarSpeed = isVariableSpeed == 1;

        String resultHorsePower;
        // In English units the horsepower field holds horsepower and is converted to kW with two
        // decimals. Otherwise it is taken as already in kW. In English mode a non-empty value must
        // be a numeric string, because Double.valueOf throws on null or text.
        if (UnitsManager.getUnitsType() == UnitsManager.UnitsType.ENGLISH && horsepower != null && !horsepower.trim().isEmpty())
            resultHorsePower = transformToTwoDigits(String.valueOf(new UnitsManager().convertHorsePowerToWatt(Double.valueOf(horsepower.trim())) / 1000));
        else
            resultHorsePower = transformToTwoDigits(horsepower);

        if (asBuiltAsset != null) {
            asBuiltAsset.accountID = accountID;
            asBuiltAsset.number = number;
            asBuiltAsset.equipmentType = equipmentType;
            // A missing driver type is set to -2 with an empty other text, the same values a fresh
            // body gets below.
            if (asBuiltAsset.driverType == null) {
                asBuiltAsset.driverType = -2;
                asBuiltAsset.driverTypeOther = "";
            }

            currentAsset = asBuiltAsset;

            currentAsset.name = name;
            currentAsset.speed = speed;
            currentAsset.horsepower = resultHorsePower;
            currentAsset.isVariableSpeed = isVarSpeed;
        } else {
            currentAsset = new ITTiAlertGetiAlertData.CreateAssetResponse.CreateAssetBody();
            currentAsset.accountID = accountID;
            currentAsset.name = name;
            currentAsset.number = number;
            currentAsset.equipmentType = equipmentType;
            currentAsset.manufacturer = manufacturer;
            currentAsset.manufacturerNumber = manufacturerNumber;
            currentAsset.speed = speed;
            currentAsset.horsepower = resultHorsePower;
            currentAsset.isVariableSpeed = isVarSpeed;
            currentAsset.driverType = -2;
            currentAsset.driverTypeOther = "";
        }

        //Clone object
        Gson gson = new Gson();
        String json = gson.toJson(currentAsset);

        // These lookups sit outside the try, so positions out of range, or an unset static
        // hierarchy, throw here instead of leaving updateCurrentAsset null. Example: plant 1, area
        // 0 and zone 2 pick the second plant, its first area and that area's third zone. The ids
        // stored are their getIndex values, not these positions.
        int plantId = (hierarchy.getPlants().get(plant)).getIndex();
        int areaId = hierarchy.getPlants().get(plant).getAreas().get(area).getIndex();
        int zoneId = hierarchy.getPlants().get(plant).getAreas().get(area).getZones().get(zone).getIndex();

        ITTiAlertGetiAlertData.UpdateAssetResponse.UpdateAssetBody updateBody = null;
        try {
            updateBody = gson.fromJson(json, ITTiAlertGetiAlertData.UpdateAssetResponse.UpdateAssetBody.class);
            updateBody.plant = plantId;
            updateBody.area = areaId;
            updateBody.zone = zoneId;
        } catch (Exception e) {
            updateBody = null;
        }
        updateCurrentAsset = updateBody;
    }

    /**
     * Builds a full create body from the form fields and equipmentDetails. When
     * isFromConfirmEquipmentFragment is true, model, speed, horsepower and speed type come from
     * the details, with horsepower passed through transformToKW. The body is then stored only as
     * asBuiltAsset. When it is false, those four values come from the form fields, and horsepower
     * is converted to kilowatts in English units. The body then becomes currentAsset, together
     * with an update body that carries the hierarchy ids. All other fields come from
     * equipmentDetails in both cases.
     */
    public void constructAsBuiltCurrentAsset(boolean isFromConfirmEquipmentFragment) {
        String accountID = KeyStoreController.getKeyStore().getString("accountID", "");

        // The locals from here down shadow the fields of the same names, so assigning to them
        // never changes the instance state.
        String assetName = name;
        String number = this.number;

        String equipmentTypeOther = "";
        String manufaturerName = "";
        String manufacturerOther = "";
        String manufacturerNumber = this.manufacturerNumber;
        String model;
        String speed;
        String horsepower;
        boolean variableSpeed;
        String fanBlades;
        String pumpSize;
        String group;
        int driverType;
        String driverTypeOther;
        String driverInputSpeedRpm;
        String driverOutputSpeedRpm;
        String ratedBrakeHP;
        String motorFrequency;
        String motorVolts;
        String motorPhase;
        String bearingsUpperNum;
        String bearingsLowerNum;
        String rpm;
        String month;
        String year;
        String motorSpeedRpm;
        String lbricationMethod;
        String casingMaterial;
        String impellerMaterial;
        String impellerDia;
        String impellerDiaMax;
        String shaftMaterial;
        String sleeveMaterial;
        String stuffingBoxSealChamberType;
        String mechanicalSeal;
        String mechanicalSealPartNumber;
        String service;
        String ratedFlow;
        String ratedTdh;
        String lLiquid;
        String temperature;
        String fluidViscosity;
        String npshR;
        String efficiency;
        String npshA;
        String ratedSpeedRpm;
        String bearingType;
        String suctionHeadAvg;
        String minContinuosFlow;
        String bep;
        String rotationNoFacingSuctionEnd;
        String totalHead;
        String pumpSizeNo;
        String specificGravity;
        String manufactureDate;

        // -1 marks an equipment type typed by the user; for a listed type, the other text stays
        // empty.
        if (equipmentType == -1) {
            equipmentTypeOther = this.equipmentTypeOther;
        }

        if (manufacturerType == -1) {
            manufaturerName = "Other";
            manufacturerOther = this.manufacturerOther;
        } else {
            manufaturerName = manufacturer;
        }

        if (isFromConfirmEquipmentFragment) {
            if (equipmentDetails.get("MODEL") != null) {
                model = equipmentDetails.get("MODEL").trim();
            } else {
                model = "";
            }
        } else {
            model = this.model;
        }

        if (isFromConfirmEquipmentFragment) {
            if (equipmentDetails.get("DRIVER SPEED") != null) {
                speed = equipmentDetails.get("DRIVER SPEED").trim();
            } else if (equipmentDetails.get("DRIVER_SPEED") != null) {
                speed = equipmentDetails.get("DRIVER_SPEED").trim();
            } else {
                speed = "";
            }
        } else {
            speed = this.speed;
        }

        if (isFromConfirmEquipmentFragment) {
            if (equipmentDetails.get("MOTOR HORSEPOWER:") != null) {
                horsepower = transformToKW(equipmentDetails
                        .get("MOTOR HORSEPOWER:").trim());
            } else if (equipmentDetails.get("MOTOR_HORSEPOWER:") != null) {
                horsepower = transformToKW(equipmentDetails
                        .get("MOTOR_HORSEPOWER:").trim());
            } else {
                horsepower = "";
            }
        } else {
            String resultHP;
            // In English units the form value is horsepower, converted to kilowatts, and must
            // parse as a number or Double.valueOf throws. In other units it is already in
            // kilowatts and is only truncated. Example outside English units: "4.5678" becomes
            // "4.56".
            if (UnitsManager.getUnitsType() == UnitsManager.UnitsType.ENGLISH && this.horsepower != null && !this.horsepower.trim().isEmpty())
                resultHP = transformToTwoDigits(String.valueOf(new UnitsManager().convertHorsePowerToWatt(Double.valueOf(this.horsepower.trim())) / 1000));
            else
                resultHP = transformToTwoDigits(this.horsepower);
            horsepower = resultHP;
        }

        if (isFromConfirmEquipmentFragment) {
            // Unlike setFieldsFromEquipmentDetails, an unknown or missing speed type becomes false
            // here, because the body holds a boolean.
            if (equipmentDetails.get("SPEED TYPE") != null) {
                String speedType = equipmentDetails
                        .get("SPEED TYPE").trim();
                if (speedType.toUpperCase().equals("VARIABLE SPEED")) {
                    //position 0
                    variableSpeed = true;
                } else if (speedType.toUpperCase().equals("FIXED SPEED")) {
                    //position 1
                    variableSpeed = false;
                } else {
                    variableSpeed = false;
                }
            } else if (equipmentDetails.get("SPEED_TYPE") != null) {
                String speedType = equipmentDetails
                        .get("SPEED_TYPE").trim();
                if (speedType.toUpperCase().equals("VARIABLE SPEED")) {
                    //position 0
                    variableSpeed = true;
                } else if (speedType.toUpperCase().equals("FIXED SPEED")) {
                    //position 1
                    variableSpeed = false;
                } else {
                    variableSpeed = false;
                }
            } else {
                variableSpeed = false;
            }
        } else {
            variableSpeed = (isVariableSpeed == 1);
        }

        if (equipmentDetails.get("FAN BLADES") != null) {
            fanBlades = equipmentDetails.get("FAN BLADES").trim();
        } else if (equipmentDetails.get("FAN_BLADES") != null) {
            fanBlades = equipmentDetails.get("FAN_BLADES").trim();
        } else {
            fanBlades = "";
        }

        if (equipmentDetails.get("PUMP SIZE") != null) {
            pumpSize = equipmentDetails.get("PUMP SIZE").trim();
        } else if (equipmentDetails.get("PUMP_SIZE") != null) {
            pumpSize = equipmentDetails.get("PUMP_SIZE").trim();
        } else {
            pumpSize = "";
        }

        if (equipmentDetails.get("GROUP") != null) {
            group = equipmentDetails.get("GROUP").trim();
        } else {
            group = "";
        }

        // A driver type found in the details is sent as free text with id -1 and is never matched
        // against the driver-type list. With no key, the id is -2 and the text is empty.
        if (equipmentDetails.get("DRIVER TYPE") != null) {
            driverType = -1;

            driverTypeOther = equipmentDetails.get("DRIVER TYPE").trim();
        } else if (equipmentDetails.get("DRIVER_TYPE") != null) {
            driverType = -1;

            driverTypeOther = equipmentDetails.get("DRIVER_TYPE").trim();
        } else {
            driverType = -2;
            driverTypeOther = "";
        }

        // From here on, several keys are read in one spelling only, with no underscore variant; a
        // missing key gives an empty string.
        if (equipmentDetails.get("Driver Input Speed RPM") != null) {
            driverInputSpeedRpm = equipmentDetails.get("Driver Input Speed RPM").trim();
        } else {
            driverInputSpeedRpm = "";
        }

        if (equipmentDetails.get("Driver Output Speed RPM") != null) {
            driverOutputSpeedRpm = equipmentDetails.get("Driver Output Speed RPM").trim();
        } else {
            driverOutputSpeedRpm = "";
        }

        if (equipmentDetails.get("RATED BRAKE HP:") != null) {
            ratedBrakeHP = equipmentDetails.get("RATED BRAKE HP:").trim();
        } else {
            ratedBrakeHP = "";
        }

        if (equipmentDetails.get("MOTOR FREQUENCY") != null) {
            motorFrequency = equipmentDetails.get("MOTOR FREQUENCY").trim();
        } else {
            motorFrequency = "";
        }

        if (equipmentDetails.get("MOTOR VOLTS") != null) {
            motorVolts = equipmentDetails.get("MOTOR VOLTS").trim();
        } else {
            motorVolts = "";
        }

        if (equipmentDetails.get("MOTOR PHASE") != null) {
            motorPhase = equipmentDetails.get("MOTOR PHASE").trim();
        } else {
            motorPhase = "";
        }

        // These fields have no source in the details and are always sent empty.
        bearingsUpperNum = "";
        bearingsLowerNum = "";
        rpm = "";
        month = "";
        year = "";
        motorSpeedRpm = "";
        lbricationMethod = "";

        if (equipmentDetails.get("CASING MATERIAL") != null) {
            casingMaterial = equipmentDetails.get("CASING MATERIAL").trim();
        } else {
            casingMaterial = "";
        }

        if (equipmentDetails.get("IMPELLER MATERIAL") != null) {
            impellerMaterial = equipmentDetails.get("IMPELLER MATERIAL").trim();
        } else {
            impellerMaterial = "";
        }

        if (equipmentDetails.get("IMPELLER DIA (IN)") != null) {
            impellerDia = equipmentDetails.get("IMPELLER DIA (IN)").trim();
        } else {
            impellerDia = "";
        }

        impellerDiaMax = "";

        if (equipmentDetails.get("SHAFT MATERIAL") != null) {
            shaftMaterial = equipmentDetails.get("SHAFT MATERIAL").trim();
        } else {
            shaftMaterial = "";
        }

        if (equipmentDetails.get("SLEEVE MATERIAL") != null) {
            sleeveMaterial = equipmentDetails.get("SLEEVE MATERIAL").trim();
        } else {
            sleeveMaterial = "";
        }

        if (equipmentDetails.get("ST.BOX-SEAL CHAMBER TYPE") != null) {
            stuffingBoxSealChamberType = equipmentDetails.get("ST.BOX-SEAL CHAMBER TYPE").trim();
        } else {
            stuffingBoxSealChamberType = "";
        }

        if (equipmentDetails.get("MECHANICAL SEAL") != null) {
            mechanicalSeal = equipmentDetails.get("MECHANICAL SEAL").trim();
        } else {
            mechanicalSeal = "";
        }

        if (equipmentDetails.get("MECHANICAL SEAL - PART NUMBER") != null) {
            mechanicalSealPartNumber = equipmentDetails.get("MECHANICAL SEAL - PART NUMBER").trim();
        } else {
            mechanicalSealPartNumber = "";
        }

        if (equipmentDetails.get("SERVICE:") != null) {
            service = equipmentDetails.get("SERVICE:").trim();
        } else {
            service = "";
        }

        if (equipmentDetails.get("RATED FLOW:") != null) {
            ratedFlow = equipmentDetails.get("RATED FLOW:").trim();
        } else {
            ratedFlow = "";
        }

        if (equipmentDetails.get("RATED TDH:") != null) {
            ratedTdh = equipmentDetails.get("RATED TDH:").trim();
        } else {
            ratedTdh = "";
        }

        if (equipmentDetails.get("LIQUID:") != null) {
            lLiquid = equipmentDetails.get("LIQUID:").trim();
        } else {
            lLiquid = "";
        }

        if (equipmentDetails.get("TEMPERATURE:") != null) {
            temperature = equipmentDetails.get("TEMPERATURE:").trim();
        } else {
            temperature = "";
        }

        if (equipmentDetails.get("FLUID VISCOSITY:") != null) {
            fluidViscosity = equipmentDetails.get("FLUID VISCOSITY:").trim();
        } else {
            fluidViscosity = "";
        }

        if (equipmentDetails.get("NPSH R:") != null) {
            npshR = equipmentDetails.get("NPSH R:").trim();
        } else {
            npshR = "";
        }

        if (equipmentDetails.get("EFFICIENCY %:") != null) {
            efficiency = equipmentDetails.get("EFFICIENCY %:").trim();
        } else {
            efficiency = "";
        }

        // These fields are likewise always empty, on both paths.
        npshA = "";
        ratedSpeedRpm = "";
        bearingType = "";
        suctionHeadAvg = "";
        minContinuosFlow = "";
        bep = "";
        rotationNoFacingSuctionEnd = "";
        totalHead = "";
        pumpSizeNo = "";
        specificGravity = "";
        manufactureDate = "";
        if (isFromConfirmEquipmentFragment) {
            // The argument order must match the CreateAssetBody constructor exactly. The five ""
            // after lbricationMethod and the final "" fill positions that have no form value.
            asBuiltAsset = new ITTiAlertGetiAlertData.CreateAssetResponse.CreateAssetBody(accountID, assetName, number, equipmentType,
                    equipmentTypeOther, manufaturerName, manufacturerOther,
                    manufacturerNumber, model, speed,
                    horsepower, // it is in kw
                    variableSpeed, fanBlades,
                    pumpSize, group, driverType,
                    driverTypeOther, driverInputSpeedRpm, driverOutputSpeedRpm,
                    ratedBrakeHP, motorFrequency,
                    motorVolts, motorPhase,
                    bearingsUpperNum, bearingsLowerNum, rpm,
                    month, year,
                    motorSpeedRpm, lbricationMethod,
                    "", "", "", "", "",
                    casingMaterial, impellerMaterial,
                    impellerDia, impellerDiaMax,
                    shaftMaterial, sleeveMaterial,
                    stuffingBoxSealChamberType, mechanicalSeal,
                    mechanicalSealPartNumber, service, ratedFlow,
                    ratedTdh, lLiquid, temperature,
                    fluidViscosity, npshR, efficiency,
                    npshA, ratedSpeedRpm, bearingType,
                    suctionHeadAvg, minContinuosFlow, bep,
                    rotationNoFacingSuctionEnd, totalHead, pumpSizeNo,
                    specificGravity, manufactureDate, "");
        } else {
            currentAsset = new ITTiAlertGetiAlertData.CreateAssetResponse.CreateAssetBody(accountID, assetName, number, equipmentType,
                    equipmentTypeOther, manufaturerName, manufacturerOther,
                    manufacturerNumber, model, speed,
                    horsepower, // it is in kw
                    variableSpeed, fanBlades,
                    pumpSize, group, driverType,
                    driverTypeOther, driverInputSpeedRpm, driverOutputSpeedRpm,
                    ratedBrakeHP, motorFrequency,
                    motorVolts, motorPhase,
                    bearingsUpperNum, bearingsLowerNum, rpm,
                    month, year,
                    motorSpeedRpm, lbricationMethod,
                    "", "", "", "", "",
                    casingMaterial, impellerMaterial,
                    impellerDia, impellerDiaMax,
                    shaftMaterial, sleeveMaterial,
                    stuffingBoxSealChamberType, mechanicalSeal,
                    mechanicalSealPartNumber, service, ratedFlow,
                    ratedTdh, lLiquid, temperature,
                    fluidViscosity, npshR, efficiency,
                    npshA, ratedSpeedRpm, bearingType,
                    suctionHeadAvg, minContinuosFlow, bep,
                    rotationNoFacingSuctionEnd, totalHead, pumpSizeNo,
                    specificGravity, manufactureDate, "");

            // As in the as-built path, plant, area and zone are list positions in the static
            // hierarchy, and out-of-range values throw here.
            int plantId = (hierarchy.getPlants().get(plant)).getIndex();
            int areaId = hierarchy.getPlants().get(plant).getAreas().get(area).getIndex();
            int zoneId = hierarchy.getPlants().get(plant).getAreas().get(area).getZones().get(zone).getIndex();

            // The update body takes an empty string in third place, where the create body takes
            // the account id, and it appends the three hierarchy ids at the end.
            updateCurrentAsset = new ITTiAlertGetiAlertData.UpdateAssetResponse.UpdateAssetBody(assetName, number, "", equipmentType,
                    equipmentTypeOther, manufaturerName, manufacturerOther,
                    manufacturerNumber, model, speed,
                    horsepower, // it is in kw
                    variableSpeed, fanBlades,
                    pumpSize, group, driverType,
                    driverTypeOther, driverInputSpeedRpm, driverOutputSpeedRpm,
                    ratedBrakeHP, motorFrequency,
                    motorVolts, motorPhase,
                    bearingsUpperNum, bearingsLowerNum, rpm,
                    month, year,
                    motorSpeedRpm, lbricationMethod,
                    "", "", "", "", "",
                    casingMaterial, impellerMaterial,
                    impellerDia, impellerDiaMax,
                    shaftMaterial, sleeveMaterial,
                    stuffingBoxSealChamberType, mechanicalSeal,
                    mechanicalSealPartNumber, service, ratedFlow,
                    ratedTdh, lLiquid, temperature,
                    fluidViscosity, npshR, efficiency,
                    npshA, ratedSpeedRpm, bearingType,
                    suctionHeadAvg, minContinuosFlow, bep,
                    rotationNoFacingSuctionEnd, totalHead, pumpSizeNo,
                    specificGravity, manufactureDate, "",
                    plantId, areaId, zoneId);
        }
    }

    public Hierarchy getTempHierarchy() {
        return tempHierarchy;
    }

    public void setTempHierarchy(Hierarchy tempHie) {
        tempHierarchy = tempHie;
    }

    /**
     * Working copy produced by constructTempHierarchy and extended by the update methods. Both the
     * create-field reset and the hierarchy-field reset set it back to null.
     */
    public Hierarchy tempHierarchy;

    /**
     * Rebuilds tempHierarchy from the static hierarchy, then appends one zone to the given area,
     * so any earlier unsaved change in tempHierarchy is discarded. plantIndex and areaIndex are
     * list positions, not getIndex values. The new zone takes the area's next child index, which
     * then advances. Example: with nextChildIndex 4, the zone gets index 4 and the area moves on
     * to 5.
     */
    public void updateHierarchyWithNewZone(String newZone, int plantIndex, int areaIndex) {
        tempHierarchy = constructTempHierarchy();

        ArrayList<Hierarchy.Zone> zones = tempHierarchy.getPlants().get(plantIndex).getAreas().get(areaIndex).getZones();
        int zoneIndex = tempHierarchy.getPlants().get(plantIndex).getAreas().get(areaIndex).getNextChildIndex();

        zones.add(new Hierarchy.Zone(newZone, zoneIndex));

        //Update next Child Index
        tempHierarchy.getPlants().get(plantIndex).getAreas().get(areaIndex).setNextChildIndex(zoneIndex + 1);
    }

    /**
     * Appends a new area, holding a single new zone, under the plant at list position plantIndex,
     * starting from a fresh copy. The area takes the plant's next child index, which then advances
     * by one. The zone gets index 1, and the area's next child index starts at 2 because index 1
     * is already taken.
     */
    public void updateHierarchyWithNewAreaZone(String newArea, String newZone, int plantIndex) {
        tempHierarchy = constructTempHierarchy();

        ArrayList<Hierarchy.Area> areas = tempHierarchy.getPlants().get(plantIndex).getAreas();
        int areaIndex = tempHierarchy.getPlants().get(plantIndex).getNextChildIndex();

        Hierarchy.Zone newZoneObj = new Hierarchy.Zone(newZone, 1);

        ArrayList<Hierarchy.Zone> zones = new ArrayList<Hierarchy.Zone>();
        zones.add(newZoneObj);

        areas.add(new Hierarchy.Area(newArea, zones, areaIndex, 2));

        tempHierarchy.getPlants().get(plantIndex).setNextChildIndex(areaIndex + 1);

    }

    /**
     * Appends a new plant with one area and one zone at the root, starting from a fresh copy. The
     * plant takes the hierarchy's next child index, which then advances. Inside the plant, both
     * the area and the zone get index 1, and both next child indexes start at 2. Example: with
     * root nextChildIndex 6, the plant gets 6 and the root moves to 7.
     */
    public void updateHierarchyWithNewPlantAreaZone(String newPlant, String newArea, String newZone) {
        tempHierarchy = constructTempHierarchy();

        ArrayList<Hierarchy.Plant> plants = tempHierarchy.getPlants();
        int plantIndex = tempHierarchy.getNextChildIndex();

        Hierarchy.Zone newZoneObj = new Hierarchy.Zone(newZone, 1);

        ArrayList<Hierarchy.Zone> zones = new ArrayList<Hierarchy.Zone>();
        zones.add(newZoneObj);

        Hierarchy.Area newAreaObj = new Hierarchy.Area(newArea, zones, 1, 2);
        ArrayList<Hierarchy.Area> areas = new ArrayList<Hierarchy.Area>();
        areas.add(newAreaObj);

        plants.add(new Hierarchy.Plant(newPlant, areas, plantIndex, 2));

        //Update next Child Index
        tempHierarchy.setNextChildIndex(plantIndex + 1);
    }

    /**
     * Must follow updateHierarchyWithNewPlantAreaZone, because it writes onto the last plant of
     * tempHierarchy, which that method appended; a null tempHierarchy throws. The address is
     * written even when it is null, while latitude and longitude change only when location is set.
     */
    public void updateHierarchyWithNewPlantLocation() {
        //The newly added plant is the last one
        ArrayList<Hierarchy.Plant> plants = tempHierarchy.getPlants();
        int plantIndex = plants.size() - 1;

        plants.get(plantIndex).setAddress(plantAddress);
        if (location != null) {
            plants.get(plantIndex).setLatitude(location.latitude);
            plants.get(plantIndex).setLongitude(location.longitude);
        }
    }

    /**
     * Deep-copies the static hierarchy so the update methods can add nodes without touching it.
     * Every plant, area and zone is rebuilt with its label, index and next child index, and each
     * plant also keeps its address and coordinates. Each list is filled at the same positions as
     * the original, so a position is valid in both trees. The visibility entries go into a new
     * map, so adding or removing keys in the copy leaves the original unchanged.
     */
    public Hierarchy constructTempHierarchy() {
        ArrayList<Hierarchy.Plant> plants = hierarchy.getPlants();
        ArrayList<Hierarchy.Plant> temPlants = new ArrayList<Hierarchy.Plant>();

        for (int i = 0; i < plants.size(); i++) {

            ArrayList<Hierarchy.Area> areas = hierarchy.getPlants().get(i).getAreas();
            ArrayList<Hierarchy.Area> tempAreas = new ArrayList<Hierarchy.Area>();

            for (int o = 0; o < areas.size(); o++) {

                ArrayList<Hierarchy.Zone> zones = hierarchy.getPlants().get(i).getAreas().get(o).getZones();
                ArrayList<Hierarchy.Zone> tempZones = new ArrayList<Hierarchy.Zone>();

                for (int y = 0; y < zones.size(); y++) {

                    String zString = zones.get(y).getLabel();
                    int zInt = zones.get(y).getIndex();
                    Hierarchy.Zone z = new Hierarchy.Zone(zString, zInt);
                    tempZones.add(y, z);
                }

                String aString = areas.get(o).getLabel();
                int aInt = areas.get(o).getIndex();
                int aNextChildInt = areas.get(o).getNextChildIndex();
                Hierarchy.Area a = new Hierarchy.Area(aString, tempZones, aInt, aNextChildInt);
                tempAreas.add(o, a);
            }

            String pString = plants.get(i).getLabel();
            int pInt = plants.get(i).getIndex();
            int pNextChildInt = plants.get(i).getNextChildIndex();
            Hierarchy.Plant p = new Hierarchy.Plant(pString, tempAreas, pInt, pNextChildInt);
            p.setAddress(plants.get(i).getAddress());
            p.setLatitude(plants.get(i).getLatitude());
            p.setLongitude(plants.get(i).getLongitude());

            temPlants.add(i, p);
        }

        HashMap<String, Boolean> visibilety = hierarchy.getVisibility();
        HashMap<String, Boolean> tempVisibilety = new HashMap<String, Boolean>();

        tempVisibilety.putAll(visibilety);
        Hierarchy tempHie = new Hierarchy(tempVisibilety, temPlants, hierarchy.getNextChildIndex());

        return tempHie;
    }

    /**
     * onResponse takes no arguments, so callers read the loaded data afterwards through the static
     * getters.
     */
    public static interface OnAssetTrainsAndAssetsCompletionHandler {
        void onResponse();
    }

    /**
     * Creates the instance on first use; after resetAllFields, a new blank instance is returned.
     */
    public static AssetSettings getInstance() {

        if (instance == null) {
            instance = new AssetSettings();
        }
        return instance;
    }

    /**
     * Drops the instance and replaces the static nearby lists and dropdown lists with empty ones.
     * The asset cache, the load thread and the static hierarchy are left as they are;
     * clearCachedData is what empties the cache.
     */
    public static void resetAllFields() {
        instance = null;
        nearByAssetNames = new ArrayList<>();
        nearByAssetIDs = new ArrayList<>();
        driverTypes = new ArrayList<>();
        equipmentTypes = new ArrayList<>();
        manufacturers = new HashMap<>();
    }

    /**
     * Returns every create-asset field to its starting value without replacing the instance, so
     * views, adapters and registration data survive. The per-asset image maps and selectedAsset
     * are left for resetAllEditAssetImageFields. driverType goes back to 0, while the type and
     * selection fields go back to -2. Nothing happens when no instance exists yet.
     */
    public static void resetAllCreateAssetFields() {
        if (instance != null) {
            instance.name = null;
            instance.number = null;
            instance.equipmentType = -2;
            instance.equipmentTypeOther = null;
            instance.manufacturerType = -2;
            instance.manufacturer = null;
            instance.manufacturerOther = null;
            instance.manufacturerNumber = null;
            instance.model = null;
            instance.speed = null;
            instance.horsepower = null;
            instance.isVariableSpeed = -1;
            instance.plant = 0;
            instance.area = 0;
            instance.zone = 0;
            instance.plantSelection = -2;
            instance.areaSelection = -2;
            instance.zoneSelection = -2;
            instance.plantName = null;
            instance.areaName = null;
            instance.zoneName = null;
            instance.plantIndex = 0;
            instance.areaIndex = 0;
            instance.zoneIndex = 0;
            instance.plantAsBuiltIndex = 0;
            instance.areaAsBuiltIndex = 0;
            instance.zoneAsBuiltIndex = 0;
            instance.driverType = 0;
            instance.assetImage = null;
            instance.assetImageUri = null;
            instance.plantAddress = null;
            instance.location = null;
            instance.equipmentDetails = new HashMap<>();
            instance.asBuiltAsset = null;
            instance.currentAsset = null;
            instance.updateCurrentAsset = null;
            instance.tempHierarchy = null;
        }
    }

    /**
     * Resets only the location part of the form and discards tempHierarchy. The other create-asset
     * fields, and the plant, area and zone index fields, keep their values.
     */
    public static void resetAllEditAssetHierarchyFields() {
        if (instance != null) {
            instance.plant = 0;
            instance.area = 0;
            instance.zone = 0;
            instance.plantSelection = -2;
            instance.areaSelection = -2;
            instance.zoneSelection = -2;
            instance.plantName = null;
            instance.areaName = null;
            instance.zoneName = null;
            instance.plantAddress = null;
            instance.location = null;
            instance.tempHierarchy = null;
        }
    }

    /**
     * Clears the two maps in place, so anyone holding a reference to them also sees them empty.
     */
    public static void resetAllEditAssetImageFields() {
        if (instance != null) {
            instance.assetImages.clear();
            instance.assetImage = null;
            instance.assetImageUris.clear();
            instance.assetImageUri = null;
            instance.selectedAsset = null;
        }
    }

    /**
     * Static, so it outlives instance resets. Every lookup by plant, area or zone position reads
     * it, and those lookups throw while it is unset.
     */
    private static Hierarchy hierarchy;

    public static Hierarchy getHierarchy() {
        return hierarchy;
    }

    /**
     * Replaces the shared hierarchy; a tempHierarchy built earlier still holds a copy of the old
     * content.
     */
    public static void setHierarchy(Hierarchy hie) {
        hierarchy = hie;
    }

    /**
     * Read under the lock, so the call waits for any cache update in progress.
     */
    public static boolean isAssetsListLoaded() {
        synchronized (lock) {
            return isAssetsListLoaded;
        }
    }

    /**
     * While the cache is not loaded, the train comes straight from the database, read while the
     * lock is held. Once loaded, it comes from the map, giving null for an unknown id.
     */
    public static AssetTrain getAssetTrainById(String assetTrainId) {
        synchronized (lock) {
            if (!isAssetsListLoaded) {
                DBHelper db = DBHelper.getInstance();
                return db.getAssetTrain(assetTrainId);
            }

            if (allAssetTrains != null)
                return allAssetTrains.get(assetTrainId);
            else
                return null;
        }
    }

    /**
     * Before loading, the asset is looked up in the database by the peripheral's own asset id, and
     * assetId is ignored. After loading, it is looked up in the list by assetId, and the
     * peripheral is ignored.
     */
    public static ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset getAssetForPeripheral(ITTPeripheral peripheral, String assetId) {
        synchronized (lock) {
            if (!isAssetsListLoaded)
                return getAssetForPeripheralFromDatabase(peripheral);

            return getAssetForPeripheralFromList(assetId);
        }
    }

    /**
     * Loads the asset and, when it names a train, that train and all the train's assets, linking
     * each of them to the same train object. The result is null when the database has no such
     * asset. With no train id, or with a train the database lacks, the asset comes back without a
     * linked train.
     */
    private static ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset getAssetForPeripheralFromDatabase(ITTPeripheral peripheral) {
        synchronized (lock) {
            DBHelper db = DBHelper.getInstance();
            ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset result = db.getAsset1(peripheral.getAssetID(), false);
            if (result != null && result.assetTrainId != null) {
                AssetTrain assetTrain = db.getAssetTrain(result.assetTrainId);
                if (assetTrain != null) {
                    result.assetTrain = assetTrain;

                    assetTrain.addAsset(result);

                    for (ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset : db.getAllAssetsOfAssetTrain(result.assetTrainId)) {
                        asset.assetTrain = assetTrain;
                        assetTrain.addAsset(asset);
                    }
                }
            }

            return result;
        }
    }

    /**
     * Returns the first loaded asset with the given id that is not as-built; as-built entries with
     * the same id are skipped. Before loading, it returns null.
     */
    private static ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset getAssetForPeripheralFromList(String assetId) {
        synchronized (lock) {
            if (isAssetsListLoaded) {
                for (ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset : allAssets) {
                    if (asset.id.equals(assetId) && !asset.asBuilt)
                        return asset;
                }
            }

            return null;
        }
    }

    /**
     * Replaces the cached train stored under its id, then passes each of its assets through
     * updateAsset, which links them to this train object and places them in the lists. A null
     * train is ignored.
     */
    public static void updateAssetTrain(AssetTrain assetTrain) {
        synchronized (lock) {
            if (assetTrain != null) {
                allAssetTrains.put(assetTrain.assetTrainId, assetTrain);

                for (ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset : assetTrain.getAssets())
                    updateAsset(asset);
            }
        }
    }

    /**
     * Links the asset to its cached train and writes it into both the per-train lists and the flat
     * list, keeping each train's assets together. Positions come from findAssetPositionInList,
     * where -1 means not found. When the flat list is empty, the asset becomes its only entry.
     */
    public static void updateAsset(ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset) {
        synchronized (lock) {

            AssetTrain assetTrain = allAssetTrains.get(asset.assetTrainId);
            if (assetTrain != null) {
                asset.assetTrain = assetTrain;
                assetTrain.addAsset(asset);
            }

            if (allAssets != null && !allAssets.isEmpty()) {
                int assetPosition = ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset.findAssetPositionInList(asset, allAssets);
                if (assetPosition != -1) {
                    //Asset found in the allAssets list
                    allAssets.set(assetPosition, asset);

                    //Find it's assetTrain list
                    List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assetsForCurrentAssetTrain = assetsForAssetTrain.get(asset.assetTrainId);
                    if (assetsForCurrentAssetTrain != null && !assetsForCurrentAssetTrain.isEmpty()) {
                        // A result of -1 means the asset is in the flat list but not yet in its
                        // train's list. In that case the asset and that train's run are removed
                        // from the flat list, the train list gains the asset and is re-sorted, and
                        // the whole run is appended at the end. Example: flat list [A1, A2, B1]
                        // where B1 now belongs to train A: all three are removed, and train A's
                        // run, sorted by the comparator, is appended.
                        int position = ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset.findAssetPositionInList(asset, assetsForCurrentAssetTrain);
                        if (position != -1) {//Asset found in it's asset train
                            // so update it
                            assetsForCurrentAssetTrain.set(position, asset);
                            assetsForAssetTrain.put(asset.assetTrainId, assetsForCurrentAssetTrain);
                        } else {
                            //Remove this asset from the allAssets
                            allAssets.remove(assetPosition);
                            // Remove the train's assets from the allAssets
                            allAssets.removeAll(assetsForCurrentAssetTrain);
                            // Add the asset to its train list
                            assetsForCurrentAssetTrain.add(asset);
                            assetsForAssetTrain.put(asset.assetTrainId, assetsForCurrentAssetTrain);
                            // sort all train assets list
                            Collections.sort(assetsForCurrentAssetTrain, new AssetComparator());

                            allAssets.addAll(assetsForCurrentAssetTrain);
                        }
                    } else {
                        //Source asset train not found
                        //Remove this asset from the allAssets
                        allAssets.remove(assetPosition);

                        //Cannot find assets of this train
                        //Create a local list
                        List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> trainAssetList = new ArrayList<>();
                        trainAssetList.add(asset);
                        assetsForAssetTrain.put(asset.assetTrainId, trainAssetList);
                        // Appended at the end, so the asset moves from its old place to the tail
                        // of the flat list.
                        allAssets.addAll(trainAssetList);
                    }
                } else {
                    //Asset not found in the allAssets list
                    List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assetsForCurrentAssetTrain = assetsForAssetTrain.get(asset.assetTrainId);
                    if (assetsForCurrentAssetTrain == null) {
                        List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> trainAssetList = new ArrayList<>();
                        trainAssetList.add(asset);
                        assetsForAssetTrain.put(asset.assetTrainId, trainAssetList);
                        allAssets.addAll(trainAssetList);
                    } else {
                        allAssets.removeAll(assetsForCurrentAssetTrain);
                        assetsForCurrentAssetTrain.add(asset);
                        assetsForAssetTrain.put(asset.assetTrainId, assetsForCurrentAssetTrain);
                        Collections.sort(assetsForCurrentAssetTrain, new AssetComparator());

                        allAssets.addAll(assetsForCurrentAssetTrain);
                    }
                }

            } else {
                // With no cached assets, the flat list holds only this asset, and its one-asset
                // list replaces any list stored for its train.
                List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assetsForCurrentAssetTrain = new ArrayList<>();
                assetsForCurrentAssetTrain.add(asset);

                assetsForAssetTrain.put(asset.assetTrainId, assetsForCurrentAssetTrain);

                allAssets.clear();
                allAssets.addAll(assetsForCurrentAssetTrain);
            }
        }
    }

    /**
     * Once the list is loaded, the handler is answered at once on the calling thread. Otherwise the
     * load runs on a new background HandlerThread, and onResponse is called on that thread, not the
     * main thread.
     */
    public static void loadAssetTrainsAndAssets(final OnAssetTrainsAndAssetsCompletionHandler handler) {
        // A thread is started only while the flag is false. Because the flag is set at the end of
        // the posted work, each call that arrives before then starts its own thread and database
        // load.
        synchronized (lock) {
            if (!isAssetsListLoaded) {
                // Background priority keeps the database read off the caller's thread.
                loadAssetTrainsAndAssetsThread = new HandlerThread("LoadAssetTrainsAndAssets", Process.THREAD_PRIORITY_BACKGROUND);
                loadAssetTrainsAndAssetsThread.start();

                loadAssetTrainsAndAssetsHandler = new Handler(loadAssetTrainsAndAssetsThread.getLooper());
                loadAssetTrainsAndAssetsHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        KeyStoreController keyStore = KeyStoreController.getKeyStore();
                        String accountId = keyStore.getString("accountID", "");

                        DBHelper db = DBHelper.getInstance();
                        HashMap<String, AssetTrain> assetTrains = db.getAllAssetTrains(accountId);
                        List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assets = db.getAllAssets(accountId);

                        relateAssetTrainsAndAssets(assetTrains, assets);
                        // Set only after the lists are filled, so lookups switch from the database
                        // to the lists only once the lists are complete.
                        isAssetsListLoaded = true;

                        handler.onResponse();
                    }
                });
            } else {
                handler.onResponse();
            }
        }
    }

    /**
     * Links every asset whose train id is in the map to that train, then keeps the map itself and
     * groups and sorts the assets through setAllAssets. Assets whose train is unknown are kept but
     * left unlinked. The list must be an ArrayList because of the cast below.
     */
    public static void relateAssetTrainsAndAssets(HashMap<String, AssetTrain> assetTrains, List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assets) {
        synchronized (lock) {
            for (ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset : assets) {
                AssetTrain assetTrain = assetTrains.get(asset.assetTrainId);
                if (assetTrain != null) {
                    asset.assetTrain = assetTrain;

                    assetTrain.addAsset(asset);
                }
            }

            allAssetTrains = assetTrains;
            setAllAssets((ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset>) assets);
        }
    }

    /**
     * Quits the load thread once its due work is done, empties the three collections in place and
     * marks the cache unloaded. Later lookups then go back to the database until
     * loadAssetTrainsAndAssets runs again.
     */
    public static void clearCachedData() {
        synchronized (lock) {
            if (loadAssetTrainsAndAssetsThread != null)
                loadAssetTrainsAndAssetsThread.quitSafely();

            allAssetTrains.clear();
            assetsForAssetTrain.clear();
            allAssets.clear();

            isAssetsListLoaded = false;
        }
    }

    public static ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> getAllAssets() {
        synchronized (lock) {
            // A copy, so callers can iterate or change it without holding the lock.
            return new ArrayList<>(allAssets);
        }
    }

    /**
     * Rebuilds the per-train lists from scratch and makes allAssets their concatenation, each
     * train's assets sorted with AssetComparator. The order of the trains follows HashMap key
     * iteration, not input order. Example: [B2, A1, B1] gives train A [A1] and train B holding B1
     * and B2 in comparator order, and the flat list is those two runs. A null or empty input is
     * stored as it is.
     */
    public static void setAllAssets(ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assets) {
        synchronized (lock) {
            assetsForAssetTrain.clear();

            if (assets != null && !assets.isEmpty()) {
                for (ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset : assets) {
                    if (!assetsForAssetTrain.containsKey(asset.assetTrainId)) {
                        List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> trainAssetList = new ArrayList<>();
                        trainAssetList.add(asset);

                        assetsForAssetTrain.put(asset.assetTrainId, trainAssetList);
                    } else
                        assetsForAssetTrain.get(asset.assetTrainId).add(asset);
                }

                ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> sortedAssetList = new ArrayList<>();
                AssetComparator assetComparator = new AssetComparator();
                for (String currentAssetTrainId : assetsForAssetTrain.keySet()) {
                    List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assetsList = assetsForAssetTrain.get(currentAssetTrainId);
                    Collections.sort(assetsList, assetComparator);

                    sortedAssetList.addAll(assetsList);
                }

                allAssets = sortedAssetList;
            } else
                allAssets = assets;
        }
    }

    /**
     * Takes the asset out of the cached train and out of that train's list, but leaves it in the
     * flat list. Removal from the train's list uses the asset's equals.
     */
    public static void removeAssetFromThisAssetTrain(ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset, String assetTrainId) {
        synchronized (lock) {

            AssetTrain assetTrain = allAssetTrains.get(assetTrainId);
            if (assetTrain != null)
                assetTrain.removeAsset(asset);

            List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assetsForCurrentAssetTrain = assetsForAssetTrain.get(assetTrainId);

            if (assetsForCurrentAssetTrain != null) {
                int position = ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset.findAssetPositionInList(asset, assetsForCurrentAssetTrain);
                if (position != -1) {//Asset found in it's asset train
                    // so remove it
                    assetsForCurrentAssetTrain.remove(asset);
                    // update the value
                    assetsForAssetTrain.put(assetTrainId, assetsForCurrentAssetTrain);
                }
            }
        }
    }

    /**
     * Links the asset to its cached train, then removes it from that train, from the flat list at
     * the position findAssetPositionInList gives, and from its train's list using equals.
     */
    public static void removeAsset(ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset) {
        synchronized (lock) {

            AssetTrain assetTrain = allAssetTrains.get(asset.assetTrainId);
            if (assetTrain != null) {
                asset.assetTrain = assetTrain;
                assetTrain.removeAsset(asset);
            }

            if (allAssets != null && !allAssets.isEmpty()) {
                int assetPosition = ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset.findAssetPositionInList(asset, allAssets);
                if (assetPosition != -1)
                    //Asset found in the allAssets list
                    //remove it
                    allAssets.remove(assetPosition);
            }

            //Find it's assetTrain list
            if (assetsForAssetTrain.containsKey(asset.assetTrainId))
                assetsForAssetTrain.get(asset.assetTrainId).remove(asset);
        }
    }

    /**
     * Filters the cached assets by a place in the static hierarchy. Each argument is a
     * spinner-style position, where 0 means all at that level and n means the item at list
     * position n - 1. Each chosen item is turned into its getIndex id and compared with the
     * asset's plant, area and zone. Example: selectedPlant 2 with selectedArea 0 takes the second
     * plant, say index 7, and keeps assets whose plant is 7. Negative values match no branch and
     * give an empty list.
     */
    public static ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> getAllSelectedAssets(int selectedPlant, int selectedArea, int selectedZone) {
        synchronized (lock) {
            ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> allAssets = getAllAssets();
            ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> filteredAssets = new ArrayList<>();

            // The local copy shadows the field, so the qualified name reads the shared list; when
            // that list is empty, the result is empty.
            if (AssetSettings.allAssets.size() != 0) {
                // With plant 0, every asset is returned, whatever the area and zone arguments are.
                if (selectedPlant == 0)
                    filteredAssets.addAll(allAssets);
                else if (selectedPlant > 0 && selectedArea == 0) {
                    int plantId = hierarchy.getPlants().get(selectedPlant - 1).getIndex();
                    for (int i = 0; i < allAssets.size(); i++) {
                        ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset = allAssets.get(i);
                        if (asset.plant == plantId)
                            filteredAssets.add(asset);
                    }
                } else if (selectedPlant > 0 && selectedArea > 0
                        && selectedZone == 0) {
                    int plantId = hierarchy.getPlants().get(selectedPlant - 1).getIndex();
                    int areaId = hierarchy.getPlants().get(selectedPlant - 1).getAreas().get(selectedArea - 1).getIndex();

                    for (int i = 0; i < allAssets.size(); i++) {
                        ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset = allAssets.get(i);
                        if (asset.plant == plantId && asset.area == areaId)
                            filteredAssets.add(asset);
                    }

                } else if (selectedPlant > 0 && selectedArea > 0 && selectedZone > 0) {
                    int plantId = hierarchy.getPlants().get(selectedPlant - 1).getIndex();
                    int areaId = hierarchy.getPlants().get(selectedPlant - 1).getAreas().get(selectedArea - 1).getIndex();
                    int zoneId = hierarchy.getPlants().get(selectedPlant - 1).getAreas().get(selectedArea - 1).getZones().get(selectedZone - 1).getIndex();

                    for (int i = 0; i < allAssets.size(); i++) {
                        ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset = allAssets.get(i);
                        if (asset.plant == plantId && asset.area == areaId
                                && asset.zone == zoneId)
                            filteredAssets.add(asset);
                    }
                }
            }

            return filteredAssets;
        }
    }


    public ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset getExistingAsset() {
        return existingAsset;
    }

    public AssetTrain getExistingAssetTrain() {
        return existingAssetTrain;
    }

    /**
     * Records the case where the new asset joins an existing train: the existing asset, its train
     * and the new asset are stored, and newAssetTrain is cleared.
     */
    public void setExistingAssetTrainAndNewAsset(ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset existingAsset, AssetTrain existingAssetTrain, ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset newAsset) {
        this.existingAsset = existingAsset;
        this.existingAssetTrain = existingAssetTrain;
        this.newAsset = newAsset;

        newAssetTrain = null;
    }

    public ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset getNewAsset() {
        return newAsset;
    }

    public AssetTrain getNewAssetTrain() {
        return newAssetTrain;
    }

    /**
     * Records the opposite case, a new train for the new asset; the existing asset and existing
     * train are cleared.
     */
    public void setNewAssetTrainAndNewAsset(AssetTrain newAssetTrain, ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset newAsset) {
        this.newAssetTrain = newAssetTrain;
        this.newAsset = newAsset;

        existingAsset = null;
        existingAssetTrain = null;
    }


    public void setRegistrationData(HashMap<String, Object> data) {

        this.registrationData = data;
    }

    public HashMap<String, Object> getRegistrationData() {

        return this.registrationData;
    }

    /**
     * Returns the live list, so changes made by callers show up in the shared list.
     */
    public static ArrayList<String> getNearByAssetNames() {
        return nearByAssetNames;
    }

    public static void setNearByAssetNames(ArrayList<String> names) {
        nearByAssetNames = names;
    }

    public static ArrayList<String> getNearByAssetIDs() {
        return nearByAssetIDs;
    }

    public static void setNearByAssetIDs(ArrayList<String> IDs) {
        nearByAssetIDs = IDs;
    }

    /**
     * Linear search through the non-retired driver types; an unknown id gives "" rather than null.
     */
    public static String getDriverTypeName(int ID) {
        if (!driverTypes.isEmpty()) {
            for (int i = 0; i < driverTypes.size(); i++) {
                if (driverTypes.get(i).id == ID) {
                    return driverTypes.get(i).name;
                }
            }
        }
        return "";
    }

    /**
     * Exact, case-sensitive name match that returns the first id found; a null or unknown name
     * gives -1.
     */
    public static int getDriverTypeId(String driverType) {
        if (driverType != null)
            if (!driverTypes.isEmpty()) {
                for (int i = 0; i < driverTypes.size(); i++) {
                    if (driverTypes.get(i).name.equals(driverType)) {
                        return driverTypes.get(i).id;
                    }
                }
            }
        return -1;
    }

    /**
     * Names in list order, so a spinner built from them has the same positions as driverTypes.
     */
    public static ArrayList<String> getDriverTypesNames() {
        ArrayList<String> driverTypesNames = new ArrayList<>();
        if (!driverTypes.isEmpty()) {
            for (int i = 0; i < driverTypes.size(); i++) {
                driverTypesNames.add(driverTypes.get(i).name);
            }
        }
        return driverTypesNames;
    }

    public static ArrayList<ITTiAlertGetiAlertData.GetAssetDropDownValuesResponse.DropDown> getDriverTypes() {
        return driverTypes;
    }

    /**
     * Replaces the list with the non-retired entries of dts, in their original order; null or
     * empty input leaves the list empty.
     */
    public static void setDriverTypes(ArrayList<ITTiAlertGetiAlertData.GetAssetDropDownValuesResponse.DropDown> dts) {
        driverTypes = new ArrayList<>();
        if (dts != null && dts.size() != 0) {
            for (int i = 0; i < dts.size(); i++) {
                if (!dts.get(i).retired) {
                    driverTypes.add(dts.get(i));
                }
            }
        }
    }

    /**
     * Linear search through the non-retired equipment types; an unknown id gives "".
     */
    public static String getEquipmentTypeName(int ID) {
        if (!equipmentTypes.isEmpty()) {
            for (int i = 0; i < equipmentTypes.size(); i++) {
                if (equipmentTypes.get(i).id == ID) {
                    return equipmentTypes.get(i).name;
                }
            }
        }
        return "";
    }

    /**
     * Exact, case-sensitive name match; a null or unknown name gives -1.
     */
    public static int getEquipmentTypeId(String equipmentType) {
        if (equipmentType != null)
            if (!equipmentTypes.isEmpty()) {
                for (int i = 0; i < equipmentTypes.size(); i++) {
                    if (equipmentTypes.get(i).name.equals(equipmentType)) {
                        return equipmentTypes.get(i).id;
                    }
                }
            }
        return -1;
    }

    /**
     * Gives the list position of an equipment type for a spinner. An unknown id returns 0, the
     * same as the first entry.
     */
    public static int getEquipmentTypeVisiblePosition(int equipmentTypeId) {
        int equipmentTypeVisiblePosition = 0;

        if (!equipmentTypes.isEmpty()) {
            for (int i = 0; i < equipmentTypes.size(); i++) {
                if (equipmentTypes.get(i).id == equipmentTypeId) {
                    equipmentTypeVisiblePosition = i;
                    break;
                }
            }
        }

        return equipmentTypeVisiblePosition;
    }

    /**
     * Names in list order, matching the positions returned by getEquipmentTypeVisiblePosition.
     */
    public static ArrayList<String> getEquipmentTypesNames() {
        ArrayList<String> equipmentTypesNames = new ArrayList<>();
        if (!equipmentTypes.isEmpty()) {
            for (int i = 0; i < equipmentTypes.size(); i++) {
                equipmentTypesNames.add(equipmentTypes.get(i).name);
            }
        }
        return equipmentTypesNames;
    }

    public static ArrayList<ITTiAlertGetiAlertData.GetAssetDropDownValuesResponse.DropDown> getEquipmentTypes() {
        return equipmentTypes;
    }

    /**
     * Must run before setManufacturers, which reads this list.
     */
    public static void setEquipmentTypes(ArrayList<ITTiAlertGetiAlertData.GetAssetDropDownValuesResponse.DropDown> equipments) {
        equipmentTypes = new ArrayList<>();
        if (equipments != null && equipments.size() != 0) {
            for (int i = 0; i < equipments.size(); i++) {
                if (!equipments.get(i).retired) {
                    equipmentTypes.add(equipments.get(i));
                }
            }
        }
    }

    /**
     * Names for one equipment type id; an unknown id gives an empty list.
     */
    public static ArrayList<String> getManufacturerNames(int EquipmentID) {
        ArrayList<ITTiAlertGetiAlertData.GetAssetDropDownValuesResponse.DropDown> manufs = manufacturers.get(EquipmentID);
        ArrayList<String> names = new ArrayList<String>();
        if (manufs != null && !manufs.isEmpty()) {
            for (int i = 0; i < manufs.size(); i++) {
                names.add(manufs.get(i).name);
            }
        }
        return names;
    }

    /**
     * For each non-retired equipment type, reads the element of manufs at the position equal to
     * that type's id. It takes the value of the first map entry it iterates and stores only the
     * non-retired manufacturers under that id. Every id must be a valid position in manufs holding
     * a non-null map. Example: a type with id 3 reads manufs.get(3); if that list holds three
     * entries and one is retired, two are stored under key 3. An empty list is stored as it is,
     * and a map with no entries gives an empty list.
     */
    public static void setManufacturers(ArrayList<HashMap<String, ArrayList<ITTiAlertGetiAlertData.GetAssetDropDownValuesResponse.DropDown>>> manufs) {
        manufacturers = new HashMap<>();
        if (manufs != null && manufs.size() != 0) {
            ArrayList<ITTiAlertGetiAlertData.GetAssetDropDownValuesResponse.DropDown> equip = getEquipmentTypes();
            if (equip != null && equip.size() != 0) {
                for (int i = 0; i < equip.size(); i++) {
                    int equipID = equip.get(i).id;
                    HashMap<String, ArrayList<ITTiAlertGetiAlertData.GetAssetDropDownValuesResponse.DropDown>> temp = manufs.get(equipID);
                    ArrayList<ITTiAlertGetiAlertData.GetAssetDropDownValuesResponse.DropDown> tempArray = null;
                    for (Map.Entry<String, ArrayList<ITTiAlertGetiAlertData.GetAssetDropDownValuesResponse.DropDown>> entry : temp.entrySet()) {
                        tempArray = entry.getValue();
                        break;
                    }
                    if (tempArray != null) {
                        if (tempArray.size() != 0) {
                            ArrayList<ITTiAlertGetiAlertData.GetAssetDropDownValuesResponse.DropDown> arrayWithoutRetired = new ArrayList<ITTiAlertGetiAlertData.GetAssetDropDownValuesResponse.DropDown>();
                            for (int m = 0; m < tempArray.size(); m++) {
                                ITTiAlertGetiAlertData.GetAssetDropDownValuesResponse.DropDown manuf = tempArray.get(m);
                                if (!manuf.retired) {
                                    arrayWithoutRetired.add(manuf);
                                }
                            }
                            manufacturers.put(equipID, arrayWithoutRetired);
                        } else {
                            manufacturers.put(equipID, tempArray);
                        }
                    } else {
                        manufacturers.put(equipID, new ArrayList<>());
                    }
                }
            }
        }
    }

    public int getAccountType() {
        return accountType;
    }

    public void setAccountType(int type) {
        accountType = type;
    }

    public String getSensorID() {
        return sensorID;
    }

    public void setSensorID(String ID) {
        sensorID = ID;
    }

    public String getAssetID() {
        return assetID;
    }

    public void setAssetID(String ID) {
        assetID = ID;
    }

    public String getAccountID() {
        return accountID;
    }

    public void setAccountID(String ID) {
        accountID = ID;
    }

    public boolean isAsBuilt() {
        return asBuilt;
    }

    public void setAsBuilt(boolean asBuilt) {
        this.asBuilt = asBuilt;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String num) {
        number = num;
    }

    public int getEquipmentType() {
        return equipmentType;
    }

    public void setEquipmentType(int equipment) {
        equipmentType = equipment;
    }

    public String getEquipmentTypeOther() {
        return equipmentTypeOther;
    }

    public void setEquipmentTypeOther(String equipmentOther) {
        equipmentTypeOther = equipmentOther;
    }

    public int getManufacturerType() {
        return manufacturerType;
    }

    public void setManufacturerType(int type) {
        manufacturerType = type;
    }

    public int getPlant() {
        return plant;
    }

    public void setPlant(int pl) {
        plant = pl;
    }

    public int getArea() {
        return area;
    }

    public void setArea(int area) {
        this.area = area;
    }

    public int getZone() {
        return zone;
    }

    public void setZone(int zone) {
        this.zone = zone;
    }

    public int getPlantSelection() {
        return plantSelection;
    }

    public void setPlantSelection(int selection) {
        plantSelection = selection;
    }

    public int getAreaSelection() {
        return areaSelection;
    }

    public void setAreaSelection(int selection) {
        areaSelection = selection;
    }

    public int getZoneSelection() {
        return zoneSelection;
    }

    public void setZoneSelection(int selection) {
        zoneSelection = selection;
    }

    public String getPlantName() {
        return plantName;
    }

    public void setPlantName(String pName) {
        plantName = pName;
    }

    public String getAreaName() {
        return areaName;
    }

    public void setAreaName(String aName) {
        areaName = aName;
    }

    public String getZoneName() {
        return zoneName;
    }

    public void setZoneName(String zName) {
        zoneName = zName;
    }

    public int getPlantIndex() {
        return plantIndex;
    }

    public void setPlantIndex(int index) {
        plantIndex = index;
    }

    public int getAreaIndex() {
        return areaIndex;
    }

    public void setAreaIndex(int index) {
        areaIndex = index;
    }

    public int getZoneIndex() {
        return zoneIndex;
    }

    public void setZoneIndex(int index) {
        zoneIndex = index;
    }

    public int getPlantAsBuiltIndex() {
        return plantAsBuiltIndex;
    }

    public void setPlantAsBuiltIndex(int index) {
        plantAsBuiltIndex = index;
    }

    public int getAreaAsBuiltIndex() {
        return areaAsBuiltIndex;
    }

    public void setAreaAsBuiltIndex(int index) {
        areaAsBuiltIndex = index;
    }

    public int getZoneAsBuiltIndex() {
        return zoneAsBuiltIndex;
    }

    public void setZoneAsBuiltIndex(int index) {
        zoneAsBuiltIndex = index;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufact) {
        manufacturer = manufact;
    }

    public String getManufacturerNumber() {
        return manufacturerNumber;
    }

    public void setManufacturerNumber(String manufactNum) {
        manufacturerNumber = manufactNum;
    }

    public String getManufacturerOther() {
        return manufacturerOther;
    }

    public void setManufacturerOther(String manufactOther) {
        manufacturerOther = manufactOther;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String mod) {
        model = mod;
    }

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public String getHorsepower() {
        return horsepower;
    }

    public void setHorsepower(String horsepower) {
        this.horsepower = horsepower;
    }

    public int getIsVariableSpeed() {
        return isVariableSpeed;
    }

    public void setIsVariableSpeed(int variableSpeed) {
        isVariableSpeed = variableSpeed;
    }

    public int getDriverType() {
        return driverType;
    }

    public void setDriverType(int type) {
        driverType = type;
    }

    /**
     * Looks up the image for the selected asset and caches it in assetImage. With no selected
     * asset, or no image stored for it, the result is null.
     */
    public Bitmap getAssetImage() {
        assetImage = selectedAsset != null ? assetImages.get(selectedAsset.id) : null;
        return assetImage;
    }

    /**
     * Stores the image under the selected asset's id. Without a selected asset the image is
     * dropped, and assetImage keeps its old value.
     */
    public void setAssetImage(Bitmap image) {
        if (selectedAsset != null) {
            assetImages.put(selectedAsset.id, image);
            assetImage = image;
        }
    }

    /**
     * Same lookup as getAssetImage, for the uri map.
     */
    public Uri getAssetImageUri() {
        assetImageUri = selectedAsset != null ? assetImageUris.get(selectedAsset.id) : null;
        return assetImageUri;
    }

    /**
     * Ignored when no asset is selected, as with the image setter.
     */
    public void setAssetImageUri(Uri uri) {
        if (selectedAsset != null) {
            assetImageUris.put(selectedAsset.id, uri);
            assetImageUri = uri;
        }
    }

    /**
     * Moves an asset's photo entries from a temporary id to the id the asset received once
     * created. The bitmap is moved as it is. For the uri, the old uri is returned and the uri
     * argument is stored under the new id. When no uri was stored under oldAssetId, nothing is
     * stored and null is returned. Example: with u1 under "tmp", calling with "tmp", "42" and u2
     * stores u2 under "42" and returns u1.
     */
    public Uri updatePhotoMapsAfterAssetIsCreated(String oldAssetId, String newAssetId, Uri uri) {
        Bitmap image = assetImages.get(oldAssetId);
        if (image != null) {
            assetImages.remove(oldAssetId);
            assetImages.put(newAssetId, image);
        }

        Uri uriToReturn = assetImageUris.get(oldAssetId);
        if (uriToReturn != null) {
            assetImageUris.remove(oldAssetId);
            assetImageUris.put(newAssetId, uri);
        }

        return uriToReturn;
    }

    /**
     * Direct lookup by id that does not depend on selectedAsset; returns null when absent.
     */
    public Uri getAssetImageUri(String assetId) {
        return assetImageUris.get(assetId);
    }

    public void removeAssetImageAndUriForAsset(String assetId) {
        assetImages.remove(assetId);
        assetImageUris.remove(assetId);
    }

    public ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset getSelectedAsset() {
        return selectedAsset;
    }

    /**
     * Changing the selected asset changes which image and uri the image getters return.
     */
    public void setSelectedAsset(ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset selectedAsset) {
        this.selectedAsset = selectedAsset;
    }

    public String getPlantAddress() {
        return plantAddress;
    }

    public void setPlantAddress(String address) {
        plantAddress = address;
    }

    public LatLng getLocation() {
        return location;
    }

    public void setLocation(LatLng loc) {
        location = loc;
    }

    public TextView getAccountLabel() {
        return accountLabel;
    }

    public void setAccountLabel(TextView al) {
        accountLabel = al;
    }

    public Button getSendButton() {
        return sendButton;
    }

    public void setSendButton(Button button) {
        sendButton = button;
    }

    public int getPreviousStepNumber() {
        return previousStepNumber;
    }

    public void setPreviousStepNumber(int stepNumber) {
        previousStepNumber = stepNumber;
    }

    public int getCall() {
        return call;
    }

    public void setCall(int callNum) {
        call = callNum;
    }

    public ArrayAdapter<String> getDataAdapter1() {
        return dataAdapter1;
    }

    public void setDataAdapter1(ArrayAdapter<String> dAdapter) {
        dataAdapter1 = dAdapter;
    }

    public ArrayAdapter<String> getDataAdapter2() {
        return dataAdapter2;
    }

    public void setDataAdapter2(ArrayAdapter<String> dAdapter) {
        dataAdapter2 = dAdapter;
    }

    public TextView getTitle510() {
        return title510;
    }

    public void setTitle510(TextView title) {
        title510 = title;
    }

    public String getPreviousName() {
        return previousName;
    }

    public void setPreviousName(String previousName) {
        this.previousName = previousName;
    }

    public Spinner getAssetTypeSpinner() {
        return assetTypeSpinner;
    }

    public void setAssetTypeSpinner(Spinner at) {
        assetTypeSpinner = at;
    }

    public int getAssetTypeSelectedPosition() {
        return assetTypeSelectedPosition;
    }

    public void setAssetTypeSelectedPosition(int type) {
        assetTypeSelectedPosition = type;
    }

    public EditText getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(EditText sn) {
        serialNumber = sn;
    }

    public EditText getModelEditText() {
        return modelEditText;
    }

    public void setModelEditText(EditText modelEditText) {
        this.modelEditText = modelEditText;
    }

    /**
     * The setFields methods write into this view when fillUI is true, so it must be set before
     * they are called.
     */
    public EditText getRunSpeed() {
        return runSpeed;
    }

    public void setRunSpeed(EditText run) {
        runSpeed = run;
    }

    public EditText getRatedHP() {
        return ratedHP;
    }

    public void setRatedHP(EditText hp) {
        ratedHP = hp;
    }

    public Spinner getVarSpeedSpinner() {
        return varSpeedSpinner;
    }

    public void setVarSpeedSpinner(Spinner var) {
        varSpeedSpinner = var;
    }

    public ArrayAdapter<String> getPlantAdapter() {
        return plantAdapter;
    }

    public void setPlantAdapter(ArrayAdapter<String> adapter) {
        plantAdapter = adapter;
    }

    public Spinner getSearchPlantSpinner() {
        return searchPlantSpinner;
    }

    public void setSearchPlantSpinner(Spinner spinner) {
        searchPlantSpinner = spinner;
    }

    public ArrayAdapter getSearchAdapter() {
        return searchAdapter;
    }

    /**
     * Stores only the two known search adapter types; any other adapter, or null, leaves the
     * previous adapter in place.
     */
    public void setSearchAdapter(ArrayAdapter adapter) {
        if (adapter instanceof RegistrationStepFragment.SearchAssetAdapter) {
            searchAdapter = (RegistrationStepFragment.SearchAssetAdapter) adapter;
        } else if (adapter instanceof TransferAssetFragment.SearchAssetAdapter) {
            searchAdapter = (TransferAssetFragment.SearchAssetAdapter) adapter;
        }
    }
}
