package com.melvenia.iAlert.uploadManager.getiAlertData;

import com.github.dkharrat.nexusdialog.FormElementController;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.AssetTrainScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.models.AssetTrain;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.models.ITTField;
import com.melvenia.charilaolaliotis.iAlert.form.FieldController;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.iAlert.equipactivities.Hierarchy;
import com.melvenia.iAlert.equipactivities.SensorOpenSpace;
import com.melvenia.userdetails.KeyStoreController;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ITTiAlertGetiAlertData {


    public static class GetAccountAssetTrainsResponse extends APIResponse{
        public JsonObject data;

        public GetAccountAssetTrainsResponse(String status, String reason, String message, JsonObject data) {
            super(status, reason, message);
            this.data = data;
        }
    }

    public static class APIResponse {
        public String status;
        public String reason;
        public String message;

        public APIResponse(String status, String reason, String message) {
            this.status = status;
            this.reason = reason;
            this.message = message;
        }

        /**
         * Leaves status, reason and message null.
         */
        public APIResponse() {
        }

    }


    public static class GetAccountAssetsResponse extends APIResponse{
        public JsonArray data;

        public GetAccountAssetsResponse(String status, String reason, String message, JsonArray data) {
            super(status, reason, message);
            this.data = data;
        }


        /**
         * Asset record as loaded from the server, plus UI state (form fields, temporary edits)
         * that clone() does not carry over.
         */
        public static class Asset {
            private boolean isDrivenConnection;
            private boolean isDriverConnection;

            public String id;
            public String accountID;
            public String componentType; //driven, driver, intermediate
            public String equipmentCategory; //open space, close coupled
            public boolean asBuilt;
            public Asset asBuiltAsset;
            public Integer plant;
            public Integer area;
            public Integer zone;
            public String name;
            public String number;
            public Integer equipmentType;
            public String equipmentTypeOther;
            public boolean isVariableSpeed;
            public String manufacturer;
            public String manufacturerOther;
            public String manufacturerNumber;
            public String model;
            public String speed;
            public String horsepower;
            public Integer driverType;
            public AssetTrain assetTrain;
            private JsonObject assetData;
            private List<ITTField> selectedAssetFields;
            private List<ITTField> assetFieldsToShow;

            //temporaryAssetData from user input
            private JsonObject temporaryAssetData;

            public String assetTrainId;
            public String assetTrainName;
            public Integer assetTrainOrder;//order in the asset train

            public String equipmentSubcategoryField;//equipment subcategory

            public static final String option_driven = "ITT_OPTION_DRIVEN";
            public static final String option_driver = "ITT_OPTION_DRIVER";
            public static final String option_intermediate = "ITT_OPTION_INTERMEDIATE";

            private ITTField nameField;
            private ITTField componentTypeField;
            private ITTField motorHPField;



            public Asset() {
            }

            /**
             * The int parameters are boxed into the Integer fields, so an asset built here always
             * has a location and mustBeCreated() is false. componentType and the train fields stay
             * null.
             */
            public Asset(String id, String accountID, boolean asBuilt,
                         int plant, int area, int zone, String name, String number, int equipmentType,
                         String equipmentTypeOther, boolean isVariableSpeed, String manufacturer, String manufacturerOther,
                         String manufacturerNumber, String model, String speed, String horsepower, Integer driverType) {
                this.id = id;
                this.accountID = accountID;
                this.asBuilt = asBuilt;
                this.plant = plant;
                this.area = area;
                this.zone = zone;
                this.name = name;
                this.number = number;
                this.equipmentType = equipmentType;
                this.equipmentTypeOther = equipmentTypeOther;
                this.isVariableSpeed = isVariableSpeed;
                this.manufacturer = manufacturer;
                this.manufacturerOther = manufacturerOther;
                this.manufacturerNumber = manufacturerNumber;
                this.model = model;
                this.speed = speed;
                this.horsepower = horsepower;
                this.driverType = driverType;
            }



            //returns the position of the first asset with the same id, or -1
            public static int findAssetPositionInList(Asset asset, List<Asset> assetList) {
                // Matches by id only, and asset.id must be non-null or this throws.
                int listSize = assetList.size();
                for (int i = 0; i < listSize; i++) {
                    Asset currentAsset = assetList.get(i);
                    if (asset.id.equals(currentAsset.id)) {
                        return i;
                    }
                }

                return -1;
            }


            //gets driven from list
            public static Asset getDrivenInList(List<Asset> assets) {

                // A null list gives null. With several driven assets, only the first is returned.
                if (assets != null) {
                    for (Asset asset : assets) {
                        if (asset.isDriven()) {
                            return asset;
                        }
                    }
                }
                return null;
            }

            public static Asset getDriverInList(List<Asset> assets) {
                if (assets != null) {
                    for (Asset asset : assets) {
                        if (asset.isDriver()) {
                            return asset;
                        }
                    }
                }
                return null;
            }

            public static Asset getGearboxInList(List<Asset> assets) {
                if (assets != null) {
                    for (Asset asset : assets) {
                        if (asset.isGearbox()) {
                            return asset;
                        }
                    }
                }
                return null;
            }


            /**
             * Never returns null; a null list gives an empty list.
             */
            public static List<Asset> getClosedCoupledInList(List<Asset> assets) {
                List<Asset> closedCoupledAssets = new ArrayList<>();
                if (assets != null) {
                    for (Asset asset : assets) {
                        if (asset.isClosedCoupled()) {
                            closedCoupledAssets.add(asset);
                        }
                    }
                }
                return closedCoupledAssets;
            }


            public static Asset getDrivenConnectionInList(List<Asset> assets) {
                if (assets != null) {
                    for (Asset asset : assets) {
                        if (asset.isDrivenConnection()) {
                            return asset;
                        }
                    }
                }
                return null;
            }


            public static Asset getDriverConnectionInList(List<Asset> assets) {
                if (assets != null) {
                    for (Asset asset : assets) {
                        if (asset.isDriverConnection()) {
                            return asset;
                        }
                    }
                }
                return null;
            }


            /**
             * Unlike the other finders, a null list throws here, and so does a null componentType
             * on assetItem. Returns the first asset with an equal type.
             */
            public static Asset findAssetInListByComponentType(Asset assetItem, List<Asset> assets) {
                for (int i = 0; i < assets.size(); i++) {
                    Asset assetCur = assets.get(i);

                    if (assetItem.componentType.equals(assetCur.componentType)) {
                        return assetCur;
                    }
                }

                return null;
            }

            @Override
            public Asset clone() {
                // Only asBuiltAsset is cloned deeply. assetTrain and assetData are the same
                // objects in both copies, so setHierarchyAssetData on one changes the other's
                // JSON. Form fields, field lists and temporaryAssetData are not copied and start
                // as null.
                Asset clonedAsset = new Asset();

                clonedAsset.id = this.id;
                clonedAsset.accountID = this.accountID;
                clonedAsset.asBuilt = this.asBuilt;
                clonedAsset.asBuiltAsset = this.asBuiltAsset != null ? this.asBuiltAsset.clone() : null;

                clonedAsset.plant = this.plant;
                clonedAsset.area = this.area;
                clonedAsset.zone = this.zone;

                clonedAsset.name = this.name;
                clonedAsset.number = this.number;

                clonedAsset.isVariableSpeed = this.isVariableSpeed;
                clonedAsset.equipmentType = this.equipmentType;
                clonedAsset.equipmentTypeOther = this.equipmentTypeOther;
                clonedAsset.manufacturer = this.manufacturer;
                clonedAsset.manufacturerOther = this.manufacturerOther;
                clonedAsset.manufacturerNumber = this.manufacturerNumber;
                clonedAsset.model = this.model;
                clonedAsset.speed = this.speed;
                clonedAsset.horsepower = this.horsepower;
                clonedAsset.driverType = this.driverType;

                clonedAsset.componentType = this.componentType;
                clonedAsset.equipmentCategory = this.equipmentCategory;
                clonedAsset.equipmentSubcategoryField = this.equipmentSubcategoryField;

                clonedAsset.assetTrainId = this.assetTrainId;
                clonedAsset.assetTrainName = this.assetTrainName;
                clonedAsset.assetTrainOrder = this.assetTrainOrder;
                clonedAsset.assetTrain = this.assetTrain;
                clonedAsset.assetData = this.assetData;
                clonedAsset.isDrivenConnection = this.isDrivenConnection;
                clonedAsset.isDriverConnection = this.isDriverConnection;

                return clonedAsset;
            }


            public String getLocationName() {
                Hierarchy hierarchy = Hierarchy.getHierarchy();
                return hierarchy != null ? hierarchy.descriptionOfHierarchyLocation(plant, area, zone) : "";
            }

            public boolean isDriven() {
                return this.componentType != null && this.componentType.equals(option_driven);
            }

            public boolean isDriver() {
                return this.componentType != null && this.componentType.equals(option_driver);
            }

            public boolean isIntermediate() {
                return this.componentType != null && this.componentType.equals(option_intermediate);
            }

            public boolean isGouldsPump() {
                // The option value is parsed on every call and must be numeric. The manufacturer
                // is matched case-insensitively as a substring, so longer names that contain it
                // also match.
                return equipmentType != null && equipmentType.equals(Integer.parseInt(AssetTrainScreenHelper.getOption_pump().value)) &&
                        manufacturer != null && manufacturer.toUpperCase().contains("GOULDS PUMPS");
            }

            public boolean isGearbox() {
                return equipmentType != null && equipmentType.equals(Integer.parseInt(AssetTrainScreenHelper.getOption_gearbox().value));
            }

            public boolean isIntermediateGearbox() {
                return isIntermediate() && isGearbox();
            }


            public boolean isIntermediateNotGearbox() {
                return isIntermediate() && !isGearbox();
            }


            public boolean isClosedCoupled() {
                // Compares against the option's id, whereas the gearbox and pump checks compare
                // against the parsed option value.
                return this.equipmentCategory != null && this.equipmentCategory.equals(AssetTrainScreenHelper.getOption_closed_coupled().id);
            }


            public boolean mustBeCreated() {
                // The location is the marker for "not yet saved on the server".
                return plant == null; //if asset has no location, then it was not created
            }

            public JsonObject getAssetData() {
                return assetData;
            }

            public void setAssetData(JsonObject assetData) {
                this.assetData = assetData;
            }



            public List<ITTField> getSelectedAssetFields() {
                return selectedAssetFields;
            }

            public void setSelectedAssetFields(List<ITTField> selectedAssetFields) {
                this.selectedAssetFields = selectedAssetFields;
            }


            public void setAssetFieldsToShow(List<ITTField> assetFieldsToShow) {
                this.assetFieldsToShow = assetFieldsToShow;
            }


            public boolean isDrivenConnection() {
                return isDrivenConnection;
            }

            public void setDrivenConnection(boolean drivenConnection) {
                isDrivenConnection = drivenConnection;
            }

            public boolean isDriverConnection() {
                return isDriverConnection;
            }

            public void setDriverConnection(boolean driverConnection) {
                isDriverConnection = driverConnection;
            }


            //Builds asset temporary data given the user input. Also returns true if changes were made
            public boolean setTemporaryAssetDataAndCheckForChanges(ArrayList<FormElementController> assetFormItems, AssetTrain assetTrain, Integer ittOrderInTrain) {
                // Built fresh on every call, so edits from an earlier call are discarded, not
                // merged.
                boolean checkForChanges = false;
                temporaryAssetData = new JsonObject();

                for (FormElementController formElementController : assetFormItems) {

                    // Every form item must be a FieldController; any other controller throws
                    // ClassCastException here.
                    ITTField ittField = ((FieldController) (formElementController)).getIttField();

                    // Label-like fields hold no value and are neither compared nor sent.
                    if(!ittField.isItLabelKindOfUIField())
                    {
                        String propertyName = ittField.propertyName;
                        JsonObject assetDataTemp = this.assetData;
                        // assetData is null for an asset not yet loaded, so every non-null
                        // selection then counts as a change.
                        JsonElement assetDataValue = assetDataTemp == null ? null : assetDataTemp.get(propertyName); //current value, could be null
                        JsonElement selectedValue = AssetTrainScreenHelper.getAssetPropertyValueFromSelectedFieldOption(ittField);


                        //when updating, also check if values where actually modified
                        if (!AssetTrainScreenHelper.arePropertyValuesEqual(ittField, assetDataValue, selectedValue)) {
                            checkForChanges = true;
                        }

                        // With no selection, string and number fields are sent as "" so the stored
                        // value is cleared; fields of any other kind are left out of the payload
                        // entirely.
                        if(selectedValue != null)
                        {
                            temporaryAssetData.add(propertyName, selectedValue);
                        }
                        else if (ittField.isItStringKindOfField())
                        {
                            temporaryAssetData.addProperty(propertyName, "");
                        }
                        else if (ittField.isItIntegerKindOfField() || ittField.isItDoubleKindOfField())
                        {
                            temporaryAssetData.addProperty(propertyName, "");
                        }

                    }
                }


                // An asset with no plant is treated as new: it gets the account ID and no
                // location. An existing asset instead takes plant, area and zone from the train,
                // not from its own fields.
                if(mustBeCreated()) {
                    checkForChanges = true; //when creating asset, always report a change
                    // Falls back to "" when no account ID is stored.
                    String accountID = KeyStoreController.getKeyStore().getString("accountID", "");
                    temporaryAssetData.addProperty("accountID", accountID);
                }
                else
                {
                    temporaryAssetData.addProperty("plant", assetTrain.plant);
                    temporaryAssetData.addProperty("area", assetTrain.area);
                    temporaryAssetData.addProperty("zone", assetTrain.zone);
                }

                temporaryAssetData.addProperty("assetTrainId", assetTrain.assetTrainId);
                // Gson writes a null order as JSON null.
                temporaryAssetData.addProperty("assetTrainOrder", ittOrderInTrain);

                // Moving the asset to another train or position is a change even when no form
                // value differs. A null stored train ID or order always counts as changed.
                if(assetTrainId == null || !assetTrainId.equals(assetTrain.assetTrainId) || assetTrainOrder == null || !assetTrainOrder.equals(ittOrderInTrain)) {
                    checkForChanges = true;
                }

                return checkForChanges;
            }



            public JsonObject getTemporaryAssetData() {
                return temporaryAssetData;
            }

            public void setTemporaryAssetData(JsonObject temporaryAssetData) {
                this.temporaryAssetData = temporaryAssetData;
            }

            /**
             * Turns a create payload into an update payload once the asset exists.
             * temporaryAssetData must already be built, or this throws.
             */
            public void setTemporaryAssetDataForUpdate(AssetTrain assetTrain) {

                //if asset was already created, always include location and remove accountID
                if (temporaryAssetData.has("accountID")) {
                    temporaryAssetData.remove("accountID");
                }
                // Location already in the payload is kept; only missing keys are filled from the
                // train.
                if (!temporaryAssetData.has("plant")) {
                    temporaryAssetData.addProperty("plant", assetTrain.plant);
                }
                if (!temporaryAssetData.has("area")) {
                    temporaryAssetData.addProperty("area", assetTrain.area);
                }
                if (!temporaryAssetData.has("zone")) {
                    temporaryAssetData.addProperty("zone", assetTrain.zone);
                }
            }


            /**
             * Payload for moving the asset to another train. Only keys listed among the initial
             * fields are copied from assetData, which must be non-null. Train ID and location come
             * from the target train, but the order is this asset's own assetTrainOrder.
             */
            public JsonObject getTemporaryHierarchyAssetData(AssetTrain selectedHierarchyAT){
                JsonObject hierarchyData= new JsonObject();
                Set<Map.Entry<String, JsonElement>> setJson=assetData.entrySet();
                AssetTrainScreenHelper.getInstance();
                List<String> initialFieldsPropertyNames = AssetTrainScreenHelper.getInitialFieldsPropertyNames();
                for(Map.Entry<String, JsonElement> entry:setJson){
                    String key=entry.getKey();
                    JsonElement value=entry.getValue();
                    if(key != null){
                        if(initialFieldsPropertyNames.contains(key)){
                            if(value!=null){
                                hierarchyData.add(key,value);
                            }else{
                                hierarchyData.addProperty(key,"");
                            }
                        }
                    }
                }
                hierarchyData.addProperty("assetTrainId", selectedHierarchyAT.assetTrainId);
                hierarchyData.addProperty("assetTrainOrder", assetTrainOrder);
                hierarchyData.addProperty("plant", selectedHierarchyAT.plant);
                hierarchyData.addProperty("area", selectedHierarchyAT.area);
                hierarchyData.addProperty("zone", selectedHierarchyAT.zone);

                return hierarchyData;
            }


            //copies the location of the given asset train into this asset
            public void setHierarchyAssetData(AssetTrain assetTrain) {
                assetData.addProperty("plant", assetTrain.plant);
                assetData.addProperty("area", assetTrain.area);
                assetData.addProperty("zone", assetTrain.zone);

                plant = assetTrain.plant;
                area = assetTrain.area;
                zone = assetTrain.zone;
            }

            //returns 1 if selected is driven, 2, driver, 3 otherwise
            public int getComponentTypeMode() {
                // Intermediate assets and assets with no component type both give 3.
                return isDriven() ? 1 : isDriver() ? 2 : 3;
            }

            public void setComponentTypeField(ITTField componentTypeField) {
                this.componentTypeField = componentTypeField;
            }

            public String getAssetTabName() {
                // A selection in the form field overrides the stored componentType, so the tab
                // title follows unsaved edits.
                String componentType = componentTypeField != null && componentTypeField.getSelectedOption() != null ? componentTypeField.getSelectedOption().id : this.componentType;

                return AssetTrainScreenHelper.getComponentTypeOptionTitle(this, componentType, true);
            }

            public String getComponentTypeName() {
                String componentType = componentTypeField != null && componentTypeField.getSelectedOption() != null ? componentTypeField.getSelectedOption().id : this.componentType;

                return AssetTrainScreenHelper.getComponentTypeOptionTitle(componentType);
            }


            public ITTField getNameField() {
                return nameField;
            }

            public void setNameField(ITTField nameField) {
                this.nameField = nameField;
            }


            public String getName() {
                // Once nameField is set, the stored name is ignored, and an empty selection gives
                // "". The result is never null.
                String name  = (nameField == null) ? this.name : ((nameField.getSelectedOption() == null) ? "" : nameField.getSelectedOption().value);

                return name == null ? "" : name;
            }

            /**
             * Always the stored name, whatever is selected in the form.
             */
            public String getOriginalName() {
                String name  = this.name;
                return name == null ? "" : name;
            }


            public void setMotorHPField(ITTField motorHPField) {
                this.motorHPField = motorHPField;
            }

            public ITTPeripheral getiALERTSensorOnDriveEnd() {
                // Sensor lookup for the drive end; it covers the default position plus the
                // equipment and motor drive-end positions.
                return ScanScreenHelper.getPeripheralOnPositionsOfAsset(id,
                        Arrays.asList(new SensorOpenSpace.SensorPosition(), new SensorOpenSpace.SensorPosition().getEquipmentDriveEndPosition(), new SensorOpenSpace.SensorPosition().getMotorDriveEndPosition()));
            }

            public ITTPeripheral getiALERTSensorOnNonDriveEnd() {

                return ScanScreenHelper.getPeripheralOnPositionsOfAsset(id,
                        Arrays.asList(new SensorOpenSpace.SensorPosition().getEquipmentNonDriveEndPosition(), new SensorOpenSpace.SensorPosition().getMotorNonDriveEndPosition()));
            }

            /**
             * The exact inverse of isMissingRequiredFields(). Both check the stored assetData, not
             * temporaryAssetData.
             */
            public boolean isValid() {
                AssetTrainScreenHelper.getInstance();

                List<ITTField> assetFields = AssetTrainScreenHelper.getSelectedFieldsTree(AssetTrainScreenHelper.getInitialFieldsTree(), this, this.getAssetData());

                for (ITTField field : assetFields) {
                    //check for missing required field
                    if(field.required && !field.valueForFieldExists() ) {
                        return false;
                    }

                }
                return true;
            }


            public boolean isMissingRequiredFields() {
                //Go over all settings fields and check if all data has been input

                AssetTrainScreenHelper.getInstance();

                List<ITTField> assetFields = AssetTrainScreenHelper.getSelectedFieldsTree(AssetTrainScreenHelper.getInitialFieldsTree(), this, this.getAssetData());

                for (ITTField field : assetFields) {
                    //check for missing required field
                    if(field.required && !field.valueForFieldExists() ) {
                        return true;
                    }

                }
                return false;
            }

            public boolean isMissingDiagnosticsFields() {
                //Go over all settings fields and check if all data has been input

                AssetTrainScreenHelper.getInstance();

                List<ITTField> assetFields = AssetTrainScreenHelper.getSelectedFieldsTree(AssetTrainScreenHelper.getInitialFieldsTree(), this, this.getAssetData());

                for (ITTField field : assetFields) {
                    //check for missing diagnostics field
                    if(!field.required && field.diagnostics && !field.valueForFieldExists() ) {
                        return true;
                    }

                }
                return false;
            }


            /**
             * The first field with no value decides, in display order: red if it is required,
             * yellow if it is an optional diagnostics field. A yellow field listed before a red
             * one therefore yields yellow.
             */
            public int getAssetTabNameColor() {

                if(assetFieldsToShow != null) {
                    for (ITTField field : assetFieldsToShow) {
                        if(field.required && !field.valueForFieldExists() ) {
                            return FieldController.getDivider_red_color();
                        }
                        else if(!field.required && field.diagnostics && !field.valueForFieldExists() ) {
                            return FieldController.getDivider_yellow_color();
                        }
                    }
                }

                // -1 means "no colour", and is also the result when the fields to show were never
                // set.
                return -1;
            }

        }


    }

    public static class UpdateAssetTrainResponse extends APIResponse{
        public JsonObject data;

        public UpdateAssetTrainResponse(String status, String reason, String message, JsonObject data) {
            super(status, reason, message);
            this.data = data;
        }
    }


    public static class CreateAssetTrainResponse extends APIResponse{
        public JsonObject data;

        public CreateAssetTrainResponse(String status, String reason, String message, JsonObject data) {
            super(status, reason, message);
            this.data = data;
        }
    }

    public static class ValidateDiagnosticsResponse extends APIResponse{
        public JsonObject data;

        public ValidateDiagnosticsResponse(String status, String reason, String message, JsonObject data) {
            super(status, reason, message);
            this.data = data;
        }
    }

    public static class RequestDiagnosticsResponse extends APIResponse{
        public JsonObject data;

        public RequestDiagnosticsResponse(String status, String reason, String message, JsonObject data) {
            super(status, reason, message);
            this.data = data;
        }
    }

    public static class GetAccountDiagnosticsResponse extends APIResponse{
        public JsonObject data;

        public GetAccountDiagnosticsResponse(String status, String reason, String message, JsonObject data) {
            super(status, reason, message);
            this.data = data;
        }
    }

    public static class DeleteBaselineFFTResponse extends APIResponse{
        public String data;

        public DeleteBaselineFFTResponse(String status, String reason, String message, String data) {
            super(status, reason, message);
            this.data = data;
        }
    }
}
