/*
 * Shows the account's assets for the active peripheral and lets the user pick one. The list is
 * narrowed by plant, area and zone spinners, a search query and a numeric component type mode.
 * onCreate reads the peripheral from ScanScreenHelper and flags from the intent extras, then
 * builds the hierarchy spinners, the search view and the asset list, in that order. Every refresh
 * path ends in filterSelectedAssetsByQueryTextAndComponentType, which rewrites the shared
 * searchAdapter using the current spinner positions, queryText and componentTypeMode. Tapping an
 * asset does one of three things, chosen by fromAssetTrainScreen and
 * moveAssetToAnExistingAssetTrain: it hands the asset to SelectAssetScreenHelper and closes, shows
 * a toast for an asset already chosen, or opens AssetTrainScreenActivity for the asset's train.
 */
package com.melvenia.charilaolaliotis.iAlert.diagnostics;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.transition.Explode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.models.AssetTrain;
import com.melvenia.charilaolaliotis.iAlert.dialog.SimpleDialog;
import com.melvenia.charilaolaliotis.iAlert.dummy.CustomSpinnerSelection;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;
import com.melvenia.iAlert.equipactivities.AssetSettings;
import com.melvenia.iAlert.equipactivities.Hierarchy;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Select/Attach Asset Screen
 */
public class SelectAssetScreenActivity extends AppCompatActivity implements RadioGroup.OnCheckedChangeListener {

    private LEPacket packet;

    private Handler mHandler;


    /**
     * Asset and asset ID already attached to the active peripheral, copied from it in onCreate.
     */
    private ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset peripheralAsset;
    private String peripheralAssetID = "";


    private Handler databaseHandler;
    private DBHelper dbHelper;
    private ITTPeripheral peripheral;

    private String deviceName;

    private ITTPeripheral.SensorType sensorType;
    /**
     * Read from the componentTypeMode extra, which is 0 when the extra is absent. It is passed to
     * AssetTrainScreenHelper on every list refresh and is read again by the item click handler to
     * build the equipment type string.
     */
    private int componentTypeMode;
    private int componentTypeMode1;

    private RadioButton drivenButton;
    private RadioButton driverButton;
    private RadioButton intermediateButton;


    private AssetTrain assetTrain;


    /**
     * Set only when the peripheral has an asset train; otherwise this and assets stay null.
     */
    private String assetTrainID;

    /**
     * Launch flags from the intent extras. Each is false when its key is missing, so a launch
     * without extras takes the plain selection path in the item click handler.
     */
    private boolean fromAssetTrainScreen;
    private boolean moveAssetToAnExistingAssetTrain;
    private boolean launchedFromRegistration;


    private SearchView mSearchView;
    private AbsListView mListView;
    /**
     * The list most recently produced by filtering, i.e. the rows the user currently sees.
     */
    private ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> shownListAssets;
    private SearchAssetAdapter searchAdapter;


    private List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assets;


    private String createNewDrivenTitle;
    private String createNewDriverTitle;
    private String createNewIntermediateTitle;
    private String createTotallyNewAssetTitle;

    private SegmentedGroup componentTypeContainer;

    /**
     * Last text received from the search view. It starts as an empty string, so the first filter
     * keeps every asset that passes the component type check.
     */
    private String queryText;

    private Hierarchy hierarchy;
    /**
     * Colours loaded in onCreate. backgroundColor tints the prompt and "any" spinner entries, and
     * the other two colour the highlighted and plain rows of each dropdown.
     */
    int backgroundColor, selectionColor, nonSelectionColor;
    private TextView titleView;
    /**
     * Keyed by "plants", "areas" and "zones". It is null when AssetSettings has no hierarchy, and
     * then every visibility branch below is skipped, so the spinners keep only their "any" and
     * prompt entries.
     */
    private HashMap<String, Boolean> visibility;
    /**
     * All three adapters follow one layout: index 0 is the "any" entry, the last index is a prompt
     * entry that getCount hides, and any hierarchy labels sit between them.
     */
    private ArrayAdapter<String> zoneAdapter;
    private ArrayAdapter<String> areaAdapter;
    private ArrayAdapter<String> plantAdapter;

    private Spinner searchPlantSpinner;
    private Spinner searchAreaSpinner;
    private Spinner searchZoneSpinner;

    private Button createNewButton;
    private SimpleDialog dialog;

    private Typeface fontBook, fontBold, fontNormal;


