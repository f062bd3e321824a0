/*
 * Turns asset selections into listener calls and builds the new Asset and AssetTrain objects those
 * selections need. Each public selection method records the chosen asset or component type and,
 * where needed, generates an Asset with a random UUID id and a name built from the train name and
 * a component title. It also attaches a JSON asset-data object that repeats the name and
 * componentType. The result goes to whichever of the two listeners is set; with no listener the
 * call has no further effect. Each reset method clears one listener along with existingAsset and
 * componentType.
 */
package com.melvenia.charilaolaliotis.iAlert.diagnostics;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.models.AssetTrain;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset;

import java.util.UUID;

public class SelectAssetScreenHelper {
    private static SelectAssetScreenHelper instance;

    /**
     * The last asset passed to existingAssetSelected or existingAssetInExistingAssetTrainSelected;
     * both reset methods set it back to null.
     */
    private ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset existingAsset;
    /**
     * Written only by newAssetSelected and newAssetInNewAssetTrainSelected; the other selection
     * methods leave it unchanged.
     */
    private String componentType;
    private AssetTrain existingAssetTrain;

    private ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset selectedAsset;

    public interface OnSelectAssetListener {
        boolean onExistingAssetSelected(Asset existingAsset);
        boolean onExistingFixedAssetSelected(Asset existingAsset, Asset drivenConnection, Asset driverConnection);
        void onNewAssetSelected(Asset asset);
    }

    private OnSelectAssetListener onSelectAssetListener;

    public interface OnSelectAssetInRegistrationListener {
        void onExistingAssetInExistingAssetTrainSelected(Asset existingAsset, AssetTrain existingAssetTrain, Asset newAsset);
        void onNewAssetInNewAssetTrainSelected(AssetTrain newAssetTrain, Asset newAsset);
    }

    private OnSelectAssetInRegistrationListener onSelectAssetInRegistrationListener;

    /**
     * Private, so getInstance is the only way to get an instance.
     */
    private SelectAssetScreenHelper() {}

    public static SelectAssetScreenHelper getInstance() {
        if (instance == null) {
            instance = new SelectAssetScreenHelper();
        }
        return instance;
    }

    public void setOnSelectAssetListener(OnSelectAssetListener onSelectAssetListener) {
        this.onSelectAssetListener = onSelectAssetListener;
    }

    public void setOnSelectAssetInRegistrationListener(OnSelectAssetInRegistrationListener onSelectAssetInRegistrationListener) {
        this.onSelectAssetInRegistrationListener = onSelectAssetInRegistrationListener;
    }

    /**
     * Stores the asset even when no listener is set. The asset must be non-null because its
     * methods are called directly. The result is whatever onExistingFixedAssetSelected returns, or
     * false when there is no listener.
     */
    public boolean existingAssetSelected(Asset asset) {
        this.existingAsset = asset;

        if (onSelectAssetListener != null) {
            ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset assetDrivenConnection = null;
            ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset assetDriverConnection = null;

            // The driven and driver connections are filled in only for an intermediate gearbox
            // that has a train; any other asset, or a gearbox without a train, sends both as null.
            if (asset.isIntermediateGearbox() && asset.assetTrain != null) {
                assetDrivenConnection = asset.assetTrain.getDrivenConnection();
                assetDriverConnection = asset.assetTrain.getDriverConnection();
            }
            return onSelectAssetListener.onExistingFixedAssetSelected(asset, assetDrivenConnection, assetDriverConnection);
        }

        return false;
    }

    public void existingAssetInExistingAssetTrainSelected(ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset, String componentType) {
        this.existingAsset = asset;
        // The componentType parameter is used only to build the new asset and is not stored in the
        // field. If asset.assetTrain is null, the name is just the component title.
        ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset newAsset = generateNewAsset(asset.assetTrain, componentType);

        if (onSelectAssetInRegistrationListener != null) {
            onSelectAssetInRegistrationListener.onExistingAssetInExistingAssetTrainSelected(asset, asset.assetTrain, newAsset);
        }
    }

    public void newAssetSelected(AssetTrain assetTrain, String componentType) {
        this.componentType = componentType;
        // The train is used only for naming; the generated asset is not linked to it here.
        ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset newAsset = generateNewAsset(assetTrain, componentType);

        if (onSelectAssetListener != null) {
            onSelectAssetListener.onNewAssetSelected(newAsset);
        }
    }

    public void newAssetInNewAssetTrainSelected(String componentType) {
        // A blank AssetTrain is passed both to naming and, unchanged, to the registration
        // listener.
        AssetTrain newAssetTrain = new AssetTrain();
        this.componentType = componentType;
        ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset newAsset = generateNewAsset(newAssetTrain, componentType);

        if (onSelectAssetInRegistrationListener != null) {
            onSelectAssetInRegistrationListener.onNewAssetInNewAssetTrainSelected(newAssetTrain, newAsset);
        }
    }

