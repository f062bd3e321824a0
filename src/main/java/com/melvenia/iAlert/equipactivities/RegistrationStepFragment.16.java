package com.melvenia.iAlert.equipactivities;

import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import com.github.dkharrat.nexusdialog.FormElementController;
import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.RegisterLocatorFragment;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.AssetTrainScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.SelectAssetScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.models.AssetTrain;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.models.ITTField;
import com.melvenia.charilaolaliotis.iAlert.dialog.SimpleDialog;
import com.melvenia.charilaolaliotis.iAlert.form.AssetComponentsListController;
import com.melvenia.charilaolaliotis.iAlert.form.AssetComponentsSectionController;
import com.melvenia.charilaolaliotis.iAlert.form.FieldController;
import com.melvenia.charilaolaliotis.iAlert.form.SpinnerController;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A registration step that listens to the map, radio group, form field, asset component and scan
 * callbacks. The two sets of controller lists are switched by mode.
 */
public class RegistrationStepFragment extends Fragment implements RegisterLocatorFragment.OnRegistrationNewPlantMapListener, RadioGroup.OnCheckedChangeListener, FieldController.ITTFieldSelectedOptionDelegate, AssetComponentsSectionController.OnClickListener, AssetComponentsListController.OnItemClickListener, SelectAssetScreenHelper.OnSelectAssetListener, ScanScreenHelper.ScanScreenAPIsDelegate {

    private Spinner plantSpinner;
    private Spinner areaSpinner;
    private Spinner zoneSpinner;
    public SimpleDialog dialog;
    public OnFragmentInteractionListener mListener;
    public int stepNumber;
    private HashMap<String, Boolean> visibility;
    private List<HashMap<ITTField, FormElementController>> controllers1 = new ArrayList<>();
    private List<HashMap<ITTField, FormElementController>> visibleControllers1 = new ArrayList<>();
    private List<ArrayList<FormElementController>> orderedVisibleControllers1 = new ArrayList<>();

    /**
     * A mode of 1 makes the getters read the "1" controller lists, and any other value reads the
     * "2" lists.
     */
    private int mode;
    private List<HashMap<ITTField, FormElementController>> controllers2 = new ArrayList<>();
    private List<HashMap<ITTField, FormElementController>> visibleControllers2 = new ArrayList<>();
    private List<ArrayList<FormElementController>> orderedVisibleControllers2 = new ArrayList<>();
    private AssetComponentsListController assetComponentsListController;
    private List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> totalAssets;

    private FormElementController changeAssetController;
    private AssetTrain assetTrain;
    private boolean inReadOnlyMode;
    public SensorRegistrationActivity myActivity;

    private EditText otherPlant;
    private EditText otherArea;
    private EditText otherZone;

    // =============== ITTFieldSelectedOptionDelegate ===============