    @Override
    protected void onCreate (Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        dbHelper = DBHelper.getInstance();



        // The active peripheral must already be set before this screen starts. Its sensor type
        // drives the component type filter, and its title is kept as deviceName.
        peripheral = ScanScreenHelper.getActivePeripheral();
        sensorType = peripheral.getSensorType();

        deviceName = peripheral.getItemTitle();


        // read the bundle data that came with the intent

        Bundle mBundle = getIntent().getExtras();

        // Bundle.getBoolean and getInt return false and 0 for missing keys, so absent extras fall
        // back to those defaults.
        fromAssetTrainScreen = mBundle.getBoolean("fromAssetTrainScreen");

        moveAssetToAnExistingAssetTrain = mBundle.getBoolean("moveAssetToAnExistingAssetTrain");
        launchedFromRegistration = mBundle.getBoolean("launchedFromRegistration");

        componentTypeMode = mBundle.getInt("componentTypeMode");



        // The peripheral's asset train is optional; the ID and asset list are copied only when it
        // exists.
        assetTrain = peripheral.getAssetTrain();

        if(assetTrain != null){

            assetTrainID = assetTrain.assetTrainId;
            assets = assetTrain.getAssets();
        }


        peripheralAsset = peripheral.getAsset();
        peripheralAssetID = peripheral.getAssetID();


        // The Blender fonts are loaded from the APK's assets once. fontBold is used for the action
        // bar title and the "any" dropdown entries, and fontNormal for every other dropdown row.
        AssetManager mgr = this.getAssets();
        fontBook = Typeface.createFromAsset(mgr, "fonts/BlenderPro-Book.ttf");
        fontBold = Typeface.createFromAsset(mgr, "fonts/BlenderPro-Bold.ttf");
        fontNormal = Typeface.defaultFromStyle(Typeface.NORMAL);



        // Colours are resolved once here, because the spinner adapters read them on every row they
        // render.
        backgroundColor = ContextCompat.getColor(this, com.norreria.iAlert.R.color.header_list_background);
        selectionColor = ContextCompat.getColor(this, com.norreria.iAlert.R.color.selection_color);
        nonSelectionColor = ContextCompat.getColor(this, androidx.appcompat.R.color.primary_material_light);

        databaseHandler = DBHelper.getDatabaseHandler();

        // Handler bound to the thread running onCreate, which is the main thread for an activity.
        mHandler = new Handler();


        ActionBar actionBar = getSupportActionBar();
        actionBar.setElevation(0);



        // The layout must be set before the findViewById calls below and in the three setup
        // methods.
        setContentView(com.norreria.iAlert.R.layout.activity_select_asset_screen);



        // keep the layout unchanged when the soft keyboard is shown
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);



        // The title is set both as the activity title and on the custom action bar text view.
        // Because the default title display is turned off below, it appears only once, centred and
        // in the bold font.
        String actionBarTitle = getResources().getString(com.norreria.iAlert.R.string.select_asset_screen_title);

        setTitle(actionBarTitle);

