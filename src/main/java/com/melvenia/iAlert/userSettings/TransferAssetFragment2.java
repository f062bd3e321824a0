/*
 * Lets the user pick a plant, area and zone from an account's location hierarchy, then moves a
 * list of selected assets to that location. The view reads the asset ids and the account id from
 * its arguments. It fetches the hierarchy asynchronously behind a progress dialog, and once the
 * hierarchy arrives, refresh builds the spinners and chains them: picking a plant fills the area
 * list, and picking an area fills the zone list. The visibility map hides levels the account does
 * not use, and for a hidden level the transfer button falls back to the first entry. The button
 * resolves the three indices and, when all are found, sends a TransferAssets payload and reports
 * the result.
 */
package com.melvenia.iAlert.userSettings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.AfterDrawerActivity;
import com.melvenia.charilaolaliotis.iAlert.dialog.SimpleDialog;
import com.melvenia.iAlert.equipactivities.AssetSettings;
import com.melvenia.iAlert.equipactivities.Hierarchy;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData;
import com.melvenia.iAlert.uploadManager.getiAlertData.handlers.OnUserInfoCompletionHandler;

import fr.ganfra.materialspinner.MaterialSpinner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class TransferAssetFragment2 extends Fragment {

    /**
     * Host activity cached in onAttach; adapters and toasts use it, and the fragment lifecycle
     * runs onAttach before onCreateView.
     */
    private AfterDrawerActivity myActivity;

    /**
     * Assigned only in refresh, so a null value means the hierarchy has not loaded yet.
     */
    private MaterialSpinner plantSpinner;
    private MaterialSpinner areaSpinner;
    private MaterialSpinner zoneSpinner;

    /**
     * Keys "plants", "areas" and "zones" map to whether that level is shown; it stays null until
     * the hierarchy response arrives.
     */
    private HashMap<String, Boolean> visibility;

    /**
     * Created in onCreateView and shared with the area listener in refresh, which clears and
     * refills it.
     */
    private ArrayAdapter<String> zoneAdapter;
    private String accountID;
    private Hierarchy hierarchy;
    private Button transferBut;
    private ArrayList<String> selectedAssets;
    /**
     * Reassigned on each transfer click, so a response callback dismisses whichever dialog the
     * field holds at that moment.
     */
    private SimpleDialog dialog;
    private JSONObject assets;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.fragment_transfer_asset_2, container, false);
        // Arguments must carry "id" (the asset ids) and "accountid"; a fragment created without
        // arguments throws here.
        selectedAssets = getArguments().getStringArrayList("id");
        accountID = getArguments().getString("accountid");
        transferBut = (Button) view.findViewById(R.id.transfer_button);

        dialog=new SimpleDialog(getActivity());
        dialog.show();
        // The request is asynchronous and only onResponse does any work; refresh relies on
        // zoneSpinner and zoneAdapter, which are assigned below after the call is started.
        ITTiAlertGetiAlertData.getUserAccountHierarchy(accountID, new OnUserInfoCompletionHandler() {
            @Override
            public void onCompletion(String errorMessage, JSONObject jsonResponse) {

            }

            @Override
            public void onResponse(String errorMessage, Object response) {
                dialog.dismiss();

                // An error or an unexpected response type takes the else branch, which toasts the
                // message and leaves hierarchy null, so the transfer button does nothing.
                if (errorMessage == null && response instanceof ITTiAlertGetiAlertData.GetAccountHierarchyResponse.Data) {

                    hierarchy = ((ITTiAlertGetiAlertData.GetAccountHierarchyResponse.Data) response).hierarchy;
                    // The hierarchy is also published to Hierarchy and AssetSettings;
                    // onDestroyView later resets AssetSettings.
                    Hierarchy.setHierarchyForCurrentAccount(hierarchy);
                    com.melvenia.iAlert.equipactivities.AssetSettings.setHierarchy(hierarchy);
                    visibility = hierarchy.getVisibility();


                    refresh(view);

                } else
                    Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();


            }
        });



        zoneSpinner = (MaterialSpinner) view.findViewById(R.id.spinner3_below_step6_title_screen61);

        // Zone list starts empty; it is filled when an area is selected
        List<String> zoneList = new ArrayList<>();

        // getCount only returns the superclass count; the same pass-through override appears on
        // all three adapters.
        zoneAdapter = new ArrayAdapter<String>(myActivity,
                android.R.layout.simple_spinner_item, zoneList) {
            @Override
            public int getCount() {
                int count = super.getCount();

                return count;
            }
        };
        zoneAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        zoneSpinner.setAdapter(zoneAdapter);

        transferBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both are set only after the hierarchy loads, and refresh assigns areaSpinner
                // before plantSpinner, so a non-null plantSpinner also means areaSpinner is set.
                if (hierarchy == null || plantSpinner == null) {
                    return;
                }
                dialog=new SimpleDialog(getActivity());
         // -10 marks an index not yet resolved; the request is sent only if none of the three
         // still holds it.
         long plantId=-10,areaId=-10,zoneId=-10;
                try {
                     // Spinner positions are reduced by one before indexing, so position 2 selects
                     // plant 1, while position 0 calls get(-1), which throws and shows the
                     // select-location toast.
                     plantId = hierarchy.getPlants().get(plantSpinner.getSelectedItemPosition() - 1).getIndex();
                }
                catch (IndexOutOfBoundsException ex){
                    Toast.makeText(myActivity, R.string.select_loc, Toast.LENGTH_SHORT).show();
                }
                // A disabled area spinner means areas are hidden, so the plant's first area is
                // used without a toast; if the plant has no areas, areaId stays -10 and nothing is
                // sent.
                if (!areaSpinner.isEnabled()) {
                    try {
                        int position = 0;
                        areaId = hierarchy.getPlants().get(plantSpinner.getSelectedItemPosition() - 1).getAreas().get(position).getIndex();
                    }
                    catch (IndexOutOfBoundsException ex){

                    }
                } else {
                    try {
                        areaId = hierarchy.getPlants().get(plantSpinner.getSelectedItemPosition()-1).getAreas().get(areaSpinner.getSelectedItemPosition()-1).getIndex();
                    }
                    catch (IndexOutOfBoundsException ex){
                        Toast.makeText(myActivity, R.string.select_loc, Toast.LENGTH_SHORT).show();
                    }
                }
                // Three zone cases: zones hidden but areas shown uses the first zone of the chosen
                // area; both hidden uses the first zone of the first area; otherwise the zone
                // spinner's choice is used.
                if (!zoneSpinner.isEnabled() && areaSpinner.isEnabled() ) {
                    try {
                        int position=0;
                        zoneId = hierarchy.getPlants().get(plantSpinner.getSelectedItemPosition()-1).getAreas().get(areaSpinner.getSelectedItemPosition()-1).getZones().get(position).getIndex();
                    }
                    catch (IndexOutOfBoundsException ex){

                    }
                }

                else if(!zoneSpinner.isEnabled() && !areaSpinner.isEnabled()){
                    try {
                        int pos=0,pos1=0;
                        zoneId = hierarchy.getPlants().get(plantSpinner.getSelectedItemPosition()-1).getAreas().get(pos).getZones().get(pos1).getIndex();
                    }
                    catch (IndexOutOfBoundsException ex){

                    }
                }
                else {
                    try {
                        zoneId = hierarchy.getPlants().get(plantSpinner.getSelectedItemPosition() - 1).getAreas().get(areaSpinner.getSelectedItemPosition() - 1).getZones().get(zoneSpinner.getSelectedItemPosition() - 1).getIndex();
                    }
                    catch (IndexOutOfBoundsException ex){
                        Toast.makeText(myActivity, R.string.select_loc, Toast.LENGTH_SHORT).show();
                    }
                }

                // If any index is still -10, the click ends after its toasts, and no dialog or
                // request follows.
                if(plantId!=-10 && areaId!=-10 &&zoneId!=-10){
                    dialog.show();
                    TransferAssets transferAssets = new TransferAssets(selectedAssets,plantId,areaId,zoneId);


                ITTiAlertGetiAlertData.transferAsset(accountID, transferAssets, new OnUserInfoCompletionHandler() {
                    @Override
                    public void onCompletion(String errorMessage, JSONObject jsonResponse) {

                    }

                    @Override
                    public void onResponse(String errorMessage, Object response) {
                        dialog.dismiss();
                        AlertDialog.Builder builder = new AlertDialog.Builder(myActivity);
                        // A null response counts as a connection failure; otherwise the response
                        // is cast to Boolean, where true means success.
                        if (response==null){
                            Toast.makeText(myActivity,"There was an internet connection problem",Toast.LENGTH_LONG).show();
                        }
                        else if ((Boolean)response) {

                            builder.setTitle("Success");
                            builder.setMessage("Asset(s) transferred successfully");
                            // Not cancelable, so the user must press OK, which calls
                            // displayUserInfo on the host activity.
                            builder.setCancelable(false);
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    myActivity.displayUserInfo();
                                }
                            });
                            builder.create().show();

                        } else {
                            Toast.makeText(myActivity,"Transfer Unsuccessful",Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }}
        });

        return view;
    }

    /**
     * Builds the spinners from the loaded hierarchy and wires plant to area to zone; it
     * dereferences hierarchy and visibility, so it must run only after the response has set both.
     */
    private void refresh(View view) {
                zoneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Hidden zones are also disabled, because the transfer button reads isEnabled to choose
        // the first-zone fallback.
        if (!visibility.get("zones")) {

            zoneSpinner.setEnabled(false);
            zoneSpinner.setVisibility(View.GONE);
        }

        areaSpinner = (MaterialSpinner) view.findViewById(R.id.spinner2_below_step6_title_screen61);
        List<String> areaList = new ArrayList<>();
        final ArrayAdapter<String> areaAdapter = new ArrayAdapter<String>(myActivity,
                android.R.layout.simple_spinner_item, areaList) {
            @Override
            public int getCount() {
                int count = super.getCount();

                return count;
            }
        };
        areaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        areaSpinner.setAdapter(areaAdapter);

        areaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions outside the adapter, such as -1, clear the zone list instead of
                // filling it.
                if (position < areaAdapter.getCount() && position >=0) {
                    if (visibility!=null && visibility.get("zones")) {
                        zoneAdapter.clear();
                        int plantInd = plantSpinner.getSelectedItemPosition() - 1;

                        // The callback position indexes the areas directly, while the plant comes
                        // from the plant spinner's position minus one; for example, plant spinner
                        // at 1 with area position 0 reads the zones of plant 0, area 0.
                        ArrayList<Hierarchy.Zone> zoneList = hierarchy.getPlants().get(plantInd).getAreas().get(position).getZones();
                        if (zoneList != null && zoneList.size() != 0) {

                            for (int i = 0; i < zoneList.size(); i++) {
                                zoneAdapter.add(zoneList.get(i).getLabel());
                            }

                        }
                        // Reattaching the adapter makes the zone spinner show the refilled list.
                        zoneSpinner.setAdapter(zoneAdapter);
                    }
                }
                else{
                    if (visibility!=null && visibility.get("zones")) {
                        zoneAdapter.clear();
                        zoneSpinner.setAdapter(zoneAdapter);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // As with zones, hidden areas are disabled so the button knows to use the first area.
        if (!visibility.get("areas")) {
            areaSpinner.setEnabled(false);
            areaSpinner.setVisibility(View.GONE);
        }

        plantSpinner = (MaterialSpinner) view.findViewById(R.id.spinner1_below_step6_title_screen61);
        List<String> plantList = new ArrayList<>();
        // Labels are added in hierarchy order, so list entry i matches getPlants().get(i).
        if (visibility!=null && visibility.get("plants")) {
            ArrayList<Hierarchy.Plant> plantHier = hierarchy.getPlants();
            if (plantHier != null && plantHier.size() != 0) {

                for (int i = 0; i < plantHier.size(); i++) {
                    plantList.add(plantHier.get(i).getLabel());
                }

            }
        } else {
            // Hidden plants are only made invisible, not disabled; the button still indexes plants
            // from this spinner's position.
            plantSpinner.setVisibility(View.GONE);
        }

        final ArrayAdapter<String> plantAdapter = new ArrayAdapter<String>(myActivity,
                android.R.layout.simple_spinner_item, plantList) {
            @Override
            public int getCount() {
                int count = super.getCount();

                return count;
            }
        };
        plantAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        plantSpinner.setAdapter(plantAdapter);


        plantSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {


                // Here too the callback position indexes getPlants() directly; an out-of-range
                // position leaves the area list unchanged.
                if (position < plantAdapter.getCount() && position >= 0) {
                    if (visibility!=null && visibility.get("areas")) {
                        areaAdapter.clear();


                        ArrayList<Hierarchy.Area> areaHier = hierarchy.getPlants().get(position).getAreas();
                        if (areaHier != null && areaHier.size() != 0) {


                            for (int i = 0; i < areaHier.size(); i++) {
                                areaAdapter.add(areaHier.get(i).getLabel());
                            }

                        }
                        areaSpinner.setAdapter(areaAdapter);
                    }
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Throws ClassCastException if the host activity is not an AfterDrawerActivity.
        myActivity = (AfterDrawerActivity) activity;


    }

    /**
     * Overridden without calling super so that no instance state is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Intentionally left blank to avoid saving
    }


    /**
     * Clearing AssetSettings here undoes the hierarchy stored into it when the account hierarchy
     * loaded.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Reset the variables
        AssetSettings.resetAllFields();
    }

    /**
     * Request payload for transferAsset: the target location as plant, area and zone indices, plus
     * one entry per asset id.
     */
    public  static class TransferAssets{
        public com.melvenia.iAlert.equipactivities.Hierarchy hierarchy;
        public ArrayList<Assets> assets;

        /**
         * selectedassets must be non-null; each id becomes one Assets entry in the same order,
         * with duplicates kept.
         */
        TransferAssets(ArrayList <String> selectedassets, long plantIndex, long areaIndex, long zoneIndex){
            assets = new ArrayList<>();
            hierarchy = new com.melvenia.iAlert.equipactivities.Hierarchy(plantIndex,areaIndex,zoneIndex);
            for (String s: selectedassets ) {
                assets.add(new Assets(s));
            }
        }
        /**
         * Inside TransferAssets, this nested Hierarchy hides the imported
         * equipactivities.Hierarchy, which also carries a location; the payload names that one
         * in full.
         */
        public static class Hierarchy{
            public long plant;
            public long area;
            public long zone;
            public Hierarchy(long plant,long area,long zone){
                this.area=area;
                this.plant=plant;
                this.zone=zone;
            }
        }
        /**
         * Wraps a single asset id for the payload's asset list.
         */
        public static class Assets{
            public String id;
            Assets(String id){
                this.id=id;
            }
        }

    }
}
