package com.melvenia.iAlert.equipactivities;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.widget.RadioGroup;
import android.widget.Toast;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import com.github.dkharrat.nexusdialog.FormElementController;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.RegisterLocatorFragment;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.SelectAssetScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.models.AssetTrain;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.models.ITTField;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.models.ITTOption;
import com.melvenia.charilaolaliotis.iAlert.dialog.SimpleDialog;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.form.AssetComponentsListController;
import com.melvenia.charilaolaliotis.iAlert.form.AssetComponentsSectionController;
import com.melvenia.charilaolaliotis.iAlert.form.FieldController;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData;
import com.melvenia.iAlert.uploadManager.getiAlertData.handlers.OnUserInfoCompletionHandler;
import com.melvenia.userdetails.KeyStoreController;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

public class RegistrationStepFragment extends Fragment implements RegisterLocatorFragment.OnRegistrationNewPlantMapListener
                                                                , RadioGroup.OnCheckedChangeListener
                                                                , FieldController.ITTFieldSelectedOptionDelegate
                                                                , AssetComponentsSectionController.OnClickListener
                                                                , AssetComponentsListController.OnItemClickListener
                                                                , SelectAssetScreenHelper.OnSelectAssetListener
                                                                , ScanScreenHelper.ScanScreenAPIsDelegate{

    //region Variable Declarations

    public static String photoFileName = "assetphoto.jpeg";

    private ArrayList<FormElementController> orderedVisibleControllers = new ArrayList<>();
    private List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assets;
    private AssetTrain assetTrain;
    public SimpleDialog dialog;
    private boolean inReadOnlyMode;
    /**
     * This is the edited asset list. Saves iterate over it, and assets missing from it are
     * deleted.
     */
    private List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> totalAssets;

    private ITTPeripheral peripheral;
    /**
     * When this differs from selectedPeripheralAssetPosition, the sensor must be updated.
     */
    private int peripheralAssetPosition;
    private int selectedPeripheralAssetPosition;

    private FormElementController mountingOptionController;

    private DBHelper dbHelper;

    private Handler mHandler;
    private Handler databaseHandler;

    public OnFragmentInteractionListener mListener;
    public SensorRegistrationActivity myActivity;

    //endregion

    //region Other Methods

    //region Asset Methods

    // Saves the asset train on the server and locally, then goes on with the removed assets.
    private void updateAssetTrain() {
        // The account ID defaults to an empty string when the key store has none, and is sent as
        // is.
        final String accountID = KeyStoreController.getKeyStore().getString("accountID", "");
        ITTiAlertGetiAlertData.updateUserAssetTrain(accountID, assetTrain.getTemporaryAssetTrainData(), new OnUserInfoCompletionHandler() {
            @Override
            public void onCompletion(String s, JSONObject jsonObject) {

            }

            @Override
            public void onResponse(String error, final Object response) {
                // A null error with a non-JsonObject response only dismisses the dialog and shows
                // no message.
                if (error == null && response instanceof JsonObject) {
                    // Database work runs on databaseHandler, and dialog and navigation steps are
                    // posted back to mHandler. Each save step follows this same hand-off.
                    databaseHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            JsonObject assetTrainData = (JsonObject) response;
                            // Copy the asset list before assetTrain is replaced at the next step,
                            // so the in-memory assets survive taking on the server's train object
                            // and can be restored below.
                            ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> currentAssets = new ArrayList<>(assetTrain.getAssets());
                            Gson gson = new Gson();
                            assetTrain = gson.fromJson(assetTrainData, AssetTrain.class);

                            String assetTrainDataString = gson.toJson(assetTrainData);
                            dbHelper.addAssetTrain(assetTrain.assetTrainId, assetTrainDataString, accountID);

                            assetTrain.clearAssets();
                            assetTrain.setAssets(currentAssets);
                            // From here, assets holds the train's asset list as it was before this
                            // edit. deleteAssetsData treats any entry of it missing from
                            // totalAssets as deleted.
                            assets = currentAssets;
                            assetTrain.setAssetTrainData(assetTrainData);
                            AssetSettings.updateAssetTrain(assetTrain);

                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Always a final save here, so deleteAssetsData only updates
                                    // the message of the dialog that is already showing.
                                    deleteAssetsData(true);
                                }
                            });
                        }
                    });
                } else {
                    // The dialog is assumed to be showing at this point.
                    dialog.dismiss();
                    if (error != null)
                        showErrorMessage(error);
                }
            }
        });
    }

    /**
     * An asset in assets but not in totalAssets counts as deleted. Deletions run first, then
     * saveAssetsData. When isFinalSave is true, dialog must already exist, because only its
     * message is set.
     */
    private void deleteAssetsData(boolean isFinalSave) {
        List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assetsThatHaveBeenDeleted = new ArrayList<>();

        if (this.assets != null) {
            for (ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset : this.assets) {

                if (ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset.findAssetPositionInList(asset, totalAssets) == -1) {
                    assetsThatHaveBeenDeleted.add(asset);
                }
            }
        }

        if (assetsThatHaveBeenDeleted.size() > 0) {
            if (!isFinalSave) {
                dialog = new SimpleDialog(myActivity);
                dialog.show();
                dialog.setMessage(getString(R.string.asset_train_screen_save_asset_changes));
                dialog.setTextSize(18f);
            } else {
                dialog.setMessage(getString(R.string.asset_train_screen_save_asset_changes));
            }

            deleteAsset(assetsThatHaveBeenDeleted);
        }else{
            saveAssetsData(isFinalSave);
        }
    }

    /**
     * Deletes the head of the list on the server, then locally, then recurses on the rest. The
     * list is consumed in place and must not be empty on entry. On an error the chain stops, and
     * assets already deleted stay deleted.
     */
    private void deleteAsset(final List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assetsThatHaveBeenDeleted) {

        final ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset = assetsThatHaveBeenDeleted.get(0);
        final String assetID = asset.id;

        ITTiAlertGetiAlertData.deleteUserAsset(new OnUserInfoCompletionHandler() {
            @Override
            public void onCompletion(String s, JSONObject jsonObject) {

            }

            @Override
            public void onResponse(String error, Object response) {
                if (error == null) {
                    databaseHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            dbHelper.deleteAsset(assetID, false);
                            AssetSettings.removeAsset(asset);

                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    asset.setSelectedAssetFields(null);
                                    // Removing the head is what lets the recursion end.
                                    assetsThatHaveBeenDeleted.remove(0);

                                    if (!assetsThatHaveBeenDeleted.isEmpty())
                                        deleteAsset(assetsThatHaveBeenDeleted);
                                    else
                                        saveAssetsData(true);
                                }
                            });
                        }
                    });
                } else {
                    dialog.dismiss();
                    showErrorMessage(error);
                }
            }
        }, assetID, false);
    }

    /**
     * Asset i of totalAssets is checked against controller group i and position i + 1. For
     * example, the third asset uses controllers at index 2 and position 3.
     */
    private void saveAssetsData(boolean isFinalSave) {
        if (assets != null) {
            List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assetChanges = new ArrayList<>(totalAssets);
            int size = assetChanges.size();
            List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assetsThatChanged = new ArrayList<>();

            for (int i = 0; i < size; i++) {
                ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset = assetChanges.get(i);
                ArrayList<FormElementController> assetControllers = (ArrayList<FormElementController>) getOrderedVisibleControllers(i);
                if (asset.setTemporaryAssetDataAndCheckForChanges(assetControllers, assetTrain, i + 1))
                    assetsThatChanged.add(asset);
            }

            if (assetsThatChanged.size() > 0) {
                if (!isFinalSave) {
                    dialog.setMessage(getString(R.string.asset_train_screen_save_asset_changes));
                    dialog.setTextSize(18f);
                } else {
                    dialog.setMessage(getString(R.string.asset_train_screen_save_asset_changes));
                }

                // Only the first changed asset picks create or update. Later assets are picked one
                // by one in updateAsset as the list is consumed.
                if (assetsThatChanged.get(0).mustBeCreated())
                    createAsset(assetsThatChanged);
                else
                    updateAsset(assetsThatChanged);
            } else {
                // With no asset changes, the result is the same in both modes: the sensor is
                // updated if its properties changed, otherwise the flow ends with success.
                if (isFinalSave) {
                    if (!havePeripheralPropertiesChanged()) {
                        dialog.dismiss();
                        showSuccessMessage();
                    } else {
                        updateUserSensor();
                    }
                }else{
                    if (havePeripheralPropertiesChanged()) {
                        dialog.setTextSize(18f);
                        updateUserSensor();
                    } else {
                        dialog.dismiss();
                        showSuccessMessage();
                    }
                }
            }
        }else{
            // A null assets list skips the asset comparison entirely, and only the sensor
            // properties are checked.
            if (isFinalSave) {
                if (!havePeripheralPropertiesChanged()) {
                    dialog.dismiss();
                    showSuccessMessage();
                } else {
                    updateUserSensor();
                }
            }else {
                if (havePeripheralPropertiesChanged()) {
                    dialog.setTextSize(18f);
                    updateUserSensor();

                } else {
                    dialog.dismiss();
                    showSuccessMessage();
                }
            }
        }
    }

    /**
     * True if the peripheral's asset position changed, or if the selected mounting option differs
     * from the one matching the peripheral's stored title. A missing match with nothing selected
     * counts as unchanged.
     */
    private boolean havePeripheralPropertiesChanged() {
        if (mountingOptionController != null) {
            FieldController mountingOptionFieldController = (FieldController)mountingOptionController;
            ITTField mountingOptionField = mountingOptionFieldController.getIttField();
            ITTOption selectedMountingOption = mountingOptionField.getOptionFromMountingOptionTitle(peripheral.getMountingOptionTitle());
            ITTOption optionThatIsSelected = mountingOptionField.getSelectedOption();

            return hasPeripheralAssetChanged()
                    || (selectedMountingOption == null && optionThatIsSelected != null)
                    || (selectedMountingOption != null && !selectedMountingOption.equals(optionThatIsSelected));
        } else {
            return hasPeripheralAssetChanged();
        }
    }

    private boolean hasPeripheralAssetChanged() {
        return peripheralAssetPosition != selectedPeripheralAssetPosition;
    }

    /**
     * Creates the head asset on the server, moves its photo to the new ID, stores it locally, and
     * then continues into updateAsset. An empty list ends the save.
     */
    private void createAsset(final List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assetsThatChanged) {
        if (!assetsThatChanged.isEmpty()) {
            final ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset = assetsThatChanged.get(0);
            final JsonObject temporaryAssetData = asset.getTemporaryAssetData();
            final String accountID = KeyStoreController.getKeyStore().getString("accountID", "");
            ITTiAlertGetiAlertData.createUserAsset1(accountID, new OnUserInfoCompletionHandler() {
                @Override
                public void onCompletion(String s, JSONObject jsonObject) {
                }

                @Override
                public void onResponse(String error, final Object response) {
                    if (error == null && response instanceof JsonObject) {
                        databaseHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                final String oldAssetUID = asset.id;
                                // The server response must carry "assetID". It becomes the asset's
                                // permanent ID in place of the temporary one.
                                final String newAssetUID = ((JsonObject) response).get("assetID").getAsString();

                                // move the asset photo from the temporary asset id to the created one
                                if (AssetSettings.getInstance().getAssetImageUri(oldAssetUID) != null && isExternalStorageAvailable()) {

                                    File storageDir = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "iALERT2Photos");

                                    if (storageDir.exists() || storageDir.mkdirs()) {

                                        String unresizedPhotoName = photoFileName;
                                        // Photos are named "<assetID>_assetphoto.jpeg". For
                                        // example, temporary ID "t1" and server ID "42" turn
                                        // "t1_assetphoto.jpeg" into "42_assetphoto.jpeg".
                                        File oldAssetFile = new File(storageDir, oldAssetUID + "_" + unresizedPhotoName);
                                        File newAssetFile = new File(storageDir, newAssetUID + "_" + unresizedPhotoName);
                                        if (oldAssetFile.exists()) {
                                            Uri oldAssetFileUri = FileProvider.getUriForFile(
                                                    getActivity(), "com.melvenia.charilaolaliotis.iAlert.provider",
                                                    oldAssetFile);

                                            Uri newAssetFileUri = FileProvider.getUriForFile(
                                                    getActivity(), "com.melvenia.charilaolaliotis.iAlert.provider",
                                                    newAssetFile);

                                            copyImageFromOldToNewFile(oldAssetFileUri, newAssetFileUri);

                                            // The result of renameTo is not checked. The photo
                                            // maps are updated to the new URI either way.
                                            oldAssetFile.renameTo(newAssetFile);

                                            AssetSettings.getInstance().updatePhotoMapsAfterAssetIsCreated(oldAssetUID, newAssetUID, newAssetFileUri);

                                        } else {
                                            // The resized name is tried only when the unresized
                                            // photo is absent, so at most one of the two files is
                                            // moved.
                                            String resizedPhotoName = "resized_" + photoFileName;
                                            oldAssetFile = new File(storageDir, oldAssetUID + "_" + resizedPhotoName);
                                            newAssetFile = new File(storageDir, newAssetUID + "_" + resizedPhotoName);

                                            if (oldAssetFile.exists()) {
                                                Uri oldAssetFileUri = FileProvider.getUriForFile(
                                                        getActivity(), "com.melvenia.charilaolaliotis.iAlert.provider",
                                                        oldAssetFile);

                                                Uri newAssetFileUri = FileProvider.getUriForFile(
                                                        getActivity(), "com.melvenia.charilaolaliotis.iAlert.provider",
                                                        newAssetFile);

                                                copyImageFromOldToNewFile(oldAssetFileUri, newAssetFileUri);

                                                oldAssetFile.renameTo(newAssetFile);

                                                AssetSettings.getInstance().updatePhotoMapsAfterAssetIsCreated(oldAssetUID, newAssetUID, newAssetFileUri);
                                            }
                                        }
                                    }
                                }

                                Gson gson = new Gson();
                                ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset tempAsset = gson.fromJson(temporaryAssetData, ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset.class);
                                tempAsset.id = newAssetUID;
                                tempAsset.asBuilt = false;
                                tempAsset.assetTrain = assetTrain;

                                String assetDataString = gson.toJson(temporaryAssetData);
                                dbHelper.addAsset(tempAsset.id, tempAsset.asBuilt, assetDataString, accountID, tempAsset.assetTrainId);

                                tempAsset.setAssetData(temporaryAssetData);
                                tempAsset.setTemporaryAssetData(temporaryAssetData);

                                AssetSettings.updateAsset(tempAsset);
                                // Put the created asset at the head of the list and hand the same
                                // list to updateAsset. A newly created asset is therefore also
                                // sent as an update before it leaves the list.
                                assetsThatChanged.set(0, tempAsset);
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateAsset(assetsThatChanged);
                                    }
                                });
                            }
                        });
                    } else {
                        dialog.dismiss();
                        if (error != null)
                            showErrorMessage(error);
                    }
                }
            }, false, null, temporaryAssetData);
        } else {
            if (havePeripheralPropertiesChanged()) {
                updateUserSensor();
            } else {
                dialog.dismiss();
                showSuccessMessage();
            }
        }
    }

    /**
     * Updates the head asset on the server and locally, then moves on to the rest of the list. An
     * empty list ends the save through the sensor check.
     */
    private void updateAsset(final List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assetsThatChanged) {
        if (!assetsThatChanged.isEmpty()) {
            final ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset = assetsThatChanged.get(0);
            // This must run before the temporary data is read on the next line, which is sent to
            // the server and stored locally.
            asset.setTemporaryAssetDataForUpdate(assetTrain);
            final JsonObject temporaryAssetData = asset.getTemporaryAssetData();

            ITTiAlertGetiAlertData.updateUserAsset1(KeyStoreController.getKeyStore().getString("accountID", ""), new OnUserInfoCompletionHandler() {
                @Override
                public void onCompletion(String s, JSONObject jsonObject) {

                }

                @Override
                public void onResponse(String error, Object response) {
                    if (error == null) {
                        databaseHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                String assetID = asset.id;
                                // The database row uses the asset's own account ID, not the key
                                // store's.
                                String accountID = asset.accountID;
                                Gson gson = new Gson();
                                ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset tempAsset = gson.fromJson(temporaryAssetData, ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset.class);
                                tempAsset.id = assetID;
                                tempAsset.accountID = accountID;
                                tempAsset.asBuilt = false;
                                tempAsset.assetTrain = assetTrain;

                                String assetDataString = gson.toJson(temporaryAssetData);
                                dbHelper.addAsset(tempAsset.id, tempAsset.asBuilt, assetDataString, accountID, tempAsset.assetTrainId);

                                tempAsset.setAssetData(temporaryAssetData);

                                AssetSettings.updateAsset(tempAsset);
                                assetsThatChanged.set(0, tempAsset);
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Drop the asset just saved. The new head decides whether
                                        // the next call creates or updates.
                                        ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset = assetsThatChanged.remove(0);

                                        if (!assetsThatChanged.isEmpty()) {
                                            ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset nextAsset = assetsThatChanged.get(0);
                                            if (nextAsset.mustBeCreated())
                                                createAsset(assetsThatChanged);
                                            else
                                                updateAsset(assetsThatChanged);
                                        } else {
                                            // Once the list is done, totalAssets is rebuilt from
                                            // the train so it matches what was saved.
                                            totalAssets = new ArrayList<>(assetTrain.getAssets());
                                            if (!inReadOnlyMode) {
                                                List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assetsWithImages = getAssetsWithImages();

                                                if (!assetsWithImages.isEmpty()) {
                                                    uploadAssetImage(assetsWithImages);
                                                } else {
                                                    if (havePeripheralPropertiesChanged()) {
                                                        updateUserSensor();
                                                    } else {
                                                        dialog.dismiss();
                                                        showSuccessMessage();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                });
                            }
                        });
                    } else {
                        dialog.dismiss();
                        if (error != null)
                            showErrorMessage(error);
                    }
                }
            }, asset.id, false, temporaryAssetData);
        } else {
            if (havePeripheralPropertiesChanged()) {
                updateUserSensor();
            } else {
                dialog.dismiss();
                showSuccessMessage();
            }
        }
    }

    /**
     * Removes the asset from totalAssets if it is there. This is a no-op when the list is empty or
     * the asset is missing.
     */
    private void updateAssetLists(ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset) {
        if (!totalAssets.isEmpty()) {
            int assetIndex = ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset.findAssetPositionInList(asset, totalAssets);
            if (assetIndex != -1)
                totalAssets.remove(assetIndex);
        }
    }

    /**
     * The next step depends on the previous step number: 610 or 620 lead to 630, and 61000 or
     * 62000 lead to 63000. Any other number, or a null listener, leaves the screen as it is.
     */
    private void showSuccessMessage() {
        int lastPosition = AssetSettings.getInstance().getPreviousStepNumber();


        if (mListener != null) {
            if (lastPosition == 610 || lastPosition == 620) {
                // The lists are trimmed before the listener is told to move on.
                myActivity.removeFromLists(lastPosition, 630);
                mListener.onFragmentInteraction(630);
            }

            if (lastPosition == 61000 || lastPosition == 62000) {
                myActivity.removeFromLists(lastPosition, 63000);
                mListener.onFragmentInteraction(63000);
            }
        }
    }

    /**
     * The toast is always shown. Navigation to 640 or 64000 follows the same rules as
     * showSuccessMessage.
     */
    private void showErrorMessage(String error) {
        Toast.makeText(myActivity , error, Toast.LENGTH_LONG).show();

        int lastPosition = AssetSettings.getInstance().getPreviousStepNumber();

        if (mListener != null) {
            if (lastPosition == 610 || lastPosition == 620) {
                myActivity.removeFromLists(lastPosition, 640);
                mListener.onFragmentInteraction(640);
            }

            if (lastPosition == 61000 || lastPosition == 62000) {
                myActivity.removeFromLists(lastPosition, 64000);
                mListener.onFragmentInteraction(64000);
            }
        }
    }

    //endregion

}
