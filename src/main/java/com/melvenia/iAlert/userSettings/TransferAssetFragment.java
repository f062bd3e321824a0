/*
 * Lets the user pick assets of the current account and hand them to a second screen that transfers
 * them to another account. The screen opens behind a progress dialog and loads data in a chain:
 * account hierarchy, then the account's assets (stored through DBHelper on the database handler),
 * then dropdown values, and only then is the list refilled and the dialog closed. Three cascading
 * spinners (plant, area, zone) and a search box narrow the list through AssetSettings, which also
 * holds the plant adapter, plant spinner and list adapter between calls. Tapping rows toggles a
 * selection; while any row is selected the filters are locked and a transfer menu item opens an
 * account chooser.
 */
package com.melvenia.iAlert.userSettings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.AfterDrawerActivity;
import com.melvenia.charilaolaliotis.iAlert.MainActivity;
import com.melvenia.charilaolaliotis.iAlert.dialog.SimpleDialog;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.iAlert.equipactivities.AssetSettings;
import com.melvenia.iAlert.equipactivities.Hierarchy;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData;
import com.melvenia.iAlert.uploadManager.getiAlertData.handlers.OnUserInfoCompletionHandler;
import com.melvenia.userdetails.KeyStoreController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Fragment whose views, listeners and loaders share the hierarchy, visibility map and selected IDs
 * kept in its fields; onAttach must run before onCreateView because the spinner adapters are built
 * with myActivity as their context.
 */