    @Override
    public void onITTFieldOptionTextChanged(ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset, FieldController controller, ITTField field, String oldText, String newText) {

        // List.indexOf returns -1 when the asset is not in totalAssets. The index is reused as the
        // position in the change-asset dropdown and the components list, so all three must keep
        // the same asset order.
        if (field.isAssetName()) {
            int selectedAsset = totalAssets.indexOf(asset);
            ((FieldController) changeAssetController).getIttField().updateDropDownSelectionForChangeAssetField(selectedAsset, newText);
            ((SpinnerController)changeAssetController).updateItem(selectedAsset, newText);
            assetComponentsListController.refreshAssetDescription(selectedAsset);

        } else if (field.isAssetTrainName() && !inReadOnlyMode) {

            // A null totalAssets means there are no pending assets to rename.
            if (totalAssets != null) {
                // rename the assets still to be created whose names derive from the old train name
                for (int i=0, size=totalAssets.size(); i<size; i++) {
                    ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset anAsset = totalAssets.get(i);

                    if (anAsset.mustBeCreated()) {

                        String name;
                        // A null or blank old train name means the generated name is the bare
                        // component title, with no " - " prefix.
                        if (oldText != null && !oldText.trim().isEmpty())
                            name = oldText.trim() + " - " + AssetTrainScreenHelper.getComponentTypeOptionTitle(anAsset, anAsset.componentType, false);
                        else
                            name = AssetTrainScreenHelper.getComponentTypeOptionTitle(anAsset, anAsset.componentType, false);

                        // An asset is renamed only when its trimmed name still equals the name
                        // built from the old train name. A name the user edited by hand no longer
                        // matches, so it is kept. For example, with old train "Train A" and
                        // component title "Pump", the match is "Train A - Pump", and new train
                        // "Train B" gives "Train B - Pump".
                        if (anAsset.getName().trim().equals(name)) {

                            if (anAsset.getNameField() != null) {

                                String value;
                                if (newText != null && !newText.trim().isEmpty())
                                    value = newText.trim() + " - " + AssetTrainScreenHelper.getComponentTypeOptionTitle(anAsset, anAsset.componentType, false);
                                else
                                    value = AssetTrainScreenHelper.getComponentTypeOptionTitle(anAsset, anAsset.componentType, false);

                                anAsset.getNameField().setSelectedOptionWithValue(value);
                                // The name field receives the new value first, then the asset
                                // values, the dropdown entry and the list description at the same
                                // index i are updated.
                                setAssetValues(i);
                                ((FieldController) changeAssetController).getIttField().updateDropDownSelectionForChangeAssetField(i, value);

                                ((SpinnerController) changeAssetController).updateItem(i, value);
                                assetComponentsListController.refreshAssetDescription(i);
                            }
                        }
                    }
                }
            }
        }

        // Runs after either rename branch. The tab colour is refreshed only when an asset was
        // given and the fragment is editable, so train-name changes without an asset skip it.
        if (asset == null || inReadOnlyMode)
            return;
        assetComponentsListController.refreshAssetTabColor();
    }

    /**
     * Returns the controllers of section i in the lists chosen by mode. An i outside the list size
     * throws IndexOutOfBoundsException.
     */
    public HashMap<ITTField, FormElementController> getControllers(int i){
        if (mode == 1)
            return controllers1.get(i);
        else
            return controllers2.get(i);
    }

    public HashMap<ITTField, FormElementController> getVisibleControllers(int i){
        if (mode == 1)
            return visibleControllers1.get(i);
        else
            return visibleControllers2.get(i);
    }

    public List<FormElementController> getOrderedVisibleControllers(int i) {
        if (mode == 1)
            return orderedVisibleControllers1.get(i);
        else
            return orderedVisibleControllers2.get(i);
    }

    /**
     * Does nothing in read-only mode. Otherwise it clears the train's name field, if a train is
     * set.
     */
    public void resetValues() {
        if (inReadOnlyMode)
            return;
        if (assetTrain != null)
            assetTrain.setNameField(null);
    }

    /**
     * The step family decides the code that is forwarded. Steps 610 and 620 pass the type
     * unchanged, and steps 61000 and 62000 pass it times 100, so 512 becomes 51200. Type 610
     * navigates only from step 620 or 62000. The validation toast is shown on every call, whether
     * or not navigation happened.
     */
    private void showProperScreen(int type){
        if(type==512){
            if(stepNumber==610 || stepNumber==620){
                mListener.onFragmentInteraction(512);
            }
            if(stepNumber==61000 || stepNumber==62000){
                mListener.onFragmentInteraction(51200);
            }
        }
        if(type==514){
            if(stepNumber==610 || stepNumber==620){
                mListener.onFragmentInteraction(514);
            }
            if(stepNumber==61000 || stepNumber==62000){
                mListener.onFragmentInteraction(51400);
            }
        }
        if(type==515){
            if(stepNumber==610 || stepNumber==620){
                mListener.onFragmentInteraction(515);
            }
            if(stepNumber==61000 || stepNumber==62000){
                mListener.onFragmentInteraction(51500);
            }
        }
        if(type==610){
            if(stepNumber==620){
                mListener.onFragmentInteraction(610);
            }
            if(stepNumber==62000){
                mListener.onFragmentInteraction(61000);
            }
        }
        Toast.makeText(getActivity(), R.string.new_hierarchy_validation, Toast.LENGTH_LONG).show();
    }