        // Inflated without a parent, so the ActionBar.LayoutParams built next decide its size and
        // centre gravity.
        View customNav = getLayoutInflater().inflate(com.norreria.iAlert.R.layout.actionbar_titletext_layout, null);
        TextView actionBartextView = (TextView) customNav.findViewById(com.norreria.iAlert.R.id.actionbar_textview);

        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);

        ActionBar actionBar1= getSupportActionBar();


        actionBar1.setCustomView(customNav, params);
        actionBar1.setDisplayShowCustomEnabled(true);
        actionBar1.setDisplayShowTitleEnabled(false);
        actionBar1.setDisplayHomeAsUpEnabled(true);
        actionBartextView.setTypeface(fontBold);
        actionBartextView.setText(actionBarTitle);


        actionBar.setHomeButtonEnabled(true);

        // The exit transition uses an explode effect when this activity launches another one, such
        // as the asset train screen.
        Explode explode = new Explode();
        getWindow().setExitTransition(explode);

        // Phones are locked to portrait; tablets may rotate freely.
        boolean isTablet = getResources().getBoolean(com.norreria.iAlert.R.bool.isTablet);

        if(!isTablet){   setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); }

        titleView = (TextView) this.findViewById(com.norreria.iAlert.R.id.select_asset_screen_title);

        // The hierarchy may be null. The line below recomputes visibility either way, so it ends
        // up null whenever there is no hierarchy.
        hierarchy = AssetSettings.getHierarchy();
        if(hierarchy != null) {
            visibility = hierarchy.getVisibility();

        }

        visibility = hierarchy != null ? hierarchy.getVisibility() : null;


        // queryText is reset before any listener can run, so the first filter matches on component
        // type only.
        queryText = "";


        // The spinners and the search view are wired before the list exists. Their callbacks all
        // go through filterSelectedAssetsByQueryTextAndComponentType, which relies on the
        // searchAdapter that setUpListOfAssets creates.
        setUpHierarchySpinners();
        setUpSearchView();
        setUpListOfAssets();

    }

    private void setComponentTypeMode(){

        if(componentTypeMode1 == 1){
            componentTypeMode = 2;

            driverButton.setChecked(true);

        }
        else if(componentTypeMode1 == 2){
            componentTypeMode = 3;

            intermediateButton.setChecked(true);

        }
        else if(componentTypeMode1 == 3){
            componentTypeMode = 1;

            drivenButton.setChecked(true);

        }
    }

    /**
     * Maps componentTypeMode1 to the matching tab label, or to an empty string for any value
     * outside 1 to 3, and formats it into the dialog message.
     */
    private void showAttentionDialog(){

        // assume DRIVEN = 1
        int componentTypeMode1 = this.componentTypeMode1;
        String selectedComponentTypeFromPrevScreen;


        if(componentTypeMode1 == 1){
            selectedComponentTypeFromPrevScreen = getString(com.norreria.iAlert.R.string.select_asset_screen_tab_driven);
        }
        else if(componentTypeMode1 == 2){
            selectedComponentTypeFromPrevScreen = getString(com.norreria.iAlert.R.string.select_asset_screen_tab_driver);
        }
        else if(componentTypeMode1 == 3){
            selectedComponentTypeFromPrevScreen = getString(com.norreria.iAlert.R.string.select_asset_screen_tab_intermediate);
        }
        else{
            selectedComponentTypeFromPrevScreen = "";
        }


        final String message = getString(com.norreria.iAlert.R.string.select_asset_screen_dialog_message, selectedComponentTypeFromPrevScreen);



        (new AlertDialog.Builder(this))
                .setTitle(com.norreria.iAlert.R.string.select_asset_screen_dialog_title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    // Empty listener: pressing OK only dismisses the dialog.
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .show();

    }



    /**
     * Reuses the shared action bar menu but hides five of its items, so only the remaining entries
     * appear on this screen. Returning true makes the menu show.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(com.norreria.iAlert.R.menu.menu_after_drawer, menu);

        menu.findItem(com.norreria.iAlert.R.id.action_login).setVisible(false);
        menu.findItem(com.norreria.iAlert.R.id.action_refresh).setVisible(false);
        menu.findItem(com.norreria.iAlert.R.id.action_diagnostics).setVisible(false);
        menu.findItem(com.norreria.iAlert.R.id.action_export).setVisible(false);
        menu.findItem(com.norreria.iAlert.R.id.action_save).setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // the Home/Up button closes the screen
        int id = item.getItemId();

        // The Home/Up arrow closes this screen. Every other item is passed to the superclass.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets componentTypeMode from whichever of the three buttons is checked, leaving it unchanged
     * if none is checked. It then rebuilds the hierarchy positions the same way callSearch does
     * and refreshes the list and the create button title.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

        if(drivenButton.isChecked()){
            componentTypeMode = 1;
        }
        else if(driverButton.isChecked()) {
            componentTypeMode = 2;
        }
        else if(intermediateButton.isChecked()){
            componentTypeMode = 3;
        }


        ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assets;

        int plantPosition = searchPlantSpinner.getSelectedItemPosition();
        int areaPosition = 0;
        // this extra code takes care of the visibility rules ..
        if (visibility != null && visibility.get("areas")) {
            areaPosition = searchAreaSpinner.getSelectedItemPosition();
            areaPosition = areaPosition != areaAdapter.getCount() ? areaPosition : 0;
        }
        int zonePosition = 0;
        // this extra code takes care of the visibility rules ..
        if (visibility != null && visibility.get("zones")) {
            zonePosition = searchZoneSpinner.getSelectedItemPosition();
            zonePosition = zonePosition != zoneAdapter.getCount() ? zonePosition : 0;
        }
        // While the plant spinner shows its prompt, the hierarchy filter is skipped and every
        // asset is used.
        if (plantPosition == plantAdapter.getCount()) {
            assets = AssetSettings.getAllAssets();
        } else {

            assets = AssetSettings.getAllSelectedAssets(plantPosition, areaPosition, zonePosition);
        }

        filterSelectedAssetsByQueryTextAndComponentType(assets);
        setCreateNewButtonTitle();
    }

    /**
     * Builds the zone, area and plant spinners in that order, each with an adapter whose trailing
     * prompt entry is hidden by getCount. Selecting a plant repopulates the areas, and selecting
     * an area repopulates the zones. The asset list is refreshed by the zone spinner, or by a
     * higher spinner when the level below it is hidden.
     */
    private void setUpHierarchySpinners() {
        searchZoneSpinner = (CustomSpinnerSelection) findViewById(com.norreria.iAlert.R.id.spinner_step5_screen516_zone);
        // Starts with only the "any" and prompt entries; zone labels are inserted between them
        // once an area is chosen.
        final List<String> zoneList = new ArrayList<>();
        zoneList.add(getResources().getString(com.norreria.iAlert.R.string.register_select_any_zone));

        zoneList.add(getResources().getString(com.norreria.iAlert.R.string.register_select_zone));

        zoneAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, zoneList) {
            // Tracks the last position rendered by getView. That is the item shown in the closed
            // spinner, so getDropDownView can highlight the current row.
            private int selection = zoneList.size() - 1;

            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // zoneList is the adapter's backing list, so after the clear and add calls in the
                // area listener, size() - 1 still points at the prompt entry. The prompt is drawn
                // larger, in backgroundColor, and at 0.8 alpha while the spinner is enabled.
                if (position == zoneList.size() - 1) {
                    if (searchZoneSpinner.isEnabled()) {
                        ((TextView) view).setAlpha(0.8f);
                    }

                    TextView textViewCont = (TextView) view;
                    textViewCont.setTextSize(19);
                    textViewCont.setTextColor(backgroundColor);

                } else {
                    if (searchZoneSpinner.isEnabled()) {
                        ((TextView) view).setAlpha(1f);
                    }
                    TextView textViewCont = (TextView) view;
                    textViewCont.setTextSize(16);
                    textViewCont.setTextColor(0xDE000000);

                }
                ((TextView) view).setPadding(14, 0, -14, 0);
                this.selection = position;
                return view;
            }

            @Override
            public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                // Position 0, the "any" entry, is bold and larger in the dropdown to set it apart
                // from real zone labels.
                if (position == 0) {
                    TextView textViewCont = (TextView) view;
                    textViewCont.setTextSize(20);
                    textViewCont.setTypeface(fontBold);
                    textViewCont.setTextColor(backgroundColor);

                } else {
                    TextView textViewCont = (TextView) view;
                    textViewCont.setTextSize(16);
                    textViewCont.setTypeface(fontNormal);
                    textViewCont.setTextColor(0xDE000000);

                }
                // Only the row matching the current selection gets the highlight colour; every
                // other row is reset, because dropdown views are recycled.
                if (position == selection) {
                    view.setBackgroundColor(selectionColor);
                } else {
                    view.setBackgroundColor(nonSelectionColor);
                }
                return view;
            }

            @Override
            public int getCount() {
                // Reports one item fewer than the list holds, so the prompt never appears in the
                // dropdown but can still be selected by index. Example: with just the "any" and
                // prompt entries getCount() is 1, and setSelection(1) shows the prompt.
                return (super.getCount() - 1);
            }
        };
        zoneAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        searchZoneSpinner.setAdapter(zoneAdapter);
        // The spinner starts on the hidden prompt entry.
        searchZoneSpinner.setSelection(zoneAdapter.getCount());
        searchZoneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                int plantPosition = searchPlantSpinner.getSelectedItemPosition();
                // A plant prompt selection becomes 0, so the hierarchy query treats it as any
                // plant.
                if (plantPosition == searchPlantSpinner.getAdapter().getCount ()) plantPosition = 0;

                int areaPosition = 0;
                if (visibility != null && visibility.get("areas")) {
                    areaPosition = searchAreaSpinner.getSelectedItemPosition();
                    // this extra code takes care of the visibility rules ..
                    if (areaPosition == searchAreaSpinner.getAdapter().getCount ()) areaPosition = 0;
                }

                // When zones are visible, the zone prompt becomes 0. When zones are hidden, the
                // raw position is passed on.
                int zonePosition = position;
                if (visibility != null && visibility.get("zones")) {
                    // this extra code takes care of the visibility rules ..
                    zonePosition = position != zoneAdapter.getCount() ? position : 0;


                }

                // The zone spinner always queries by hierarchy position, unlike callSearch, which
                // switches to every asset while the plant shows its prompt.
                ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assets = AssetSettings.getAllSelectedAssets(plantPosition, areaPosition, zonePosition);

                filterSelectedAssetsByQueryTextAndComponentType(assets);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // When zones are hidden, the zone column and its separator are removed, and the
        // container's weight sum drops to 2 for the remaining two spinners.
        if (visibility != null && !visibility.get("zones")) {
            View zoneLayout = findViewById(com.norreria.iAlert.R.id.register_step5_zonespinner_container_screen516);
            zoneLayout.setVisibility(View.GONE);
            TextView line = (TextView) findViewById(com.norreria.iAlert.R.id.line_1);
            line.setVisibility(View.GONE);
            LinearLayout container = (LinearLayout) findViewById(com.norreria.iAlert.R.id.register_step5_spinner_container_screen516);
            container.setWeightSum(2f);

        }


        searchAreaSpinner = (CustomSpinnerSelection) findViewById(com.norreria.iAlert.R.id.spinner_step5_screen516_area);
        final List<String> areaList = new ArrayList<>();
        areaList.add(getResources().getString(com.norreria.iAlert.R.string.register_select_any_area));
        areaList.add(getResources().getString(com.norreria.iAlert.R.string.register_select_area));

        areaAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, areaList) {
            // Same selection tracking as in the zone adapter.
            private int selection = areaList.size() - 1;

            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // areaList backs areaAdapter, so after the plant listener refills it, size() - 1
                // is still the prompt.
                if (position == areaList.size() - 1) {
                    if (searchAreaSpinner.isEnabled()) {
                        ((TextView) view).setAlpha(0.8f);
                    }
                    TextView textViewCont = (TextView) view;
                    textViewCont.setTextSize(19);
                    textViewCont.setTextColor(backgroundColor);

                } else {
                    if (searchAreaSpinner.isEnabled()) {
                        ((TextView) view).setAlpha(1f);
                    }
                    TextView textViewCont = (TextView) view;
                    textViewCont.setTextSize(16);
                    textViewCont.setTextColor(0xDE000000);

                }
                ((TextView) view).setPadding(24, 0, -8, 0);
                this.selection = position;
                return view;
            }

            @Override
            public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                if (position == 0) {
                    TextView textViewCont = (TextView) view;
                    textViewCont.setTextSize(20);
                    textViewCont.setTypeface(fontBold);
                    textViewCont.setTextColor(backgroundColor);

                } else {
                    TextView textViewCont = (TextView) view;
                    textViewCont.setTextSize(16);
                    textViewCont.setTypeface(fontNormal);
                    textViewCont.setTextColor(0xDE000000);

                }
                if (position == selection) {
                    view.setBackgroundColor(selectionColor);
                } else {
                    view.setBackgroundColor(nonSelectionColor);
                }
                return view;
            }

            @Override
            public int getCount() {
                return (super.getCount() - 1);
            }
        };
        areaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        searchAreaSpinner.setAdapter(areaAdapter);
        searchAreaSpinner.setSelection(areaAdapter.getCount());
        searchAreaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {


                ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assets = null;

                int plantPosition = searchPlantSpinner.getSelectedItemPosition();

                int areaPosition = position;

                int zonePosition = 0;


                // A real area or "any area" was picked, so the zone spinner is enabled again and
                // shown at full opacity.
                if (position != areaAdapter.getCount()) {
                    searchZoneSpinner.setEnabled(true);
                    searchZoneSpinner.setAlpha(1f);
                    // "Any area" resets zones to the "any" and prompt entries and selects "any
                    // zone" at index 0, not the prompt.
                    if (position == 0) {
                        if(visibility != null && visibility.get("zones")){
                            zoneAdapter.clear();
                            zoneAdapter.add(getResources().getString(com.norreria.iAlert.R.string.register_select_any_zone));
                            zoneAdapter.add(getResources().getString(com.norreria.iAlert.R.string.register_select_zone));
                            searchZoneSpinner.setAdapter(zoneAdapter);
                            searchZoneSpinner.setSelection(0);
                        }
                    } else {

                        if(visibility != null && visibility.get("zones")){

                            zoneAdapter.clear();
                            zoneAdapter.add(getResources().getString(com.norreria.iAlert.R.string.register_select_any_zone));
                            int plant= searchPlantSpinner.getSelectedItemPosition();
                            // Index 0 in both the plant and area spinners is the "any" entry, so
                            // each spinner position minus 1 indexes the hierarchy lists. Example:
                            // plant position 2 and area position 1 read
                            // getPlants().get(1).getAreas().get(0).
                            ArrayList<Hierarchy.Zone> zones = hierarchy.getPlants().get(plant-1).getAreas().get(position-1).getZones();
                            if (zones != null) {
                                int size = zones.size();
                                if (size != 0) {
                                    for (int i = 0; i < size; i++) {
                                        zoneAdapter.add(zones.get(i).getLabel());
                                    }
                                }
                            }
                            // The prompt is appended after the zone labels, so getCount still
                            // hides it and setSelection(getCount()) selects it.
                            zoneAdapter.add(getResources().getString(com.norreria.iAlert.R.string.register_select_zone));
                            searchZoneSpinner.setAdapter(zoneAdapter);
                            searchZoneSpinner.setSelection(zoneAdapter.getCount());

                        }
                    }
                } else {

                    // Back on the area prompt, the zone spinner is reset to its prompt, disabled
                    // and dimmed to 0.5 until an area is chosen.
                    if(visibility != null && visibility.get("zones")){
                        zoneAdapter.clear();
                        zoneAdapter.add(getResources().getString(com.norreria.iAlert.R.string.register_select_any_zone));
                        zoneAdapter.add(getResources().getString(com.norreria.iAlert.R.string.register_select_zone));
                        searchZoneSpinner.setAdapter(zoneAdapter);
                        searchZoneSpinner.setSelection(zoneAdapter.getCount());
                        searchZoneSpinner.setEnabled(false);
                        searchZoneSpinner.setAlpha(0.5f);
                    }
                }



                // This listener queries assets only when zones are hidden. When zones are visible,
                // the list is refreshed from the zone spinner's listener instead. Prompt positions
                // become 0, and the zone is always 0 here.
                if (visibility != null && !visibility.get("zones")) {
                    if (plantPosition == searchPlantSpinner.getAdapter().getCount()) plantPosition = 0;
                    if (areaPosition == areaAdapter.getCount()) areaPosition = 0;
                    assets = AssetSettings.getAllSelectedAssets(plantPosition, areaPosition, zonePosition);
                    filterSelectedAssetsByQueryTextAndComponentType(assets);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // When areas are hidden, the area column and its separator are removed. This check runs
        // after the zone check, so when both levels are hidden the final weight sum is 1.
        if (visibility != null && !visibility.get("areas")) {
            View areaLayout = findViewById(com.norreria.iAlert.R.id.register_step5_areaspinner_container_screen516);
            areaLayout.setVisibility(View.GONE);
            TextView line = (TextView) findViewById(com.norreria.iAlert.R.id.line);
            line.setVisibility(View.GONE);
            LinearLayout container = (LinearLayout) findViewById(com.norreria.iAlert.R.id.register_step5_spinner_container_screen516);
            container.setWeightSum(1f);
        }


        searchPlantSpinner = (CustomSpinnerSelection) findViewById(com.norreria.iAlert.R.id.spinner_step5_screen516_plant);
        final List<String> plantList = new ArrayList<>();
        plantList.add(getResources().getString(com.norreria.iAlert.R.string.register_select_any_plant));
        // Plant labels are added only when plants are visible; otherwise the spinner offers just
        // "any plant" and the prompt.
        if (visibility != null && visibility.get("plants")) {
            ArrayList<Hierarchy.Plant> plants = hierarchy.getPlants();
            if (plants != null) {
                int size = plants.size();
                if (size != 0) {
                    for (int i = 0; i < size; i++) {
                        plantList.add(plants.get(i).getLabel());
                    }
                }
            }
        }
        plantList.add(getResources().getString(com.norreria.iAlert.R.string.register_select_plant));

        plantAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, plantList) {
            // Same selection tracking as the other two adapters.
            private int selection = plantList.size() - 1;

            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                if (position == plantList.size() - 1) {
                    if (searchPlantSpinner.isEnabled()) {
                        ((TextView) view).setAlpha(0.8f);
                    }
                    TextView textViewCont = (TextView) view;
                    textViewCont.setTextSize(19);
                    textViewCont.setTextColor(backgroundColor);

                } else {
                    if (searchPlantSpinner.isEnabled()) {
                        ((TextView) view).setAlpha(1f);
                    }
                    TextView textViewCont = (TextView) view;
                    textViewCont.setTextSize(16);
                    textViewCont.setTextColor(0xDE000000);

                }
                ((TextView) view).setPadding(24, 0, -8, 0);
                this.selection = position;
                return view;
            }

            @Override
            public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                if (position == 0) {
                    TextView textViewCont = (TextView) view;
                    textViewCont.setTextSize(20);
                    textViewCont.setTypeface(fontBold);
                    textViewCont.setTextColor(backgroundColor);

                } else {
                    TextView textViewCont = (TextView) view;
                    textViewCont.setTextSize(16);
                    textViewCont.setTypeface(fontNormal);
                    textViewCont.setTextColor(0xDE000000);

                }
                if (position == selection) {
                    view.setBackgroundColor(selectionColor);
                } else {
                    view.setBackgroundColor(nonSelectionColor);
                }
                return view;
            }

            @Override
            public int getCount() {
                return (super.getCount() - 1);
            }
        };
        plantAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        searchPlantSpinner.setAdapter(plantAdapter);
        // Starts on the hidden prompt, which the search and radio paths read as "use all assets".
        searchPlantSpinner.setSelection(plantAdapter.getCount());
        searchPlantSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {


                int plantPosition = position;


                // A real plant or "any plant" was picked, so the area spinner is enabled again and
                // shown at full opacity.
                if (position != plantAdapter.getCount()) {

                    searchAreaSpinner.setEnabled(true);
                    searchAreaSpinner.setAlpha(1f);
                    // "Any plant" resets areas to the "any" and prompt entries and selects "any
                    // area" at index 0.
                    if (position == 0) {

                        if(visibility != null && visibility.get("areas")){
                            areaAdapter.clear();
                            areaAdapter.add(getResources().getString(com.norreria.iAlert.R.string.register_select_any_area));
                            areaAdapter.add(getResources().getString(com.norreria.iAlert.R.string.register_select_area));
                            searchAreaSpinner.setAdapter(areaAdapter);
                            searchAreaSpinner.setSelection(0);
                        }
                    } else {

                        if(visibility != null && visibility.get("areas")){
                            areaAdapter.clear();
                            areaAdapter.add(getResources().getString(com.norreria.iAlert.R.string.register_select_any_area));
                            // Plant position minus 1 skips the "any" entry. Example: position 3
                            // reads getPlants().get(2).
                            ArrayList<Hierarchy.Area> areas = hierarchy.getPlants().get(position - 1).getAreas();
                            if (areas != null) {
                                int size = areas.size();
                                if (size != 0) {
                                    for (int i = 0; i < size; i++) {
                                        areaAdapter.add(areas.get(i).getLabel());
                                    }
                                }
                            }
                            areaAdapter.add(getResources().getString(com.norreria.iAlert.R.string.register_select_area));
                            searchAreaSpinner.setAdapter(areaAdapter);
                            // Selects the freshly appended prompt, so the user must pick an area
                            // or "any area" next.
                            searchAreaSpinner.setSelection(areaAdapter.getCount());
                        }
                    }

                    // With areas hidden, no lower spinner would refresh the list, so this listener
                    // queries directly with area 0 and zone 0.
                    if (visibility != null && !visibility.get("areas")) {
                        int plant = plantPosition;
                        int area;
                        area = 0;
                        ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assets = AssetSettings.getAllSelectedAssets(plant, area, 0);
                        filterSelectedAssetsByQueryTextAndComponentType(assets);
                    }

                } else {

                    // Back on the plant prompt, the area spinner is reset to its prompt, disabled
                    // and dimmed. This branch does not query the list.
                    if(visibility != null && visibility.get("areas")){

                        areaAdapter.clear();
                        areaAdapter.add(getResources().getString(com.norreria.iAlert.R.string.register_select_any_area));
                        areaAdapter.add(getResources().getString(com.norreria.iAlert.R.string.register_select_area));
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


    }

    /**
     * Binds the search view to this activity's searchable configuration. Both submitting and every
     * text change run callSearch, so the list filters as the user types.
     */
    private void setUpSearchView() {

        mSearchView = (SearchView) findViewById(com.norreria.iAlert.R.id.search_step5_screen516);


        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Assumes current activity is the searchable activity
        mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                callSearch(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                callSearch(newText);
                return true;
            }

            // Stores the query first, because filterSelectedAssetsByQueryTextAndComponentType
            // reads queryText instead of taking it as a parameter. It then rebuilds the hierarchy
            // positions, turning hidden levels and prompt entries into 0.
            public void callSearch(String query) {
                //Do searching

                queryText = query;

                int plantPosition = searchPlantSpinner.getSelectedItemPosition();
                int areaPosition = 0;
                if (visibility != null && visibility.get("areas")) {
                    areaPosition = searchAreaSpinner.getSelectedItemPosition();
                    // this extra code takes care of the visibility rules ..
                    if (areaPosition == searchAreaSpinner.getAdapter().getCount ()) areaPosition = 0;

                }
                int zonePosition = 0;

                if (visibility != null && visibility.get("zones")) {
                    zonePosition = searchZoneSpinner.getSelectedItemPosition();
                    // this extra code takes care of the visibility rules ..
                    zonePosition = zonePosition != zoneAdapter.getCount() ? zonePosition : 0;

                }


                ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assets ;

                // While the plant spinner shows its prompt, the search runs over every asset, not
                // a hierarchy subset.
                if (plantPosition == plantAdapter.getCount()) {
                    assets = AssetSettings.getAllAssets();
                } else {
                    assets = AssetSettings.getAllSelectedAssets(plantPosition, areaPosition, zonePosition);
                }

                filterSelectedAssetsByQueryTextAndComponentType(assets);

            }
        });

        // Tapping anywhere in the search container expands an iconified search view, so the whole
        // row behaves as the search field.
        RelativeLayout container = (RelativeLayout) findViewById(com.norreria.iAlert.R.id.register_step5_search_container_screen516);
        container.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mSearchView.isIconified()) {
                    mSearchView.setIconified(false);
                }
            }
        });

    }

    /**
     * Filters the given assets by sensorType and componentTypeMode through AssetTrainScreenHelper,
     * then keeps only assets whose name or number contains the trimmed query, ignoring case.
     * Example: the query " pump " becomes "PUMP" and matches a name "Feed Pump 2" or a number
     * "pump-7". A null or blank query keeps the whole type-filtered list.
     */
    private void filterSelectedAssetsByQueryTextAndComponentType(ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assets) {
        // clear and addAll act on the list passed to the adapter's constructor. The adapter's
        // assets field reads that same list, so getCount and getItem see the new rows.
        searchAdapter.clear();
        ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> tempArrayList =
                AssetTrainScreenHelper.filterListOfFixedAssetsByComponentType(sensorType, componentTypeMode, assets);
        ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> resultList = new ArrayList<>();
        if (queryText != null && !queryText.trim().isEmpty()) {
            int size = tempArrayList.size();
            String temp = queryText.trim();
            ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset tempAsset;
            for (int i = 0; i < size; i++) {
                tempAsset = tempArrayList.get(i);
                // Null names and numbers are checked first and never match; either field matching
                // is enough.
                if((tempAsset.name != null && tempAsset.name.toUpperCase().contains(temp.toUpperCase()))
                        || (tempAsset.number != null && tempAsset.number.toUpperCase().contains(temp.toUpperCase()))
                ){
                    resultList.add(tempAsset);
                }
            }
        } else {
            resultList = tempArrayList;
        }

        shownListAssets = resultList;
        searchAdapter.addAll(shownListAssets);
        // Tells the list view to redraw from the refilled adapter.
        searchAdapter.notifyDataSetChanged();
    }

    /**
     * Builds the first list from every asset, filtered only by component type, since queryText is
     * still empty. It then attaches the click handler that acts on the chosen asset.
     */
    private void setUpListOfAssets() {

        mListView = (AbsListView) findViewById(com.norreria.iAlert.R.id.search_asset_list_step5_screen516);

        mListView.setClickable(true);


        ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> tempArrayList;

        ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assets;
        assets = AssetSettings.getAllAssets();
        tempArrayList =
                AssetTrainScreenHelper.filterListOfFixedAssetsByComponentType(sensorType, componentTypeMode, assets);

        shownListAssets = tempArrayList;
        // This list becomes the adapter's backing list; later filters clear and refill it in
        // place.
        searchAdapter = new SearchAssetAdapter(this, shownListAssets);
        mListView.setAdapter(searchAdapter);


        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


                final ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset;
                // The asset is read from the adapter, so the position refers to the filtered rows
                // on screen.
                asset = (ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset) searchAdapter.getItem(position);


                if (fromAssetTrainScreen) {

                    if(! moveAssetToAnExistingAssetTrain){

                        SelectAssetScreenHelper sh = SelectAssetScreenHelper.getInstance();

                        // An asset the helper reports as already selected shows a long toast and
                        // keeps the screen open. Otherwise the screen closes.
                        if(sh.existingAssetSelected(asset)){

                            Toast.makeText(SelectAssetScreenActivity.this, getResources().getString(com.norreria.iAlert.R.string.select_asset_screen_item_exists), Toast.LENGTH_LONG).show();

                        }
                        else{

                            finish();

                        }

                    }
                    else{

                        // In move mode, only an asset already in a train with an ID opens that
                        // train read-only, passing on the registration flag. Assets without a
                        // train are ignored and the screen stays open.
                        if(asset.assetTrain != null && asset.assetTrain.assetTrainId != null){


                            Intent assetTrainScreenIntent = new Intent(SelectAssetScreenActivity.this, AssetTrainScreenActivity.class);
                            Bundle bundle = new Bundle();

                            bundle.putString("assetTrainId", asset.assetTrain.assetTrainId);

                            bundle.putBoolean("inReadOnlyMode", true);
                            bundle.putBoolean("loadAssetTrainsAndAssets", false);
                            bundle.putBoolean("moveAssetToAnExistingAssetTrain", true);
                            bundle.putBoolean("launchedFromRegistration", launchedFromRegistration);


                            assetTrainScreenIntent.putExtras(bundle);
                            SelectAssetScreenActivity.this.startActivity(assetTrainScreenIntent);

                        }

                    }



                } else {

                    // Uses componentTypeMode, the same mode that filters the list: 1 is
                    // driven, 2 driver, 3 intermediate, and anything else gives an empty type.
                    int componentTypeMode = SelectAssetScreenActivity.this.componentTypeMode;
                    String equipmentType;

                    if (componentTypeMode == 1) equipmentType = "ITT_OPTION_DRIVEN";
                    else if (componentTypeMode == 2) equipmentType = "ITT_OPTION_DRIVER";
                    else if (componentTypeMode == 3) equipmentType = "ITT_OPTION_INTERMEDIATE";
                    else equipmentType = "";

                    // Passes the asset and the equipment type string to the helper, then closes
                    // the screen.
                    SelectAssetScreenHelper sh = SelectAssetScreenHelper.getInstance();
                    sh.existingAssetInExistingAssetTrainSelected(asset, equipmentType);

                    finish();
                }

            }
        });
    }

    /**
     * From the asset train screen, the button title follows componentTypeMode (1 driven, 2 driver,
     * 3 intermediate), and any other mode leaves the text as it was. Otherwise the title for a
     * brand-new asset is used.
     */
    private void setCreateNewButtonTitle(){


        if(fromAssetTrainScreen){

            int componentTypeMode = this.componentTypeMode;

            if(componentTypeMode == 1){

                createNewButton.setText(createNewDrivenTitle);
            }
            else if(componentTypeMode == 2){

                createNewButton.setText(createNewDriverTitle);
            }
            else if(componentTypeMode == 3){

                createNewButton.setText(createNewIntermediateTitle);
            }
        }
        else{

            createNewButton.setText(createTotallyNewAssetTitle);
        }

    }


    @Override
    protected void onDestroy(){

        // Adds nothing beyond the superclass teardown.
        super.onDestroy();
    }

    /**
     * Raw ArrayAdapter subclass that keeps the same list it gives to the superclass. Count, items
     * and IDs all come from that list and the row position.
     */
    private class SearchAssetAdapter extends ArrayAdapter{


        private ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assets;
        private Context context;
        private LayoutInflater inflater;
        public SearchAssetAdapter(Context context, ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> a){
            super(context, com.norreria.iAlert.R.layout.select_asset_list_item, a);
            this.context = context;
            inflater =  (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            assets = a;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;

            // A recycled row is reused as is, and every field below is overwritten, so no data
            // from a previous asset remains.
            if (rowView == null) {
                // create a new view
                rowView = inflater.inflate(com.norreria.iAlert.R.layout.select_asset_list_item, parent, false);
            }

            final ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset = assets.get(position);

            TextView assetNameValue = (TextView) rowView.findViewById(com.norreria.iAlert.R.id.asset_name_value);
            TextView manufacturerValue = (TextView) rowView.findViewById(com.norreria.iAlert.R.id.manufacturer_value);
            TextView assetTrainNameValue = (TextView) rowView.findViewById(com.norreria.iAlert.R.id.asset_train_name_value);
            TextView seeAssetsValue = (TextView) rowView.findViewById(com.norreria.iAlert.R.id.see_assets);
            // Underlined to look like a link.
            seeAssetsValue.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            // The listener is set again on every getView call, so a recycled row always opens the
            // train of the asset now at its position.
            seeAssetsValue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    final ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset;
                    asset = (ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset) getItem(position);

                    // Only an asset with a train ID opens the train screen. It opens read-only
                    // with the move flag false, unlike the move-mode path in the item click
                    // handler.
                    if(asset.assetTrain != null && asset.assetTrain.assetTrainId != null){


                        Intent assetTrainScreenIntent = new Intent(SearchAssetAdapter.this.context, AssetTrainScreenActivity.class);
                        Bundle bundle = new Bundle();

                        bundle.putString("assetTrainId", asset.assetTrain.assetTrainId);

                        bundle.putBoolean("inReadOnlyMode", true);
                        bundle.putBoolean("loadAssetTrainsAndAssets", false);

                        bundle.putBoolean("moveAssetToAnExistingAssetTrain", false);


                        assetTrainScreenIntent.putExtras(bundle);
                        SelectAssetScreenActivity.this.startActivity(assetTrainScreenIntent);

                    }

                }
            });

            TextView assetTypeValue = (TextView) rowView.findViewById(com.norreria.iAlert.R.id.type_value);
            TextView assetSpeedValue = (TextView) rowView.findViewById(com.norreria.iAlert.R.id.speed_value);


            // Each missing value shows "-" so no row field is left blank.
            if(asset.name != null) assetNameValue.setText(asset.name);
            else assetNameValue.setText("-");

            // A manufacturer of "Other" shows manufacturerOther instead, or "-" if that is null as
            // well.
            if(asset.manufacturer == null) manufacturerValue.setText("-");
            else if(!asset.manufacturer.equals("Other")) manufacturerValue.setText(asset.manufacturer);
            else if(asset.manufacturerOther != null) manufacturerValue.setText(asset.manufacturerOther);
            else manufacturerValue.setText("-");

            if(asset.assetTrain != null && asset.assetTrain.assetTrainName != null) assetTrainNameValue.setText(asset.assetTrain.assetTrainName);
            else assetTrainNameValue.setText("-");

            // The type label comes from AssetTrainScreenHelper; a null result shows "-".
            String equipTypeName = AssetTrainScreenHelper.getEquipmentTypeName(asset);

            if(equipTypeName != null) assetTypeValue.setText(equipTypeName);
            else assetTypeValue.setText("-");


            if(asset.speed != null) assetSpeedValue.setText(asset.speed);
            else assetSpeedValue.setText("-");

            return rowView;
        }

        @Override
        public int getCount() {
            // The count comes from the shared backing list, so it follows every clear and addAll
            // made by the filter.
            return assets.size();
        }

        @Override
        public Object getItem(int i) {
            return assets.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The item ID is just the row position, matching the position-based lookup in the
            // click handlers.
            return i;
        }

        @Override
        public int getItemViewType(int i) {
            // Every row uses one layout, so any recycled row can be reused for any position.
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

    }
}