public class TransferAssetFragment extends Fragment {
    private AfterDrawerActivity myActivity;
    private Spinner searchZoneSpinner;
    private Spinner searchPlantSpinner;
    private Spinner searchAreaSpinner;
    private AbsListView mListView;
    private SearchAssetAdapter searchAdapter;
    private SearchView mSearchView;
    /**
     * Flags keyed "plants", "areas" and "zones" from the hierarchy; null until the hierarchy
     * response arrives, so every listener checks it before reading a flag.
     */
    private HashMap<String, Boolean> visibility;
    /**
     * Progress dialog shown in onCreateView; it is dismissed only by the terminal branches of the
     * three loaders.
     */
    private SimpleDialog dialog;
    private Hierarchy hierarchy;
    private TextView noAssets;
    private MenuItem transferButton;
    /**
     * IDs of the tapped assets, in tap order; passed as the "id" list to the next screen.
     */
    private ArrayList<String> selectedAssetIDs;
    private Handler databaseHandler;
    private DBHelper dbHelper = DBHelper.getInstance();
    /**
     * Last account chosen in the transfer dialog; the same value is also sent in the arguments
     * bundle.
     */
    static String transferToAccount;
    String accountId;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Handler that loadAccountAssets posts its database writes to.
        databaseHandler = DBHelper.getDatabaseHandler();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_transfer_asset, container, false);
        dialog = new SimpleDialog(getActivity());
        dialog.show();
        searchZoneSpinner = (Spinner) view.findViewById(R.id.spinner_step5_screen516_zone);
        searchPlantSpinner = (Spinner) view.findViewById(R.id.spinner_step5_screen516_plant);
        searchAreaSpinner = (Spinner) view.findViewById(R.id.spinner_step5_screen516_area);
        mSearchView = (SearchView) view.findViewById(R.id.search_step5_screen516);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(getActivity().SEARCH_SERVICE);
        noAssets = (TextView) view.findViewById(R.id.no_assets);
        selectedAssetIDs = new ArrayList<>();

        List<String> zone = new ArrayList<String>();
        zone.add(getResources().getString(R.string.register_select_any_zone));
        zone.add(getResources().getString(R.string.register_select_zone));
        // Each spinner list ends with a prompt entry; getCount is reduced by one so the dropdown
        // never offers it, while setSelection(getCount()) can still show it. Example: ["any zone",
        // "select zone"] reports 1 item, the dropdown lists only "any zone" and selecting index 1
        // shows "select zone".
        final ArrayAdapter<String> zoneAdapter = new ArrayAdapter<String>(myActivity, android.R.layout.simple_spinner_item, zone) {
            @Override
            public int getCount() {
                return super.getCount() - 1;
            }
        };
        zoneAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        searchZoneSpinner.setAdapter(zoneAdapter);
        // Starts on the hidden prompt entry, i.e. nothing chosen yet.
        searchZoneSpinner.setSelection(zoneAdapter.getCount());
        searchZoneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A plant still on its prompt is treated as position 0, the "any" entry, before
                // filtering.
                int plantPosition = searchPlantSpinner.getSelectedItemPosition();
                if(plantPosition == searchPlantSpinner.getAdapter().getCount())
                    plantPosition = 0;
                int areaPosition = 0;
                // The area position is only read when areas are shown; otherwise 0 ("any") is
                // passed.
                if(visibility != null && visibility.get("areas")) {
                    areaPosition = searchAreaSpinner.getSelectedItemPosition();
                    if(areaPosition == searchAreaSpinner.getAdapter().getCount())
                        areaPosition = 0;
                }
                // Same prompt-to-"any" mapping for the zone; when zones are hidden the raw
                // position is passed.
                int zonePosition = position;
                if(visibility != null && visibility.get("zones") && position == zoneAdapter.getCount())
                    zonePosition = 0;

                // The plant, area and zone positions go to AssetSettings.getAllSelectedAssets, and
                // the list it returns is narrowed by the current search text below.
                ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> selectedAssets = AssetSettings.getAllSelectedAssets(plantPosition, areaPosition, zonePosition);

                searchAdapter.clear();
                ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> queriedAssets = new ArrayList<>();

                // A blank or whitespace-only query keeps the whole returned list; otherwise
                // matching is case-insensitive substring on the name or, when present, the number.
                if (mSearchView != null && mSearchView.getQuery() != null && mSearchView.getQuery().toString().trim().length() > 0) {
                    String searchQuery = mSearchView.getQuery().toString().trim();
                    for (int i = 0; i < selectedAssets.size(); i++) {
                        // Example: query " pump " is trimmed to "pump" and matches an asset named
                        // "Main PUMP 2"; an asset with a null number can match on its name only.
                        if (selectedAssets.get(i).name.toUpperCase().contains(searchQuery.toUpperCase()) || (selectedAssets.get(i).number != null && selectedAssets.get(i).number.toUpperCase().contains(searchQuery.toUpperCase()))) {
                            queriedAssets.add(selectedAssets.get(i));
                        }
                    }
                }
                else{
                    queriedAssets = selectedAssets;
                }
                searchAdapter.addAll(queriedAssets);
                searchAdapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        List<String> areas = new ArrayList<String>();
        areas.add(getResources().getString(R.string.register_select_any_area));
        areas.add(getResources().getString(R.string.register_select_area));
        final ArrayAdapter<String> areaAdapter = new ArrayAdapter<String>(myActivity, android.R.layout.simple_spinner_item, areas) {
            @Override
            public int getCount() {
                return super.getCount() - 1;
            }
        };
        areaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        searchAreaSpinner.setAdapter(areaAdapter);
        searchAreaSpinner.setSelection(areaAdapter.getCount());
        searchAreaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Any real area entry (including "any area") enables and undims the zone spinner;
                // the prompt entry disables it further down.
                if (position != areaAdapter.getCount()) {
                    searchZoneSpinner.setEnabled(true);
                    searchZoneSpinner.setAlpha(1f);
                    // "Any area" resets the zone list to its two fixed entries and selects "any
                    // zone", which fires the zone listener and so refreshes the list.
                    if (position == 0) {
                        if(visibility != null && visibility.get("zones")) {
                            zoneAdapter.clear();
                            zoneAdapter.add(getResources().getString(R.string.register_select_any_zone));
                            zoneAdapter.add(getResources().getString(R.string.register_select_zone));
                            searchZoneSpinner.setAdapter(zoneAdapter);
                            searchZoneSpinner.setSelection(0);
                        }
                    }
                    else {
                        if(visibility != null && visibility.get("zones")){
                            zoneAdapter.clear();
                            zoneAdapter.add(getResources().getString(R.string.register_select_any_zone));
                            int p = searchPlantSpinner.getSelectedItemPosition();
                            // Spinner positions are one above list indexes because entry 0 is
                            // "any". Example: plant spinner at 2 and area at 1 read
                            // plants.get(1).getAreas().get(0).getZones().
                            ArrayList<Hierarchy.Area> areas = hierarchy.getPlants().get(p - 1).getAreas();
                            ArrayList<Hierarchy.Zone> zones = areas.get(position - 1).getZones();
                            if(zones != null && zones.size() != 0) {
                                for (int i = 0; i < zones.size(); i++) {
                                    zoneAdapter.add(zones.get(i).getLabel());
                                }
                            }
                            // The prompt is appended last so the reduced getCount keeps it out of
                            // the dropdown.
                            zoneAdapter.add(getResources().getString(R.string.register_select_zone));
                            searchZoneSpinner.setAdapter(zoneAdapter);
                            // Puts the zone spinner on its prompt after a new area is chosen, so
                            // no zone is preselected.
                            searchZoneSpinner.setSelection(zoneAdapter.getCount());
                        }
                    }
                }
                else {
                    // Area back on its prompt: the zone list is reset and the zone spinner locked
                    // and dimmed until an area is chosen.
                    if(visibility != null && visibility.get("zones")) {
                        zoneAdapter.clear();
                        zoneAdapter.add(getResources().getString(R.string.register_select_any_zone));
                        zoneAdapter.add(getResources().getString(R.string.register_select_zone));
                        searchZoneSpinner.setAdapter(zoneAdapter);
                        searchZoneSpinner.setSelection(zoneAdapter.getCount());
                        searchZoneSpinner.setEnabled(false);
                        searchZoneSpinner.setAlpha(0.5f);
                    }
                }

                // With zones hidden, the zone listener is never driven by area changes, so this
                // listener filters the list itself with zone 0.
                if(visibility != null && !visibility.get("zones")) {
                    int plantPosition = searchPlantSpinner.getSelectedItemPosition();
                    if (plantPosition == searchPlantSpinner.getAdapter().getCount())
                        plantPosition = 0;

                    // The area prompt is treated as "any area" (0) for the query.
                    if (position == areaAdapter.getCount())
                        position = 0;

                    ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> selectedAssets = AssetSettings.getAllSelectedAssets(plantPosition, position, 0);

                    searchAdapter.clear();
                    ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> queriedAssets = new ArrayList<>();

                    if (mSearchView != null && mSearchView.getQuery() != null && mSearchView.getQuery().toString().trim().length() > 0) {
                        String searchQuery = mSearchView.getQuery().toString().trim();
                        for (int i = 0; i < selectedAssets.size(); i++) {
                            if (selectedAssets.get(i).name.toUpperCase().contains(searchQuery.toUpperCase()) || (selectedAssets.get(i).number != null && selectedAssets.get(i).number.toUpperCase().contains(searchQuery.toUpperCase()))) {
                                queriedAssets.add(selectedAssets.get(i));
                            }
                        }
                    } else {
                        queriedAssets = selectedAssets;
                    }
                    searchAdapter.addAll(queriedAssets);
                    searchAdapter.notifyDataSetChanged();
                }
            }


            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        List<String> plants = new ArrayList<String>();
        plants.add(getResources().getString(R.string.register_select_any_plant));
        plants.add(getResources().getString(R.string.register_select_plant));
        final ArrayAdapter<String> plantAdapter = new ArrayAdapter<String>(myActivity, android.R.layout.simple_spinner_item, plants) {
            @Override
            public int getCount() {
                return super.getCount() - 1;
            }
        };
        plantAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        searchPlantSpinner.setAdapter(plantAdapter);
        searchPlantSpinner.setSelection(plantAdapter.getCount());
        searchPlantSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Any real plant entry enables the area spinner; choosing the plant prompt locks
                // it in the else branch.
                if (position != plantAdapter.getCount()) {
                    searchAreaSpinner.setEnabled(true);
                    searchAreaSpinner.setAlpha(1f);

                    // "Any plant" resets the area list and selects "any area", which triggers the
                    // area listener's refresh.
                    if(position == 0) {
                        if(visibility != null && visibility.get("areas")){
                            areaAdapter.clear();
                            areaAdapter.add(getResources().getString(R.string.register_select_any_area));
                            areaAdapter.add(getResources().getString(R.string.register_select_area));
                            searchAreaSpinner.setAdapter(areaAdapter);
                            searchAreaSpinner.setSelection(0);
                        }
                    }
                    else {
                        if(visibility != null && visibility.get("areas")) {
                            areaAdapter.clear();
                            areaAdapter.add(getResources().getString(R.string.register_select_any_area));
                            // Plant position p maps to plant index p - 1; areas of that plant
                            // become the new area entries between "any area" and the prompt.
                            ArrayList<Hierarchy.Area> areas = hierarchy.getPlants().get(position - 1).getAreas();
                            if(areas != null && areas.size() != 0){
                                for(int i = 0 ; i < areas.size() ; i++){
                                    areaAdapter.add(areas.get(i).getLabel());
                                }
                            }
                            areaAdapter.add(getResources().getString(R.string.register_select_area));
                            searchAreaSpinner.setAdapter(areaAdapter);
                            searchAreaSpinner.setSelection(areaAdapter.getCount());
                        }
                    }

                    // With areas hidden, the plant choice alone filters the list, passing 0 for
                    // area and zone.
                    if(visibility != null && !visibility.get("areas")) {
                        ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> selectedAssets = AssetSettings.getAllSelectedAssets(position, 0, 0);
                        searchAdapter.clear();
                        ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> queriedAssets = new ArrayList<>();

                        if (mSearchView != null && mSearchView.getQuery() != null && mSearchView.getQuery().toString().trim().length() > 0) {
                            String searchQuery = mSearchView.getQuery().toString().trim();
                            for (int i = 0; i < selectedAssets.size(); i++) {
                                if (selectedAssets.get(i).name.toUpperCase().contains(searchQuery.toUpperCase()) || (selectedAssets.get(i).number != null && selectedAssets.get(i).number.toUpperCase().contains(searchQuery.toUpperCase()))) {
                                    queriedAssets.add(selectedAssets.get(i));
                                }
                            }
                        }
                        else{
                            queriedAssets = selectedAssets;
                        }
                        searchAdapter.addAll(queriedAssets);
                        searchAdapter.notifyDataSetChanged();
                    }
                }
                else {
                    // Plant back on its prompt: area list reset, area spinner disabled and dimmed;
                    // the asset list is not refiltered here.
                    if(visibility != null && visibility.get("areas")) {
                        areaAdapter.clear();
                        areaAdapter.add(getResources().getString(R.string.register_select_any_area));
                        areaAdapter.add(getResources().getString(R.string.register_select_area));
                        searchAreaSpinner.setAdapter(areaAdapter);
                        searchAreaSpinner.setSelection(areaAdapter.getCount());
                        searchAreaSpinner.setEnabled(false);
                        searchAreaSpinner.setAlpha(0.5f);
                    }
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Links the search box to the hosting activity's searchable configuration.
        mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting and typing both run the same filter, so the list follows each
                // keystroke.
                callSearch(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                callSearch(newText);
                return true;
            }

            // Recomputes the list from the current spinner positions plus the given query, mapping
            // each prompt position to 0 as the spinner listeners do.
            public void callSearch(String query) {
                int plantPosition = searchPlantSpinner.getSelectedItemPosition();
                int areaPosition = 0;
                if(visibility != null && visibility.get("areas")){
                    areaPosition = searchAreaSpinner.getSelectedItemPosition();
                    if(areaPosition == areaAdapter.getCount())
                        areaPosition = 0;
                }
                int zonePosition = 0;
                if(visibility != null && visibility.get("zones")){
                    zonePosition = searchZoneSpinner.getSelectedItemPosition();
                    if(zonePosition == zoneAdapter.getCount())
                        zonePosition = 0;
                }

                ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> selectedAssets;
                // A plant still on its prompt uses the full asset list instead of a filtered one.
                if (plantPosition == plantAdapter.getCount())
                    selectedAssets = AssetSettings.getAllAssets();
                else
                    selectedAssets = AssetSettings.getAllSelectedAssets(plantPosition, areaPosition, zonePosition);

                searchAdapter.clear();
                ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> queriedAssets = new ArrayList<>();
                // Null or blank queries keep every asset from the chosen set; otherwise the same
                // case-insensitive name/number match is applied.
                if (query != null && !query.trim().isEmpty()) {
                    for (int i = 0; i < selectedAssets.size(); i++) {
                        if (selectedAssets.get(i).name.toUpperCase().contains(query.trim().toUpperCase()) ||
                                (selectedAssets.get(i).number != null && selectedAssets.get(i).number.toUpperCase().contains(query.trim().toUpperCase()))){
                            queriedAssets.add(selectedAssets.get(i));
                        }
                    }
                } else {
                    queriedAssets = selectedAssets;
                }

                searchAdapter.addAll(queriedAssets);
                searchAdapter.notifyDataSetChanged();
            }
        });


        RelativeLayout searchContainer = (RelativeLayout) view.findViewById(R.id.register_step5_search_container_screen516);
        searchContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping anywhere in the container toggles the search box between collapsed and
                // expanded.
                if (mSearchView.isIconified()) {
                    mSearchView.setIconified(false);
                } else {
                    mSearchView.setIconified(true);
                }
            }
        });


        mListView = (AbsListView) view.findViewById(R.id.list);
        mListView.setClickable(true);
        // The list starts with every asset currently held by AssetSettings; the loaders refill it
        // once data arrives.
        searchAdapter = new SearchAssetAdapter(getActivity(), AssetSettings.getAllAssets());
        mListView.setAdapter(searchAdapter);
        // Multiple choice lets rows be tapped repeatedly; the highlight itself comes from the
        // adapter's own selection positions, not from the list's checked state.
        mListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset = (ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset) searchAdapter.getItem(i);

                // A tap toggles the asset: its ID in selectedAssetIDs and its row position in the
                // adapter are added or removed together.
                if(selectedAssetIDs.contains(asset.id)){
                    selectedAssetIDs.remove(asset.id);
                    searchAdapter.removeSelection(i);
                    searchAdapter.notifyDataSetChanged();
                    // Once the last selection is cleared, the transfer action is hidden and the
                    // search box and all spinners are usable again.
                    if(selectedAssetIDs.isEmpty()) {
                        transferButton.setVisible(false);
                        mSearchView.setEnabled(true);
                        mSearchView.setClickable(true);
                        searchPlantSpinner.setEnabled(true);
                        searchAreaSpinner.setEnabled(true);
                        searchZoneSpinner.setEnabled(true);
                        searchContainer.setEnabled(true);
                        mSearchView.setVisibility(View.VISIBLE);
                    }
                }
                else{
                    // Selection stores row positions, so the filters and search are locked while
                    // anything is selected; that keeps the list contents, and therefore those
                    // positions, unchanged.
                    selectedAssetIDs.add(asset.id);
                    searchAdapter.addSelection(i);
                    searchAdapter.notifyDataSetChanged();
                    // transferButton is set in onCreateOptionsMenu, which must have run before the
                    // first tap.
                    transferButton.setVisible(true);
                    mSearchView.setEnabled(false);
                    searchContainer.setEnabled(false);
                    mSearchView.setVisibility(View.INVISIBLE);
                    searchPlantSpinner.setEnabled(false);
                    searchAreaSpinner.setEnabled(false);
                    searchZoneSpinner.setEnabled(false);
                }
            }});

        // Stored so the hierarchy callback fetches these same instances when it fills the plant
        // list.
        AssetSettings.getInstance().setPlantAdapter(plantAdapter);
        AssetSettings.getInstance().setSearchPlantSpinner(searchPlantSpinner);
        AssetSettings.getInstance().setSearchAdapter(searchAdapter);

        // Starts the load chain for the account ID read from the key store.
        loadAccountHierarchy516(getAccountId(), view);
        // Requests onCreateOptionsMenu, where the transfer action and account chooser are set up.
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if(AfterDrawerActivity.accounts != null) {
            // One slot fewer than all accounts, as the current account is skipped; names and IDs
            // are written at the same index i so a dialog choice maps straight to its ID.
            final CharSequence[] accounts = new CharSequence[AfterDrawerActivity.accounts.length - 1];
            final String[] accountids = new String[AfterDrawerActivity.accounts.length];
            // Current account ID from the key store, empty string when absent.
            String currentAccountId = KeyStoreController.getKeyStore().getString("accountID", "");
            int i = 0;
            for (MainActivity.Accounts account : AfterDrawerActivity.accounts)
            {
                if(!account.id.equals(currentAccountId))
                {
                    accounts[i] = account.name;
                    accountids[i] = account.id;
                    i++;
                }
            }

            inflater.inflate(R.menu.menu_transfer_asset, menu);
            transferButton = menu.findItem(R.id.transfer);
            // Hidden until the first row is selected.
            transferButton.setVisible(false);
            transferButton.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // Builds the account chooser on the UI thread each time the action is tapped.
                    myActivity.runOnUiThread(new Runnable() {
                        public void run() {
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(myActivity);
                        dialogBuilder.setTitle(getString(R.string.transfer_asset_to));
                        dialogBuilder.setCancelable(true);
                        dialogBuilder.setItems(accounts, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // The dialog's index i points into the same slots filled for
                                    // names and IDs above.
                                    transferToAccount = accountids[i];
                                    Bundle b = new Bundle();
                                    b.putString("accountid", transferToAccount);
                                    // The next screen receives the target account under
                                    // "accountid" and the chosen asset IDs under "id".
                                    b.putStringArrayList("id", selectedAssetIDs);
                                    TransferAssetFragment2 transferAssetFragment2 = new TransferAssetFragment2();
                                    transferAssetFragment2.setArguments(b);
                                    // Replaces the content frame and adds to the back stack, so
                                    // Back returns to this selection screen.
                                    FragmentTransaction fragmentTransaction = getFragmentManager()
                                            .beginTransaction();
                                    {fragmentTransaction.replace(R.id.content_frame, transferAssetFragment2)
                                            .addToBackStack(null).commit();}
                                    }
                        });
                        AlertDialog alert11 = dialogBuilder.create();
                        alert11.show();
                    }
                    });
                    return true;
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the shared AssetSettings state when this view goes away.
        AssetSettings.resetAllFields();
    }

    void loadAccountHierarchy516(final String accountId, final View view) {
        ITTiAlertGetiAlertData.getUserAccountHierarchy(accountId, new OnUserInfoCompletionHandler() {
            @Override
            public void onResponse(String errorMessage, final Object response) {
                // The response can arrive after the user has left; views are only touched while
                // the activity is attached and the fragment is visible.
                if (myActivity != null && isVisible()) {
                    // Adapters and spinner stored at the end of onCreateView, used here instead of
                    // the local ones.
                    final ArrayAdapter<String> plantAdapter = AssetSettings.getInstance().getPlantAdapter();
                    searchPlantSpinner = AssetSettings.getInstance().getSearchPlantSpinner();
                    final SearchAssetAdapter adapter = (SearchAssetAdapter) AssetSettings.getInstance().getSearchAdapter();

                    if (errorMessage == null && response instanceof ITTiAlertGetiAlertData.GetAccountHierarchyResponse.Data) {
                        ITTiAlertGetiAlertData.GetAccountHierarchyResponse.Data data = (ITTiAlertGetiAlertData.GetAccountHierarchyResponse.Data) response;
                        // The hierarchy is kept here for the spinner listeners and also handed to
                        // Hierarchy and AssetSettings.
                        hierarchy = data.hierarchy;
                        Hierarchy.setHierarchyForCurrentAccount(hierarchy);
                        AssetSettings.setHierarchy(hierarchy);

                        visibility = hierarchy.getVisibility();
                        // Plant labels are inserted before the prompt. Example: plants A and B
                        // give ["any plant", "A", "B", "select plant"], so getCount is 3 and
                        // selection 3 shows the prompt.
                        if(visibility != null && visibility.get("plants")) {
                            ArrayList<Hierarchy.Plant> plants = hierarchy.getPlants();

                            if (plants != null && plants.size() != 0) {
                                plantAdapter.remove(getResources().getString(R.string.register_select_plant));
                                for (int i = 0; i < plants.size(); i++)
                                    plantAdapter.add(plants.get(i).getLabel());
                                plantAdapter.add(getResources().getString(R.string.register_select_plant));
                            }
                        }
                        // Hidden zones remove the zone spinner and its divider and shrink the row
                        // to weight 2.
                        if (!visibility.get("zones")) {
                            view.findViewById(R.id.spinner_step5_screen516_zone).setVisibility(View.GONE);
                            view.findViewById(R.id.line2).setVisibility(View.GONE);
                            LinearLayout ll = (LinearLayout) view.findViewById(R.id.register_step5_spinner_container_screen516);
                            ll.setWeightSum(2);
                        }
                        // Hidden areas remove the area spinner and its divider; weight 1 leaves
                        // only the plant spinner.
                        if (!visibility.get("areas")) {
                            view.findViewById(R.id.spinner_step5_screen516_area).setVisibility(View.GONE);
                            view.findViewById(R.id.line).setVisibility(View.GONE);
                            LinearLayout ll = (LinearLayout) view.findViewById(R.id.register_step5_spinner_container_screen516);
                            ll.setWeightSum(1);
                        }
                        // Re-attaching the adapter and selecting the prompt shows the refreshed
                        // plant list with nothing chosen.
                        searchPlantSpinner.setAdapter(plantAdapter);
                        searchPlantSpinner.setSelection(plantAdapter.getCount());
                        // Next step of the chain; the progress dialog stays up until a later step
                        // dismisses it.
                        loadAccountAssets(adapter);
                    } else {
                        // On a failed hierarchy request the chain stops here: dialog closed, plant
                        // spinner reset, error shown.
                        dialog.dismiss();
                        searchPlantSpinner.setAdapter(plantAdapter);
                        searchPlantSpinner.setSelection(plantAdapter.getCount());
                        Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
            }
            public void onCompletion(String errorMessage, JSONObject response) {
            }
        });
    }

    private void loadAccountAssets(final TransferAssetFragment.SearchAssetAdapter adapter){
        // Assets are loaded for the account stored under "accountID", the same key used by
        // getAccountId.
        final String accountID = KeyStoreController.getKeyStore().getString("accountID", "");
        ITTiAlertGetiAlertData.getUserAccountAssets(accountID, new OnUserInfoCompletionHandler() {
            @Override
            public void onResponse(String errorMessage, final Object response) {
                if (myActivity != null && isVisible()) {
                    if (errorMessage == null && response instanceof JsonArray) {
                        // Replacing the stored assets and linking them to asset trains runs on the
                        // database handler. The dropdown request starts on the UI thread once this
                        // work is done.
                        databaseHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Stored assets for the account are deleted before the new ones
                                // are written, so the store matches this response.
                                dbHelper.deleteAssets(accountID);
                                ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assets = new ArrayList<>();
                                Gson gson = new Gson();
                                for (JsonElement element : ((JsonArray) response)) {
                                    ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset = gson.fromJson(element, ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset.class);
                                    // Each element is stored as its JSON text along with its id,
                                    // asBuilt and assetTrainId fields.
                                    String stringElement = gson.toJson(element);
                                    dbHelper.addAsset(asset.id, asset.asBuilt, stringElement, accountID,asset.assetTrainId);
                                    asset.setAssetData((JsonObject)element);
                                    assets.add(asset);
                                }
                                // Asset trains and assets are read back from the database and
                                // passed to AssetSettings together, after every asset has been
                                // written.
                                AssetSettings.relateAssetTrainsAndAssets(dbHelper.getAllAssetTrains(accountID), dbHelper.getAllAssets(accountID));
                                // The dropdown request and its view updates are posted to the main
                                // looper.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadAssetDropDownValues516();
                                    }
                                });
                            }
                        });
                    } else if (errorMessage != null && errorMessage.equals("not found") && response == null) {
                        // "not found" with no body means the account has no assets: stored assets
                        // are cleared and the empty-state text replaces the list.
                        dialog.dismiss();
                        dbHelper.deleteAssets(accountID);
                        AssetSettings.setAllAssets(new ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset>());
                        adapter.clear();
                        adapter.addAll(AssetSettings.getAllAssets());
                        adapter.notifyDataSetChanged();
                        mListView.setVisibility(View.GONE);
                        noAssets.setVisibility(View.VISIBLE);
                        noAssets.setTypeface(Typeface.createFromAsset(myActivity.getAssets(), "fonts/BlenderPro-Book.ttf"));
                    } else {
                        // Any other failure keeps whatever assets AssetSettings already holds,
                        // shows the empty state only if that list is empty, and shows the error.
                        dialog.dismiss();
                        adapter.clear();
                        adapter.addAll(AssetSettings.getAllAssets());
                        adapter.notifyDataSetChanged();
                        if(AssetSettings.getAllAssets().isEmpty()) {
                            mListView.setVisibility(View.GONE);
                            noAssets.setVisibility(View.VISIBLE);
                            noAssets.setTypeface(Typeface.createFromAsset(myActivity.getAssets(), "fonts/BlenderPro-Book.ttf"));
                        }
                        Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
            }
            public void onCompletion(String errorMessage, JSONObject response) {
            }
        });
    }
    private void loadAssetDropDownValues516(){
        ITTiAlertGetiAlertData.getUserAssetDropDownValues(new OnUserInfoCompletionHandler() {
            @Override
            public void onResponse(String errorMessage, Object response) {
                if(myActivity != null && isVisible()) {
                    // Last step of the chain, so the progress dialog closes here whatever the
                    // outcome.
                    dialog.dismiss();
                    if (errorMessage == null && response instanceof HashMap) {
                        Gson gson = new Gson();
                        // The HashMap response is serialised and reparsed to get a Gson JsonObject
                        // for path navigation; a parse failure leaves data null and skips the
                        // dropdown update.
                        String s = gson.toJson(response);
                        JsonElement data = null;
                        JsonParser parser = new JsonParser();
                        try {
                            data = parser.parse(s).getAsJsonObject();
                        }catch (Exception e)
                        {
                        }
                        if(data!=null) {
                            // Driver and equipment types come from "localized"; manufacturers come
                            // from the "equipmentType" array under "all" then "manufacturer".
                            JsonArray driverType = ((JsonObject) data).getAsJsonObject("localized").getAsJsonArray("driverType");
                            JsonArray equipmentType = ((JsonObject) data).getAsJsonObject("localized").getAsJsonArray("equipmentType");
                            JsonArray manufacturer = ((JsonObject) data).getAsJsonObject("all").getAsJsonObject("manufacturer").getAsJsonArray("equipmentType");
                            // Type tokens keep the generic element types so Gson builds DropDown
                            // objects rather than plain maps.
                            TypeToken dropDownListToken = new TypeToken<ArrayList<ITTiAlertGetiAlertData.GetAssetDropDownValuesResponse.DropDown>>() {
                            };
                            TypeToken manufacturerToken = new TypeToken<ArrayList<HashMap<String, ArrayList<ITTiAlertGetiAlertData.GetAssetDropDownValuesResponse.DropDown>>>>() {
                            };
                            // The three lists are stored only if all three parse; an exception
                            // leaves the earlier AssetSettings values in place.
                            try {
                                ArrayList<ITTiAlertGetiAlertData.GetAssetDropDownValuesResponse.DropDown> driverTypes = gson.fromJson(driverType, dropDownListToken.getType());
                                ArrayList<ITTiAlertGetiAlertData.GetAssetDropDownValuesResponse.DropDown> equipmentTypes = gson.fromJson(equipmentType, dropDownListToken.getType());
                                ArrayList<HashMap<String, ArrayList<ITTiAlertGetiAlertData.GetAssetDropDownValuesResponse.DropDown>>> manufacturers = gson.fromJson(manufacturer, manufacturerToken.getType());
                                AssetSettings.setDriverTypes(driverTypes);
                                AssetSettings.setEquipmentTypes(equipmentTypes);
                                AssetSettings.setManufacturers(manufacturers);
                            } catch (Exception e) {
                            }
                        }
                    }
                    // The list is refilled from AssetSettings whether or not the dropdown request
                    // succeeded.
                    searchAdapter.clear();
                    searchAdapter.addAll(AssetSettings.getAllAssets());
                    searchAdapter.notifyDataSetChanged();
                    if(errorMessage!= null)
                    Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onCompletion(String s, JSONObject jsonObject) {

            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Keeps the host as AfterDrawerActivity; the callbacks check this field before touching
        // views.
        myActivity = (AfterDrawerActivity) activity;
    }

    public String getAccountId() {
        String id;
        // Empty string when the key store has no account ID.
        id = KeyStoreController.getKeyStore().getString("accountID", "");
        return id;
    }

    /**
     * List adapter that draws asset rows and tracks highlighted row positions; getCount and
     * getItem read its own assets field rather than the superclass.
     */
    public class SearchAssetAdapter extends ArrayAdapter {

        public Typeface mTypeFaceBold;
        private Context context;
        private ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assets;
        /**
         * Row positions currently highlighted, in the order they were added.
         */
        private ArrayList<Integer> selections = new ArrayList<>();

        public SearchAssetAdapter(Context context,
                                  ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> hashMaps) {
            super(context, R.layout.search_asset_item, hashMaps);
            this.context = context;
            assets = hashMaps;
            // The bold font is loaded once per adapter, not per row.
            mTypeFaceBold = Typeface.createFromAsset(getContext().getAssets(), "fonts/BlenderPro-Bold.ttf");
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            // Recycled rows are reused; only a missing one is inflated.
            if (view == null){
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.search_asset_item, parent, false);
            }
            // Every row sets its background, so a recycled row never keeps another row's
            // highlight.
            if(selections.contains(position)){
                view.setBackgroundColor(Color.parseColor("#558B9FE9"));
            }
            else{
                view.setBackgroundColor(Color.parseColor("#ffffff"));
            }
            final ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset = assets.get(position);

            TextView asset_name = (TextView) view.findViewById(R.id.asset_name);
            asset_name.setTypeface(mTypeFaceBold);
            TextView asset_number = (TextView) view.findViewById(R.id.asset_number);
            TextView equipment_type = (TextView) view.findViewById(R.id.equipment_type);
            TextView manufacturer_type = (TextView) view.findViewById(R.id.manufacturer);

            asset_name.setText(asset.name);

            // Joins number, manufacturer number and speed with ", ", skipping null or empty parts.
            // Example: number "A1", empty manufacturer number, speed "1500" gives "A1, 1500".
            String asset_numberTV = "";
            if(asset.number != null && !(asset.number.isEmpty())){
                asset_numberTV += asset.number;
            }
            if(asset.manufacturerNumber != null && !(asset.manufacturerNumber.isEmpty())){
                if( !asset_numberTV.isEmpty() )
                    asset_numberTV += ", ";
                asset_numberTV += asset.manufacturerNumber;
            }
            if(asset.speed != null && !(asset.speed.isEmpty())){
                if( !asset_numberTV.isEmpty() )
                    asset_numberTV += ", ";
                asset_numberTV += asset.speed;
            }


            asset_number.setText(asset_numberTV);
            // Equipment type -1 shows the free-text equipmentTypeOther; other codes are resolved
            // by AssetSettings; null shows "-".
            if(asset.equipmentType != null) {
                if (asset.equipmentType != -1)
                    equipment_type.setText(AssetSettings.getEquipmentTypeName(asset.equipmentType));
                else
                    equipment_type.setText(asset.equipmentTypeOther);
            }
            else{
                equipment_type.setText("-");
            }
            // A manufacturer of "Other" shows the free-text manufacturerOther instead.
            if(asset.manufacturer != null) {
                if (!(asset.manufacturer.equals("Other")))
                    manufacturer_type.setText(asset.manufacturer);
                else
                    manufacturer_type.setText(asset.manufacturerOther);
            }

            return view;
        }
        @Override
        public int getCount() {
            return assets.size();
        }

        @Override
        public Object getItem(int i) {
            return assets.get(i);
        }

        public void  addSelection(int index){
            selections.add(index);
        }

        public void removeSelection(int index){
            // Boxing makes this remove the stored value, not the element at that index. Example:
            // with selections [5], remove(5) as an int would throw, while Integer.valueOf(5)
            // removes the 5.
            selections.remove(Integer.valueOf(index));
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as the item ID.
            return i;
        }

        @Override
        public int getItemViewType(int i) {
            // All rows use the same layout, so there is one view type, matching getViewTypeCount.
            return 0;
        }

        @Override
        public int getViewTypeCount() {

            return 1;
        }
    }
}
