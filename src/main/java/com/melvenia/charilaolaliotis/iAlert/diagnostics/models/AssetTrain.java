/*
 * Holds one asset train: its editable properties, its place in the plant/area/zone hierarchy, and
 * the assets it contains. The setTemporary methods turn form fields into a fresh JSON payload and
 * report whether anything differs from the stored assetTrainData, so setAssetTrainData or
 * setDummyAssetTrainData supplies the baseline they compare against. addAsset keeps the asset list
 * sorted by assetTrainOrder, with a parallel id list kept in step. getAssetsShown builds a display
 * copy padded with placeholder driven, driver and intermediate entries and reorders it with
 * orderFixedAssetsProperly. The validity checks and the texts explaining why diagnostics cannot be
 * requested read both the stored fields and that padded list.
 */
package com.melvenia.charilaolaliotis.iAlert.diagnostics.models;

import android.content.Context;
import android.text.SpannableStringBuilder;

import com.github.dkharrat.nexusdialog.FormElementController;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.AssetTrainScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.SelectAssetScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.form.CustomValueController;
import com.melvenia.charilaolaliotis.iAlert.form.FieldController;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.iAlert.equipactivities.Hierarchy;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData;
import com.melvenia.userdetails.KeyStoreController;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class AssetTrain {

    /**
     * Known orientations, looked up by exact name. The id, name and lowercase description of each
     * entry are what gets serialized into the "orientationType" property.
     */
    private static List<OrientationType> orientationTypes = new ArrayList<>();
    static {
        orientationTypes.add(new OrientationType(1, OrientationType.VERTICAL, OrientationType.VERTICAL.toLowerCase()));
        orientationTypes.add(new OrientationType(2, OrientationType.HORIZONTAL, OrientationType.HORIZONTAL.toLowerCase()));
    }
    private static final Comparator<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assetComparator;

    static {
        assetComparator = new AssetComparator();
    }

    /**
     * Linear, case-sensitive match on the name field. Returns null for a null or unknown name, and
     * Gson then serializes that null as a JSON null.
     */
    private static OrientationType getOrientationTypeByOrientationName(String orientation) {
        if (orientation == null) return null;

        for (OrientationType orientationType : orientationTypes) {
            if (orientationType.name.equals(orientation)) return orientationType;
        }

        return null;
    }

    /**
     * Rebuilds the list in place as driven, driven connection, intermediates, driver connection,
     * driver. For example, input [driver, intermediate, driven] becomes [intermediate, driver]
     * after two steps and then [driven, intermediate, driver]. The result has the same size as the
     * input, so it is copied back with set() and the caller's list reference stays valid.
     */
    public static void orderFixedAssetsProperly(List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assets) {
        if (assets != null) {

            List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> ordered = new ArrayList<>();
            for (ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset : assets) {
                // Checks run in this order, so an asset reporting more than one role is placed by
                // its first matching role.
                if (asset.isDriven()) {
                    ordered.add(0, asset);
                } else if (asset.isDriver()) {
                    ordered.add(asset);
                } else if (asset.isDrivenConnection()) {
                    if (ordered.size() == 0) {
                        ordered.add(asset);
                        continue;
                    }
                    // A driven connection goes right after a leading driven asset, or to the front
                    // when there is none.
                    if (ordered.get(0).isDriven()) ordered.add(1, asset);
                    else ordered.add(0, asset);
                } else if (asset.isDriverConnection()) {
                    int size = ordered.size();
                    if (size == 0) {
                        ordered.add(asset);
                        continue;
                    }
                    // A driver connection goes just before a trailing driver asset, or to the end
                    // when there is none.
                    if (ordered.get(size - 1).isDriver()) ordered.add(size - 1, asset);
                    else ordered.add(asset);
                } else {
                    // Any other asset, such as an intermediate, goes after the driven asset and
                    // its connection. Each new one is inserted at the same slot, so [driven, I1,
                    // I2] comes out as [driven, I2, I1].
                    int size = ordered.size();
                    if (size == 0) {
                        ordered.add(asset);
                        continue;
                    }
                    if (ordered.get(0).isDriven()) {
                        if (size == 1) {
                            ordered.add(asset);
                        } else if (ordered.get(1).isDrivenConnection()) {
                            ordered.add(2, asset);
                        } else {
                            ordered.add(1, asset);
                        }
                    } else if (ordered.get(0).isDrivenConnection()) {
                        ordered.add(1, asset);
                    } else ordered.add(0, asset);
                }
            }

            // The ordered list holds exactly the input elements, so every index already exists in
            // assets.
            int i = 0;
            for (ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset : ordered) {
                assets.set(i, asset);
                i++;
            }
        }
    }

    public String assetTrainId;
    public String assetTrainName;
    public OrientationType orientationType;
    /**
     * Must be non-null for isValid to pass.
     */
    public Integer lineFrequency;

    /**
     * String copy of orientationType.name. It is refreshed only by setAssetTrainData and
     * setDummyAssetTrainData, and isValid and isMissingDiagnosticsDetails read it rather than
     * orientationType.
     */
    private String orientation;
    private String locationName;
    private String accountId;

    private ITTField nameField;

    /**
     * A null plant marks a train not yet saved in the hierarchy (see mustBeCreated). The temp trio
     * holds a pending location used only by getTemporaryHierarchyAssetTrainData.
     */
    public Integer plant;
    public Integer area;
    public Integer zone;
    public Integer tempPlant;
    public Integer tempArea;
    public Integer tempZone;

    /**
     * transient keeps the controller and the asset objects out of Gson and Java serialization,
     * while assetIDs is still written out.
     */
    private transient CustomValueController locationNameController;

    private transient List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assets;
    /**
     * Mirrors the ids of assets. containsAsset reads it, so it must be updated alongside every
     * change to assets.
     */
    private List<String> assetIDs;

    private JsonObject assetTrainData;
    private JsonObject temporaryAssetTrainData;

    /**
     * Writes the current orientation name into the caller's JSON object before storing that same
     * object as the baseline. The location name falls back to "" when no hierarchy is available,
     * and accountId is read from the nested "account" object only when one is present.
     */
    public void setAssetTrainData(JsonObject assetTrainData) {
        orientation = orientationType != null ? orientationType.name : null;
        assetTrainData.addProperty("orientation", orientation);
        Hierarchy hierarchy = Hierarchy.getHierarchy();
        locationName = hierarchy != null ? hierarchy.descriptionOfHierarchyLocation(plant, area, zone) : "";
        accountId = (assetTrainData.get("account") != null &&
                assetTrainData.get("account").isJsonObject()) ?
                assetTrainData.getAsJsonObject("account").get("accountId").getAsString() : null;
        this.assetTrainData = assetTrainData;
    }

    /**
     * Lighter variant that only syncs orientation. locationName and accountId keep their previous
     * values.
     */
    public void setDummyAssetTrainData(JsonObject dummyAssetTrainData) {
        orientation = orientationType != null ? orientationType.name : null;
        dummyAssetTrainData.addProperty("orientation", orientation);
        assetTrainData = dummyAssetTrainData;
    }

    public String getLocationName() {
        return locationName;
    }

    public String getAccountId() {
        return accountId;
    }

    public CustomValueController getLocationNameController() {
        return locationNameController;
    }

    public void setLocationNameController(CustomValueController locationNameController) {
        this.locationNameController = locationNameController;
    }

    /**
     * Pushes getLocationName() to the controller. It is a no-op until setLocationNameController
     * has been called.
     */
    public void updateLocationNameController() {
        if (locationNameController != null) locationNameController.setFieldTextAndRefresh(getLocationName());
    }

    public JsonObject getAssetTrainData() {
        return assetTrainData;
    }

    /**
     * True while plant is null, meaning the train has no hierarchy location yet and must be
     * created rather than updated.
     */
    public boolean mustBeCreated() {
        return plant == null;
    }

    /**
     * Builds a new temporaryAssetTrainData from the form and returns true if any non-label field
     * differs from the stored baseline, or if the train is new. Every element must be a
     * FieldController, because the cast fails otherwise.
     */
    public boolean setTemporaryAssetTrainDataAndCheckForChanges(ArrayList<FormElementController> formElements) {
        boolean changed = false;

        temporaryAssetTrainData = new JsonObject();
        for (FormElementController formElement : formElements) {
            FieldController fieldController = (FieldController) formElement;
            ITTField field = fieldController.getIttField();

            //ignore labels
            if (!field.isItLabelKindOfUIField()){
                String propertyPath = field.propertyName;
                JsonObject assetTrainData = this.assetTrainData;
                // With no baseline, the former value is null, so any field with a value counts as
                // changed.
                JsonElement formerAssetTrainProperty = assetTrainData == null ? null : assetTrainData.get(propertyPath);
                JsonElement newAssetTrainPropertyValue = AssetTrainScreenHelper.getAssetPropertyValueFromSelectedFieldOption(field);
                //Check if the property value has changed
                if(!AssetTrainScreenHelper.arePropertyValuesEqual(field,formerAssetTrainProperty,newAssetTrainPropertyValue)){
                    changed = true;
                }
                //if it has a valid new value
                if(newAssetTrainPropertyValue!=null) {
                    //translate the orientation name to its orientation type
                    if(propertyPath.equals("orientation")) {
                        // The form holds the orientation name, but the payload carries the
                        // serialized OrientationType object under "orientationType" instead of
                        // "orientation".
                        OrientationType ot = getOrientationTypeByOrientationName(newAssetTrainPropertyValue.getAsString());
                        Gson gson = new Gson();
                        JsonElement je = gson.toJsonTree(ot);
                        temporaryAssetTrainData.add("orientationType", je);
                    }
                    else {
                        temporaryAssetTrainData.add(propertyPath,newAssetTrainPropertyValue);
                    }
                }
                //The field has no value, so set the empty property
                else{
                    // Empty string, integer and double fields are sent as "" so they are cleared.
                    // Empty fields of other kinds are left out of the payload.
                    if(field.isItStringKindOfField()){
                        temporaryAssetTrainData.addProperty(propertyPath,"");
                    }
                    else if(field.isItIntegerKindOfField() || field.isItDoubleKindOfField()){
                        temporaryAssetTrainData.addProperty(propertyPath,"");
                    }
                }
            }
        }

        // Location and assetTrainId are sent only for an existing train. A new train gets neither
        // and is always reported as changed.
        if (!mustBeCreated()) {
            temporaryAssetTrainData.addProperty("plant", plant);
            temporaryAssetTrainData.addProperty("area", area);
            temporaryAssetTrainData.addProperty("zone", zone);
        }

        JsonObject object = new JsonObject();
        // The account id comes from the key store, with "" as the default, not from the baseline's
        // accountId.
        object.addProperty("accountId", KeyStoreController.getKeyStore().getString("accountID", ""));
        temporaryAssetTrainData.add("account", object);

        if (!mustBeCreated()) temporaryAssetTrainData.addProperty("assetTrainId", assetTrainId);
        else changed = true;

        return changed;
    }

    /**
     * Overwrites the location in the last built temporary payload with the asset's location and
     * returns that same object. It needs one of the setTemporary methods to have run first,
     * because temporaryAssetTrainData is null until then.
     */
    public JsonObject getTemporaryAssetTrainDataWithAssetHierarchy(ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset) {
        temporaryAssetTrainData.addProperty("plant", asset.plant);
        temporaryAssetTrainData.addProperty("area", asset.area);
        temporaryAssetTrainData.addProperty("zone", asset.zone);
        return temporaryAssetTrainData;
    }

    /**
     * Same as setTemporaryAssetTrainDataAndCheckForChanges, but always writes the given location.
     * A move of an existing train counts as a change even when no field differs.
     */
    public boolean setTemporaryAssetTrainDataWithHierarchyLocationAndCheckForChanges(ArrayList<FormElementController> formElements, int plant, int area, int zone) {
        boolean changed = false;

        temporaryAssetTrainData = new JsonObject();
        for (FormElementController formElement : formElements) {
            FieldController fieldController = (FieldController) formElement;
            ITTField field = fieldController.getIttField();

            //ignore labels
            if (!field.isItLabelKindOfUIField()){
                String propertyPath = field.propertyName;
                JsonObject assetTrainData = this.assetTrainData;
                JsonElement formerAssetTrainProperty = assetTrainData == null ? null : assetTrainData.get(propertyPath);
                JsonElement newAssetTrainPropertyValue = AssetTrainScreenHelper.getAssetPropertyValueFromSelectedFieldOption(field);
                //Check if the property value has changed
                if(!AssetTrainScreenHelper.arePropertyValuesEqual(field,formerAssetTrainProperty,newAssetTrainPropertyValue)){
                    changed = true;
                }
                //if it has a valid new value
                if(newAssetTrainPropertyValue!=null) {
                    //translate the orientation name to its orientation type
                    if(propertyPath.equals("orientation")) {
                        OrientationType ot = getOrientationTypeByOrientationName(newAssetTrainPropertyValue.getAsString());
                        Gson gson = new Gson();
                        JsonElement je = gson.toJsonTree(ot);
                        temporaryAssetTrainData.add("orientationType", je);
                    }
                    else {
                        temporaryAssetTrainData.add(propertyPath,newAssetTrainPropertyValue);
                    }
                }
                //The field has no value, so set the empty property
                else{
                    if(field.isItStringKindOfField()){
                        temporaryAssetTrainData.addProperty(propertyPath,"");
                    }
                    else if(field.isItIntegerKindOfField() || field.isItDoubleKindOfField()){
                        temporaryAssetTrainData.addProperty(propertyPath,"");
                    }
                }
            }
        }

        temporaryAssetTrainData.addProperty("plant", plant);
        temporaryAssetTrainData.addProperty("area", area);
        temporaryAssetTrainData.addProperty("zone", zone);

        // plant, area and zone are Integers compared against ints, so they are unboxed and
        // compared by value. Plant is non-null here because of mustBeCreated.
        if (!mustBeCreated() && (this.plant != plant || this.area != area || this.zone != zone))
            changed = true;

        JsonObject object = new JsonObject();
        object.addProperty("accountId", KeyStoreController.getKeyStore().getString("accountID", ""));
        temporaryAssetTrainData.add("account", object);

        if (!mustBeCreated()) temporaryAssetTrainData.addProperty("assetTrainId", assetTrainId);
        else changed = true;

        return changed;
    }

    public JsonObject getTemporaryAssetTrainData() {
        return temporaryAssetTrainData;
    }

    /**
     * Builds an update payload from the stored baseline rather than the form. It keeps only
     * properties listed as asset train fields, translates orientation as the form path does, and
     * applies the pending tempPlant, tempArea and tempZone location. The baseline must contain
     * assetTrainId.
     */
    public JsonObject getTemporaryHierarchyAssetTrainData() {
        JsonObject result = new JsonObject();

        Set<Map.Entry<String, JsonElement>> properties = assetTrainData.entrySet();
        List<String> assetTrainSupportedFieldProperties=  AssetTrainScreenHelper.getInstance().getAssetTrainFieldsPropertyNames();
        for(Map.Entry<String, JsonElement> property :properties){
            String propertyName = property.getKey();
            JsonElement propertyValue = property.getValue();
            if(propertyName!=null && assetTrainSupportedFieldProperties.contains(propertyName)) {
                //translate the orientation name to its orientation type
                if(propertyName.equals("orientation")) {
                    OrientationType ot = getOrientationTypeByOrientationName(propertyValue.getAsString());
                    Gson gson = new Gson();
                    JsonElement je = gson.toJsonTree(ot);
                    result.add("orientationType", je);
                }
                else result.add(propertyName,propertyValue);
            }
        }

        JsonObject object = new JsonObject();
        object.addProperty("accountId", KeyStoreController.getKeyStore().getString("accountID", ""));
        result.add("account", object);

        result.addProperty("assetTrainId", assetTrainData.get("assetTrainId").getAsString());
        result.addProperty("plant", tempPlant);
        result.addProperty("area", tempArea);
        result.addProperty("zone", tempZone);
        return result;
    }

    /**
     * Adopts the location from a JSON object that must contain plant, area and zone. After this
     * call, mustBeCreated returns false.
     */
    public void setHierarchyAssetTrainData(JsonObject assetTrainData) {
        plant = assetTrainData.get("plant").getAsInt();
        area = assetTrainData.get("area").getAsInt();
        zone = assetTrainData.get("zone").getAsInt();
    }

    public void setNameField(ITTField nameField) {
        this.nameField = nameField;
    }

    /**
     * The name field's selected option, when a field is set, takes precedence over assetTrainName.
     * No selection, or a null value, gives "".
     */
    public String getName() {
        String result = nameField == null ? assetTrainName : nameField.getSelectedOption() == null ? "" : nameField.getSelectedOption().value;
        if (result == null) result = "";
        return result;
    }

    /**
     * Joins the reasons from the asset train, the peripheral and the availability state, in that
     * order. Returns null when none apply, so callers can test for null instead of for emptiness.
     * The peripheral must be non-null.
     */
    public CharSequence reasonsNotToRequestDiagnosticsIncludingPeripheral(Context context,ITTPeripheral peripheral,DiagnosticsAvailability diagnosticsAvailability) {
        String assetTrainProductReasons = reasonsNotToRequestDiagnostics(context);
        String peripheralReasons = peripheral.reasonsNotToRequestDiagnostics(context);
        CharSequence availabilityReasons = null;
        if(diagnosticsAvailability!=null && diagnosticsAvailability.isDisabledForAnyReason()){
            availabilityReasons = diagnosticsAvailability.whatToDisplay(context);
        }

        List<CharSequence> list = new ArrayList<>();

        SpannableStringBuilder spannableStringBuilder = null;
        if(!assetTrainProductReasons.isEmpty()){
            // Each string reason is followed by " \n" so the next block starts on its own line.
            // The availability text is appended as returned, which keeps any spans it carries.
            list.add(String.format(Locale.getDefault(), "%s \n",assetTrainProductReasons));
        }
        if(!peripheralReasons.isEmpty()){
            list.add(String.format(Locale.getDefault(), "%s \n",peripheralReasons));
        }
        if(availabilityReasons!=null && availabilityReasons.length()>0){
            list.add(availabilityReasons);
        }

        if(!list.isEmpty()){
            spannableStringBuilder = new SpannableStringBuilder();
            for(CharSequence reason : list){
                spannableStringBuilder.append(reason);
            }
        }
        return spannableStringBuilder;
    }

    /**
     * Returns "" when everything is valid. Otherwise it returns a header line, then a line for the
     * train itself if it is invalid, then one bullet line per invalid asset, including any
     * placeholders that getAssetsShown adds.
     */
    private String reasonsNotToRequestDiagnostics(Context context) {
        StringBuilder stringBuilder = new StringBuilder();

        if (!isValid(true)) {
            stringBuilder.append(String.format(Locale.getDefault(), "%s %s \n",
                    context.getString(R.string.diagnostics_screen_not_to_request_diagnostics_dialog_asset_train_message),
                    context.getString(R.string.diagnostics_screen_not_to_request_diagnostics_dialog_message_literal, assetTrainName)));
        }

        List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assets = getAssetsShown();
        for (ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset : assets) {
            if (!asset.isValid()) {
                stringBuilder.append(String.format(Locale.getDefault(), "• %s %s\n",
                        asset.getComponentTypeName(),
                        context.getString(R.string.diagnostics_screen_not_to_request_diagnostics_dialog_message_literal, asset.getOriginalName())));
            }
        }

        if (stringBuilder.length() > 0) {
            // The header is prepended only after the body is known to be non-empty, so a valid
            // train yields an empty string.
            stringBuilder.insert(0, String.format(Locale.getDefault(), "%s \n",context.getString(R.string.diagnostics_screen_not_to_request_diagnostics_dialog_message)));
        }

        return stringBuilder.toString();
    }

    /**
     * Requires a non-blank name, a non-blank orientation, a line frequency and at least one asset.
     * With true, the padded list always holds a driven entry or its placeholder, so the emptiness
     * check can only fail when false is passed.
     */
    public boolean isValid(boolean includeHeaderAssetsIfNotAdded) {
        List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assets = includeHeaderAssetsIfNotAdded ? getAssetsShown() : getAssets();
        return assetTrainName != null && !assetTrainName.trim().isEmpty() && orientation != null && !orientation.trim().isEmpty() && lineFrequency != null && !assets.isEmpty();
    }

    /**
     * Unlike isValid, this does not trim, so an orientation of only spaces does not count as
     * missing.
     */
    public boolean isMissingDiagnosticsDetails(){
        return !(orientation!=null && !orientation.isEmpty());
    }

    /**
     * The finders and has-checks below scan the stored list for the first asset with the given
     * role. They return null or false when the list was never created.
     */
    public ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset getDriven() {
        if (assets != null) {
            for (ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset : assets) {
                if (asset.isDriven()) return asset;
            }
            return null;
        }
        return null;
    }

    public boolean hasDriven() {
        if (assets != null) {
            for (ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset : assets) {
                if (asset.isDriven()) return true;
            }
            return false;
        }
        return false;
    }

    public ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset getDriver() {
        if (assets != null) {
            for (ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset : assets) {
                if (asset.isDriver()) return asset;
            }
            return null;
        }
        return null;
    }

    public boolean hasDriver() {
        if (assets != null) {
            for (ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset : assets) {
                if (asset.isDriver()) return true;
            }
            return false;
        }
        return false;
    }

    public boolean hasIntermediate() {
        if (assets != null) {
            for (ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset : assets) {
                if (asset.isIntermediate()) return true;
            }
            return false;
        }
        return false;
    }

    public boolean hasIntermediateGearbox() {
        if (assets != null) {
            for (ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset : assets) {
                if (asset.isIntermediateGearbox()) return true;
            }
            return false;
        }
        return false;
    }

    public boolean hasDrivenConnection() {
        if (assets != null) {
            for (ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset : assets) {
                if (asset.isDrivenConnection()) return true;
            }
            return false;
        }
        return false;
    }

    public ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset getDrivenConnection() {
        if (assets != null) {
            for (ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset : assets) {
                if (asset.isDrivenConnection()) return asset;
            }
            return null;
        }
        return null;
    }

    public boolean hasDriverConnection() {
        if (assets != null) {
            for (ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset : assets) {
                if (asset.isDriverConnection()) return true;
            }
            return false;
        }
        return false;
    }

    public ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset getDriverConnection() {
        if (assets != null) {
            for (ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset : assets) {
                if (asset.isDriverConnection()) return asset;
            }
            return null;
        }
        return null;
    }

    /**
     * Returns a new list: the caller may change it without touching the stored assets. The
     * has-checks read the stored list, so placeholders added here never hide a missing role. The
     * insertion indices are provisional, because orderFixedAssetsProperly sets the final order.
     */
    public List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> getAssetsShown() {
        List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> actualAssets = getAssets();

        List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assets = new ArrayList<>(actualAssets);

        // Placeholder entries are created with this train as their owner but are not added to the
        // stored list or to assetIDs.
        if (!hasDriven()) assets.add(0,
                SelectAssetScreenHelper.getInstance().getNewAsset(this, "ITT_OPTION_DRIVEN", false, false));
        if (!hasDriver()) assets.add(SelectAssetScreenHelper.getInstance().getNewAsset(this, "ITT_OPTION_DRIVER", false, false));

        // A missing intermediate gets one placeholder. When an intermediate gearbox exists, any
        // missing driven or driver connection is filled in beside it instead.
        if (!hasIntermediate()) assets.add(1,
                SelectAssetScreenHelper.getInstance().getNewAsset(this, "ITT_OPTION_INTERMEDIATE", false, false));
        else if (hasIntermediateGearbox()) {
            if (!hasDrivenConnection()) {
                ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset =
                        SelectAssetScreenHelper.getInstance().getNewAsset(this, "ITT_OPTION_INTERMEDIATE", true, false);
                asset.setDrivenConnection(true);
                assets.add(1, asset);
            }
            if (!hasDriverConnection()) {
                ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset =
                        SelectAssetScreenHelper.getInstance().getNewAsset(this, "ITT_OPTION_INTERMEDIATE", false, true);
                asset.setDriverConnection(true);
                assets.add(3, asset);
            }
        }

        orderFixedAssetsProperly(assets);
        return assets;
    }

    /**
     * Lazily creates the list and returns the live instance, so changes through it bypass
     * assetIDs.
     */
    public List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> getAssets() {
        if (assets == null) assets = new ArrayList<>();
        return assets;
    }

    public void clearAssets() {
        if (assets != null) assets.clear();
        if (assetIDs != null) assetIDs.clear();
    }

    /**
     * Keeps the given list itself, stamps each asset with this train's id and rebuilds assetIDs.
     * Passing null clears assets but leaves assetIDs as it was.
     */
    public void setAssets(List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assets) {
        this.assets = assets;
        if (this.assets != null) {
            assetIDs = new ArrayList<>();
            for (ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset : assets) {
                asset.assetTrainId = assetTrainId;
                assetIDs.add(asset.id);
            }
        }
    }

    /**
     * Null and as-built assets are ignored. A new asset is inserted before the first one with an
     * equal or higher assetTrainOrder, so orders [1, 3] plus 2 give [1, 2, 3] and 5 is appended.
     * An asset whose id is already present replaces the matching entry in place, without
     * re-sorting.
     */
    public void addAsset(ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset) {
        if (assets == null) assets = new ArrayList<>();
        if (assetIDs == null) assetIDs = new ArrayList<>();

        if (asset != null && !asset.asBuilt) {
            int size = assets.size();
            if (size == 0) {
                assets.add(asset);
                assetIDs.add(asset.id);
            } else if (!containsAsset(asset)) {
                for (int i = 0; i < size; i++) {
                    ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset assetAt = assets.get(i);
                    if (asset.assetTrainOrder <= (assetAt.assetTrainOrder)) {
                        assets.add(i, asset);
                        assetIDs.add(asset.id);
                        break;
                    } else if (i == size - 1) {
                        assets.add(asset);
                        assetIDs.add(asset.id);
                    }
                }
            } else {
                int index = ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset.findAssetPositionInList(asset, assets);
                if (index != -1) assets.set(index, asset);
            }
            // Re-derives the connection flags after every accepted add, because a new gearbox or
            // intermediate can change which side each intermediate is on.
            checkIntermediates();
        }
    }

    public boolean containsAsset(ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset) {
        return assetIDs != null && assetIDs.contains(asset.id);
    }

    /**
     * Uses the first intermediate gearbox as the pivot. Each other intermediate at or before its
     * order becomes a driven connection, and each one after becomes a driver connection, so with a
     * gearbox at order 3, an intermediate at 2 is driven-side and one at 4 is driver-side. The
     * flags are only ever set here, never cleared.
     */
    private void checkIntermediates() {
        if (assets != null) {
            ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset intermediateGearbox = null;
            for (ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset : assets) {
                if (asset.isIntermediateGearbox()) {
                    intermediateGearbox = asset;
                    break;
                }
            }

            if (intermediateGearbox != null) {
                for (ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset : assets) {
                    if (asset.isIntermediateNotGearbox()) {
                        if (asset.assetTrainOrder <= (intermediateGearbox.assetTrainOrder)) asset.setDrivenConnection(true);
                        else asset.setDriverConnection(true);
                    }
                }
            }
        }
    }

    /**
     * Removes the matching asset by position and its id by value, keeping the two lists in step.
     * An asset not in the list leaves both lists unchanged.
     */
    public void removeAsset(ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset) {
        if (assets == null) assets = new ArrayList<>();
        if (assetIDs == null) assetIDs = new ArrayList<>();

        if (asset != null && assets.size() != 0) {
            int index = ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset.findAssetPositionInList(asset, assets);
            if (index != -1) assets.remove(index);

            assetIDs.remove(asset.id);
        }
    }

    /**
     * Gson serializes only the instance fields id, name and description. The static VERTICAL and
     * HORIZONTAL names are left out.
     */
    public static class OrientationType {

        int id;
        String name;
        String description;

        public static String VERTICAL = "VERTICAL";
        public static String HORIZONTAL = "HORIZONTAL";

        OrientationType(int id, String name, String description) {
            this.id = id;
            this.name = name;
            this.description = description;
        }
    }
}