    /**
     * Builds a fixed asset whose driven or driver flag is set from the two booleans.
     */
    public ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset getNewAsset(AssetTrain assetTrain, String componentType, boolean isDrivenConnection, boolean isDriverConnection) {
        return generateNewFixedAsset(assetTrain, componentType, isDrivenConnection, isDriverConnection);
    }

    private ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset generateNewAsset(AssetTrain assetTrain, String componentType) {
        ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset newAsset = new ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset();
        // The id is a random UUID, so two assets generated with the same name and type still get
        // distinct ids.
        newAsset.id = UUID.randomUUID().toString();

        String name = getNewAssetName(assetTrain, newAsset, componentType);
        newAsset.name = name;
        newAsset.componentType = componentType;

        // Set asset data json object manually
        JsonObject jsonObject = new JsonObject();
        // The asset data repeats the name and componentType just set on the fields; both must be
        // changed together.
        jsonObject.addProperty("name", name);
        jsonObject.addProperty("componentType", componentType);
        newAsset.setAssetData(jsonObject);

        return newAsset;
    }

    private ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset generateNewFixedAsset(AssetTrain assetTrain, String componentType, boolean isDrivenConnection, boolean isDriverConnection) {
        ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset newAsset = new ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset();

        // The flags are set before the name is built, so the asset passed to
        // getComponentTypeOptionTitle already carries them.
        if(isDrivenConnection) {
            newAsset.setDrivenConnection(true);
        }
        if(isDriverConnection) {
            newAsset.setDriverConnection(true);
        }

        newAsset.id = UUID.randomUUID().toString();

        String name = getNewAssetName(assetTrain, newAsset, componentType);
        newAsset.name = name;
        newAsset.componentType = componentType;

        // Set asset data json object manually
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("name", name);
        jsonObject.addProperty("componentType", componentType);
        newAsset.setAssetData(jsonObject);

        return newAsset;
    }

    private String getNewAssetName(AssetTrain assetTrain, ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset newAsset, String componentType) {
        // Takes the plain component title when there is no train or the train name is blank.
        // Otherwise it joins the trimmed train name and the title: a train named " Pump A " and a
        // title "Motor" give "Pump A - Motor". getName must not return null, because trim is
        // called on it.
        return (assetTrain == null || assetTrain.getName().trim().isEmpty()) ? AssetTrainScreenHelper.getComponentTypeOptionTitle(newAsset, componentType, false)
                : assetTrain.getName().trim() + " - " + AssetTrainScreenHelper.getComponentTypeOptionTitle(newAsset, componentType, false);
    }

    public AssetTrain getNewAssetTrain(Asset selectedAsset) {
        return generateNewAssetTrain(selectedAsset);
    }

    /**
     * Returns an empty AssetTrain when the asset is null or has no train. Otherwise the new train
     * copies the orientation and line frequency, and its dummy data JSON mirrors them.
     */
    private AssetTrain generateNewAssetTrain(Asset asset) {
        AssetTrain assetTrain = new AssetTrain();

        if ((asset != null) && (asset.assetTrain != null)) {
            // The train name comes from the asset's original name, not from the existing train's
            // name.
            assetTrain.assetTrainName = asset.getOriginalName();
            assetTrain.orientationType = asset.assetTrain.orientationType;
            assetTrain.lineFrequency = asset.assetTrain.lineFrequency;

            // Set asset train data json object manually
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("assetTrainName", assetTrain.assetTrainName);

            Gson gson = new Gson();
            // toJsonTree is used because Gson's addProperty accepts only strings, numbers,
            // booleans and characters, so a value of any other type has to go through add as a
            // JsonElement.
            JsonElement orientationTypeElement = gson.toJsonTree(assetTrain.orientationType);
            jsonObject.add("orientationType", orientationTypeElement);
            jsonObject.addProperty("lineFrequency", assetTrain.lineFrequency);
            assetTrain.setDummyAssetTrainData(jsonObject);
        }

        return assetTrain;
    }

    /**
     * Clears only the OnSelectAssetListener flow; the registration listener and selectedAsset are
     * kept.
     */
    public void resetValuesForAssetTrainScreenActivity() {
        onSelectAssetListener = null;
        existingAsset = null;
        componentType = null;
    }

    /**
     * Clears only the registration listener flow; onSelectAssetListener and selectedAsset are
     * kept.
     */
    public void resetValuesForSelectAssetScreen() {
        onSelectAssetInRegistrationListener = null;
        existingAsset = null;
        componentType = null;
    }

    public Asset getSelectedAsset() {
        return selectedAsset;
    }

    public void setSelectedAsset(Asset selectedAsset) {
        // Stores a clone, so later edits to the caller's Asset do not change the stored one; null
        // clears it.
        this.selectedAsset = selectedAsset != null ? selectedAsset.clone() : null;
    }
}