    /**
     * The last entry of each spinner adapter (position getCount() - 1) stands for a new plant,
     * area or zone typed into otherPlant, otherArea or otherZone. Any other position is an
     * existing entry. The visibility map is read for the keys "plants", "areas" and "zones", and
     * booleanValue() needs each of them present.
     */
    private void saveAndProceedWithHierarchyChanges(AssetSettings settings, ArrayAdapter spinnerArrayPlantAdapter, ArrayAdapter spinnerArrayAreaAdapter, ArrayAdapter spinnerArrayZoneAdapter) {

        // With plants hidden there is no hierarchy to pick, so plant, area and zone are zeroed and
        // the user asset is created straight away. For step 610000 the dialog is shown, but
        // createUserAsset is not called.
        if (visibility != null && visibility.get("plants").booleanValue()==false){
            settings.setPlant(0);
            settings.setArea(0);
            settings.setZone(0);
            dialog=new SimpleDialog(getActivity());
            dialog.show();
            AssetSettings.getInstance().setPreviousStepNumber(stepNumber);
            AssetSettings.getInstance().setCall(1);

            if (stepNumber != 610000) {
                String msg = AssetSettings.getInstance().getName();
                msg = getString(R.string.updating_sensor) + (msg == null || msg.isEmpty() ? "" : " " + msg);
                dialog.setMessage(msg);
                dialog.setTextSize(18);
                createUserAsset();
            }
            return;
        }else if(visibility!=null && visibility.get("zones").booleanValue()==true && zoneSpinner.getSelectedItemPosition()!=spinnerArrayZoneAdapter.getCount()){
            // proceed with the zone selection
        }else if (visibility!=null && visibility.get("areas").booleanValue()==true && visibility.get("zones").booleanValue()==false && areaSpinner.getSelectedItemPosition()!=spinnerArrayAreaAdapter.getCount()){
            // proceed with the area selection
        } else if (visibility!=null && visibility.get("plants").booleanValue()==true && visibility.get("areas").booleanValue()==false && visibility.get("zones").booleanValue()==false && plantSpinner.getSelectedItemPosition()!=spinnerArrayPlantAdapter.getCount()) {
            // proceed with the plant selection
        }else{
            Toast.makeText(getActivity(), R.string.new_hierarchy_validation, Toast.LENGTH_LONG).show();

            return;
        }
        //check if we have selected an already existent hierarchy
        if (visibility!=null && visibility.get("zones").booleanValue()==true) {
            if (zoneSpinner.getSelectedItemPosition()!=spinnerArrayZoneAdapter.getCount()-1) {
                settings.setPlant(plantSpinner.getSelectedItemPosition());
                settings.setArea(areaSpinner.getSelectedItemPosition());
                settings.setZone(zoneSpinner.getSelectedItemPosition());
                dialog=new SimpleDialog(getActivity());
                dialog.show();
                AssetSettings.getInstance().setPreviousStepNumber(stepNumber);
                AssetSettings.getInstance().setCall(1);
                if (stepNumber != 610000) {
                    String msg = AssetSettings.getInstance().getName();
                    msg = getString(R.string.updating_sensor) + (msg == null || msg.isEmpty() ? "" : " " + msg);
                    dialog.setMessage(msg);
                    dialog.setTextSize(18);
                    saveAssetTrainData();
                }
                else {
                    updateAssetTrainHierarchy1(settings);
                }
            }
        }else if (visibility!=null && visibility.get("areas").booleanValue()==true) {
            if (areaSpinner.getSelectedItemPosition()!=spinnerArrayAreaAdapter.getCount()-1) {
                settings.setPlant(plantSpinner.getSelectedItemPosition());
                settings.setArea(areaSpinner.getSelectedItemPosition());
                settings.setZone(0);
                dialog=new SimpleDialog(getActivity());
                dialog.show();
                AssetSettings.getInstance().setPreviousStepNumber(stepNumber);
                AssetSettings.getInstance().setCall(1);
                if (stepNumber != 610000) {
                    String msg = AssetSettings.getInstance().getName();
                    msg = getString(R.string.updating_sensor) + (msg == null || msg.isEmpty() ? "" : " " + msg);
                    dialog.setMessage(msg);
                    dialog.setTextSize(18);
                    saveAssetTrainData();
                }
                else {
                    updateAssetTrainHierarchy1(settings);
                }
            }
        }else {
            if (plantSpinner.getSelectedItemPosition()!=spinnerArrayPlantAdapter.getCount()-1) {
                settings.setPlant(plantSpinner.getSelectedItemPosition());
                settings.setArea(0);
                settings.setZone(0);
                dialog=new SimpleDialog(getActivity());
                dialog.show();
                AssetSettings.getInstance().setPreviousStepNumber(stepNumber);
                AssetSettings.getInstance().setCall(1);
                if (stepNumber != 610000) {
                    String msg = AssetSettings.getInstance().getName();
                    msg = getString(R.string.updating_sensor) + (msg == null || msg.isEmpty() ? "" : " " + msg);
                    dialog.setMessage(msg);
                    dialog.setTextSize(18);
                    saveAssetTrainData();
                }
                else {
                    updateAssetTrainHierarchy1(settings);
                }
            }
        }

        //check if we want to save a new plant, area or zone and update the dialog
        if (plantSpinner.getSelectedItemPosition()==spinnerArrayPlantAdapter.getCount()-1 && visibility!=null && visibility.get("zones").booleanValue()==true) {
            if(!otherPlant.getText().toString().trim().isEmpty() && !otherArea.getText().toString().trim().isEmpty() && !otherZone.getText().toString().trim().isEmpty()) {
                settings.updateHierarchyWithNewPlantAreaZone(otherPlant.getText().toString().trim(),otherArea.getText().toString().trim(),otherZone.getText().toString().trim());
                settings.setPlant(plantSpinner.getSelectedItemPosition());
                settings.setArea(0);
                settings.setZone(0);
                if(stepNumber==610){
                    myActivity.removeFromLists(610,620);
                    mListener.onFragmentInteraction(620);
                }if(stepNumber==61000){
                    myActivity.removeFromLists(61000,62000);
                    mListener.onFragmentInteraction(62000);
                }if(stepNumber==610000){
                    myActivity.removeFromLists(610000,620000);
                    mListener.onFragmentInteraction(620000);
                }

            } else Toast.makeText(getActivity(), R.string.new_hierarchy_validation, Toast.LENGTH_LONG).show();

        } else if (plantSpinner.getSelectedItemPosition()==spinnerArrayPlantAdapter.getCount()-1 && visibility!=null && visibility.get("areas").booleanValue()==true) {
            if(!otherPlant.getText().toString().trim().isEmpty() && !otherArea.getText().toString().trim().isEmpty()) {
                String plant=otherPlant.getText().toString().trim();
                String area=otherArea.getText().toString().trim();
                String zone=getResources().getString(R.string.register_zone_default);
                settings.updateHierarchyWithNewPlantAreaZone(plant,area,zone);
                // A selection of -1 with the default name marks a level the user never chose
                // because it was hidden.
                settings.setZoneSelection(-1);
                settings.setZoneName(zone);
                settings.setPlant(plantSpinner.getSelectedItemPosition());
                settings.setArea(0);
                settings.setZone(0);
                if(stepNumber==610){
                    myActivity.removeFromLists(610,620);
                    mListener.onFragmentInteraction(620);
                }if(stepNumber==61000){
                    myActivity.removeFromLists(61000,62000);
                    mListener.onFragmentInteraction(62000);
                }if(stepNumber==610000){
                    myActivity.removeFromLists(610000,620000);
                    mListener.onFragmentInteraction(620000);
                }

            } else Toast.makeText(getActivity(), R.string.new_hierarchy_validation, Toast.LENGTH_LONG).show();

        } else if (plantSpinner.getSelectedItemPosition()==spinnerArrayPlantAdapter.getCount()-1){
            if(!otherPlant.getText().toString().trim().isEmpty()) {
                String plant=otherPlant.getText().toString().trim();
                String area=getResources().getString(R.string.register_area_default);
                String zone=getResources().getString(R.string.register_zone_default);
                settings.updateHierarchyWithNewPlantAreaZone(plant,area,zone);
                settings.setAreaSelection(-1);
                settings.setAreaName(area);
                settings.setZoneSelection(-1);
                settings.setZoneName(zone);
                settings.setPlant(plantSpinner.getSelectedItemPosition());
                settings.setArea(0);
                settings.setZone(0);
                if(stepNumber==610){
                    myActivity.removeFromLists(610,620);
                    mListener.onFragmentInteraction(620);
                }if(stepNumber==61000){
                    myActivity.removeFromLists(61000,62000);
                    mListener.onFragmentInteraction(62000);
                }if(stepNumber==610000){
                    myActivity.removeFromLists(610000,620000);
                    mListener.onFragmentInteraction(620000);
                }

            } else Toast.makeText(getActivity(), R.string.new_hierarchy_validation, Toast.LENGTH_LONG).show();

        } else if (areaSpinner.getSelectedItemPosition()==spinnerArrayAreaAdapter.getCount()-1 && visibility!=null && visibility.get("areas").booleanValue()==true && visibility.get("zones").booleanValue()==true) {
            if(!otherArea.getText().toString().trim().isEmpty() && !otherZone.getText().toString().trim().isEmpty()) {
                // The new area and zone are attached under the selected plant's index. These
                // branches do not navigate to another step. They mark the call as -1, where
                // existing selections use 1, and update the account hierarchy behind the dialog.
                settings.updateHierarchyWithNewAreaZone(otherArea.getText().toString().trim(),otherZone.getText().toString().trim(),plantSpinner.getSelectedItemPosition());
                settings.setPlant(plantSpinner.getSelectedItemPosition());
                settings.setArea(areaSpinner.getSelectedItemPosition());
                settings.setZone(0);
                dialog=new SimpleDialog(getActivity());
                dialog.show();
                AssetSettings.getInstance().setPreviousStepNumber(stepNumber);
                AssetSettings.getInstance().setCall(-1);
                dialog.setMessage(getString(R.string.updating_hierarchy));
                dialog.setTextSize(18);

                updateUserAccountHierarchy();

            } else Toast.makeText(getActivity(), R.string.new_hierarchy_validation, Toast.LENGTH_LONG).show();

        } else if (areaSpinner.getSelectedItemPosition()==spinnerArrayAreaAdapter.getCount()-1 && visibility!=null && visibility.get("areas").booleanValue()==true){
            if(!otherArea.getText().toString().trim().isEmpty()) {
                String area=otherArea.getText().toString().trim();
                String zone=getResources().getString(R.string.register_zone_default);
                settings.updateHierarchyWithNewAreaZone(area,zone,plantSpinner.getSelectedItemPosition());
                settings.setZoneSelection(-1);
                settings.setZoneName(zone);
                settings.setPlant(plantSpinner.getSelectedItemPosition());
                settings.setArea(areaSpinner.getSelectedItemPosition());
                settings.setZone(0);
                dialog=new SimpleDialog(getActivity());
                dialog.show();
                AssetSettings.getInstance().setPreviousStepNumber(stepNumber);
                AssetSettings.getInstance().setCall(-1);
                dialog.setMessage(getString(R.string.updating_hierarchy));
                dialog.setTextSize(18);

                updateUserAccountHierarchy();

            } else Toast.makeText(getActivity(), R.string.new_hierarchy_validation, Toast.LENGTH_LONG).show();

        } else if (zoneSpinner.getSelectedItemPosition()==spinnerArrayZoneAdapter.getCount()-1 && visibility!=null && visibility.get("zones").booleanValue()==true) {
            if(!otherZone.getText().toString().trim().isEmpty()) {
                String zone=otherZone.getText().toString().trim();
                settings.updateHierarchyWithNewZone(zone,plantSpinner.getSelectedItemPosition(),areaSpinner.getSelectedItemPosition());
                settings.setPlant(plantSpinner.getSelectedItemPosition());
                settings.setArea(areaSpinner.getSelectedItemPosition());
                // Unlike the new plant and new area branches, the zone index keeps the selected
                // last position instead of 0.
                settings.setZone(zoneSpinner.getSelectedItemPosition());
                dialog=new SimpleDialog(getActivity());
                dialog.show();
                AssetSettings.getInstance().setPreviousStepNumber(stepNumber);
                AssetSettings.getInstance().setCall(-1);
                dialog.setMessage(getString(R.string.updating_hierarchy));
                dialog.setTextSize(18);

                updateUserAccountHierarchy();

            } else Toast.makeText(getActivity(), R.string.new_hierarchy_validation, Toast.LENGTH_LONG).show();

        }
    }

}
