package com.melvenia.iAlert.equipactivities;

import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.RegisterLocatorFragment;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.SelectAssetScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.CustomSpinnerSelection;
import com.melvenia.charilaolaliotis.iAlert.form.AssetComponentsListController;
import com.melvenia.charilaolaliotis.iAlert.form.AssetComponentsSectionController;
import com.melvenia.charilaolaliotis.iAlert.form.FieldController;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Registration step that narrows the asset list through three cascading spinners: plant, area and
 * zone. A choice at one level rebuilds the level below and reloads the assets.
 */
public class RegistrationStepFragment extends Fragment implements RegisterLocatorFragment.OnRegistrationNewPlantMapListener, RadioGroup.OnCheckedChangeListener, FieldController.ITTFieldSelectedOptionDelegate, AssetComponentsSectionController.OnClickListener, AssetComponentsListController.OnItemClickListener, SelectAssetScreenHelper.OnSelectAssetListener, ScanScreenHelper.ScanScreenAPIsDelegate {


    private Spinner searchZoneSpinner;
    private Spinner searchAreaSpinner;
    private Spinner searchPlantSpinner;
    private Typeface fontNormal;
    int selectionColor;
    int nonSelectionColor;
    int backgroundColor;
    private ArrayAdapter<String> areaAdapter;
    private ArrayAdapter<String> zoneAdapter;
    private ArrayAdapter<String> plantAdapter;
    private HashMap<String, Boolean> visibility;
    private Hierarchy hierarchy;
    private Typeface fontBold;
    private View view;
    public SensorRegistrationActivity myActivity;


    private int selection = -1;

    /**
     * Builds the zone, area and plant spinners in that order. Zone and area start with only "any"
     * and the hint, and are filled later by the plant and area listeners. view, myActivity and the
     * colour and font fields must be set before this runs.
     */
    private void setUpHierarchySpinners() {
        //Zone spinner
        searchZoneSpinner = (CustomSpinnerSelection) view.findViewById(R.id.spinner_step5_screen516_zone);
        final List<String> zones = new ArrayList<String>();
        zones.add(getResources().getString(R.string.register_select_any_zone));
        zones.add(getResources().getString(R.string.register_select_zone));
        // All three spinners share one list layout. Index 0 is the "any" entry, the real entries
        // follow, and the last index is the hint. getCount() leaves the hint out, so a selected
        // position equal to getCount() means nothing has been chosen yet.
        final ArrayAdapter<String> zoneAdapter = new ArrayAdapter<String>(myActivity, android.R.layout.simple_spinner_item, zones) {
            private int selection = zones.size() - 1;

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // The hint row in the closed spinner gets larger text in backgroundColor. Alpha is
                // set only while the spinner is enabled, so a disabled spinner's row keeps its
                // previous alpha. Other rows use 0xDE000000, which is black at alpha 0xDE, about
                // 87%.
                if (position == zones.size() - 1) {
                    if (searchZoneSpinner.isEnabled())

                    {
                        ((TextView) view).setAlpha(0.8f);
                    }
                    ((TextView) view).setTextSize(19);
                    ((TextView) view).setTextColor(backgroundColor);

                } else {
                    if (searchZoneSpinner.isEnabled())

                    {
                        ((TextView) view).setAlpha(1.0f);
                    }
                    ((TextView) view).setTextSize(16);
                    ((TextView) view).setTextColor(0xDE000000);
                }

                ((TextView) view).setPadding(14, 0, -14, 0);
                // getView is asked for the row shown in the closed spinner, so this remembers that
                // position for getDropDownView to highlight. It starts at the hint index.
                selection = position;
                return view;
            }

            @Override
            public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
                final View dropDownView = super.getDropDownView(position, convertView, parent);
                // Position 0 is the "any" entry, styled bold and larger. The hint never reaches
                // the dropdown because getCount() excludes it.
                if (position == 0) {
                    ((TextView) dropDownView).setTextSize(20);
                    ((TextView) dropDownView).setTypeface(fontBold);
                    ((TextView) dropDownView).setTextColor(backgroundColor);
                } else {
                    ((TextView) dropDownView).setTextSize(16);
                    ((TextView) dropDownView).setTypeface(fontNormal);
                    ((TextView) dropDownView).setTextColor(0xDE000000);
                }
                if (position == selection) {
                    dropDownView.setBackgroundColor(selectionColor);
                } else {
                    dropDownView.setBackgroundColor(nonSelectionColor);
                }
                return dropDownView;
            }

            @Override
            public int getCount() {
                return super.getCount() - 1; // you don't display last item. It is used as hint.
            }
        };
        zoneAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.zoneAdapter = (ArrayAdapter) zoneAdapter;
        searchZoneSpinner.setAdapter(zoneAdapter);
        // Position getCount() is the hidden hint row, one past the last visible entry. Selecting
        // it shows the hint in the closed spinner without offering it in the dropdown.
        searchZoneSpinner.setSelection(zoneAdapter.getCount()); //display hint
        if (!myActivity.is510Visible) {
            // Outside the 510 screen the spinner is forced back to the hint after 60 ms if its
            // selection has moved off it. The zone, area and plant resets run at 60, 80 and 100 ms
            // respectively.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (searchZoneSpinner.getSelectedItemPosition() != zoneAdapter.getCount()) {
                        searchZoneSpinner.setSelection(zoneAdapter.getCount());

                    }
                }
            }, 60);
        }
        searchZoneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int x, long l) {
                if (myActivity.is510Visible) {
                    int plantId = searchPlantSpinner.getSelectedItemPosition();
                    //noinspection ConstantConditions
                    if (plantId == searchPlantSpinner.getAdapter().getCount()) {
                        plantId = 0;
                    }
                    int areaId = 0;
                    // The area position is read only when the area spinner is shown, so a hidden
                    // area level always filters with 0. When visibility is non-null it must hold a
                    // value for every key read here, because each get is unboxed to a boolean.
                    if (visibility != null && visibility.get("areas")) {
                        areaId = searchAreaSpinner.getSelectedItemPosition();
                        if (areaId == searchAreaSpinner.getAdapter().getCount()) {
                            areaId = 0;
                        }
                    }
                    int zoneId = x;
                    // With three zones the list is [any, z1, z2, z3, hint] and getCount() is 4. So
                    // x == 4 is the hint and becomes 0, while x from 1 to 3 passes through as the
                    // zone position.
                    if (visibility != null && visibility.get("zones") && x == zoneAdapter.getCount()) {
                        zoneId = 0;
                    }
                    // The values passed are spinner positions, so 0 stands for "any" and n for the
                    // nth hierarchy entry at that level.
                    ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assets = AssetSettings.getAllSelectedAssets(plantId, areaId, zoneId);
                    filterSelectedAssetsByQueryTextAndComponentType(assets);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Hiding zones leaves plant and area sharing a weight sum of 2. The area block below runs
        // later and sets 1 when areas are hidden too, so it must stay after this one.
        if (visibility != null && !visibility.get("zones")) {
            view.findViewById(R.id.register_step5_zonespinner_container_screen516).setVisibility(View.GONE);
            ((TextView) view.findViewById(R.id.line_1)).setVisibility(View.GONE);
            ((LinearLayout) view.findViewById(R.id.register_step5_spinner_container_screen516)).setWeightSum(2.0f);
        }
        //Area spinner
        searchAreaSpinner = (CustomSpinnerSelection) view.findViewById(R.id.spinner_step5_screen516_area);
        final List<String> areas = new ArrayList<>();
        areas.add(getResources().getString(R.string.register_select_any_area));
        areas.add(getResources().getString(R.string.register_select_area));
        final ArrayAdapter<String> areaAdapter = new ArrayAdapter<String>(myActivity, android.R.layout.simple_spinner_item, areas) {
            private int selection = areas.size() - 1;

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                if (position == areas.size() - 1) {
                    if (searchAreaSpinner.isEnabled())

                    {
                        ((TextView) view).setAlpha(0.8f);
                    }
                    ((TextView) view).setTextSize(19);
                    ((TextView) view).setTextColor(backgroundColor);
                } else {
                    if (searchAreaSpinner.isEnabled())

                    {
                        ((TextView) view).setAlpha(1.0f);
                    }
                    ((TextView) view).setTextSize(16);
                    ((TextView) view).setTextColor(0xDE000000);
                }

                ((TextView) view).setPadding(24, 0, -8, 0);
                selection = position;
                return view;
            }

            @Override
            public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
                final View dropDownView = super.getDropDownView(position, convertView, parent);
                if (position == 0) {
                    ((TextView) dropDownView).setTextSize(20);
                    ((TextView) dropDownView).setTypeface(fontBold);
                    ((TextView) dropDownView).setTextColor(backgroundColor);
                } else {
                    ((TextView) dropDownView).setTextSize(16);
                    ((TextView) dropDownView).setTypeface(fontNormal);
                    ((TextView) dropDownView).setTextColor(0xDE000000);
                }
                if (position == selection) {
                    dropDownView.setBackgroundColor(selectionColor);
                } else {
                    dropDownView.setBackgroundColor(nonSelectionColor);
                }
                return dropDownView;
            }

            @Override
            public int getCount() {
                return super.getCount() - 1; // you don't display last item. It is used as hint.
            }
        };
        areaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.areaAdapter = (ArrayAdapter) areaAdapter;
        searchAreaSpinner.setAdapter(areaAdapter);
        searchAreaSpinner.setSelection(areaAdapter.getCount()); //display hint
        if (!myActivity.is510Visible) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (searchAreaSpinner.getSelectedItemPosition() != areaAdapter.getCount()) {
                        searchAreaSpinner.setSelection(areaAdapter.getCount());
                    }
                }
            }, 80);
        }
        searchAreaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int x, long l) {
                if (myActivity.is510Visible) {
                    // When the area hint is selected, zones collapse to "any" plus the hint. The
                    // zone spinner shows the hint and stays disabled and dimmed until an area is
                    // chosen.
                    if (x == areaAdapter.getCount()) {
                        if (visibility != null && visibility.get("zones")) {
                            zoneAdapter.clear();
                            zoneAdapter.add(getResources().getString(R.string.register_select_any_zone));
                            zoneAdapter.add(getResources().getString(R.string.register_select_zone));
                            searchZoneSpinner.setAdapter(zoneAdapter);
                            searchZoneSpinner.setSelection(zoneAdapter.getCount());
                            searchZoneSpinner.setEnabled(false);
                            searchZoneSpinner.setAlpha(0.5f);
                        }
                    } else {
                        searchZoneSpinner.setEnabled(true);
                        searchZoneSpinner.setAlpha(1.0f);
                        // Choosing "any area" enables the zone spinner but offers only "any zone",
                        // selected at position 0.
                        if (x == 0) {
                            if (visibility != null && visibility.get("zones")) {
                                zoneAdapter.clear();
                                zoneAdapter.add(getResources().getString(R.string.register_select_any_zone));
                                zoneAdapter.add(getResources().getString(R.string.register_select_zone));
                                searchZoneSpinner.setAdapter(zoneAdapter);
                                searchZoneSpinner.setSelection(0);
                            }
                        } else {
                            if (visibility != null && visibility.get("zones")) {
                                zoneAdapter.clear();
                                zoneAdapter.add(getResources().getString(R.string.register_select_any_zone));
                                int selpos = searchPlantSpinner.getSelectedItemPosition();
                                // Position 1 is the first real entry, hence the -1 offsets into
                                // the hierarchy. This branch needs the plant spinner on a real
                                // plant. The plant listener only loads areas for plant positions
                                // of 1 and up, so with "any" or the hint there, x can only be 0 or
                                // the hint.
                                ArrayList<Hierarchy.Zone> zones = hierarchy.getPlants().get(selpos - 1).getAreas().get(x - 1).getZones();
                                if (zones != null && zones.size() != 0) {

                                    for (int i = 0; i < zones.size(); i++) {
                                        zoneAdapter.add(zones.get(i).getLabel());
                                    }
                                }
                                // The hint is always appended last so that getCount() lands on it.
                                zoneAdapter.add(getResources().getString(R.string.register_select_zone));
                                searchZoneSpinner.setAdapter(zoneAdapter);
                                searchZoneSpinner.setSelection(zoneAdapter.getCount());
                            }
                        }
                    }
                    // With zones shown, filtering is left to the zone listener. Only when zones
                    // are hidden does the area choice filter directly, using zone 0.
                    if (visibility != null && !visibility.get("zones")) {
                        int plantId = searchPlantSpinner.getSelectedItemPosition();
                        //noinspection ConstantConditions
                        if (plantId == searchPlantSpinner.getAdapter().getCount()) {
                            plantId = 0;
                        }
                        if (x == areaAdapter.getCount()) {
                            x = 0;
                        }
                        int zoneId = 0;
                        ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assets = AssetSettings.getAllSelectedAssets(plantId, x, zoneId);
                        filterSelectedAssetsByQueryTextAndComponentType(assets);
                    }
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        if (visibility != null && !visibility.get("areas")) {
            view.findViewById(R.id.register_step5_areaspinner_container_screen516).setVisibility(View.GONE);
            ((TextView) view.findViewById(R.id.line)).setVisibility(View.GONE);
            ((LinearLayout) view.findViewById(R.id.register_step5_spinner_container_screen516)).setWeightSum(1.0f);
        }
        searchPlantSpinner = (CustomSpinnerSelection) view.findViewById(R.id.spinner_step5_screen516_plant);
        final ArrayAdapter<String> plantAdapter;
        // A plant adapter cached in AssetSettings is reused when a hierarchy exists. Otherwise one
        // is built with the same any/entries/hint layout.
        if (hierarchy != null && AssetSettings.getInstance().getPlantAdapter() != null) {
            plantAdapter = AssetSettings.getInstance().getPlantAdapter();
        } else {
            final List<String> plants = new ArrayList<>();
            plants.add(getResources().getString(R.string.register_select_any_plant));
            // Without plants in visibility, the list holds only "any" and the hint. With plants
            // visible and no cached adapter, hierarchy must be non-null here.
            if (visibility != null && visibility.get("plants")) {
                ArrayList<Hierarchy.Plant> hierarchyPlants = hierarchy.getPlants();
                if (hierarchyPlants != null) {
                    int hierarchyplantsSize = hierarchyPlants.size();
                    if (hierarchyplantsSize != 0) {
                        for (int i = 0; i < hierarchyplantsSize; i++) {
                            plants.add(hierarchyPlants.get(i).getLabel());
                        }
                    }
                }
            }
            plants.add(getResources().getString(R.string.register_select_plant));
            plantAdapter = new ArrayAdapter<String>(myActivity, android.R.layout.simple_spinner_item, plants) {
                private int selection = plants.size() - 1;

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    if (position == plants.size() - 1) {
                        if (searchPlantSpinner.isEnabled())

                        {
                            ((TextView) view).setAlpha(0.8f);
                        }
                        ((TextView) view).setTextSize(19);
                        ((TextView) view).setTextColor(backgroundColor);

                    } else {
                        if (searchPlantSpinner.isEnabled())

                        {
                            ((TextView) view).setAlpha(1.0f);
                        }
                        ((TextView) view).setTextSize(16);
                        ((TextView) view).setTextColor(0xDE000000);
                    }
                    ((TextView) view).setPadding(24, 0, -8, 0);
                    selection = position;
                    return view;
                }

                @Override
                public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
                    final View dropDownView = super.getDropDownView(position, convertView, parent);
                    if (position == 0) {
                        ((TextView) dropDownView).setTextSize(20);
                        ((TextView) dropDownView).setTypeface(fontBold);
                        ((TextView) dropDownView).setTextColor(backgroundColor);
                    } else {
                        ((TextView) dropDownView).setTextSize(16);
                        ((TextView) dropDownView).setTypeface(fontNormal);
                        ((TextView) dropDownView).setTextColor(0xDE000000);
                    }
                    if (position == selection) {
                        dropDownView.setBackgroundColor(selectionColor);
                    } else {
                        dropDownView.setBackgroundColor(nonSelectionColor);
                    }
                    return dropDownView;
                }

                @Override
                public int getCount() {
                    return super.getCount() - 1; // you don't display last item. It is used as hint.
                }
            };
            plantAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }
        // Stores whichever adapter was used, cached or new, so the listeners compare positions
        // against its count.
        this.plantAdapter = plantAdapter;
        searchPlantSpinner.setAdapter(this.plantAdapter);
        searchPlantSpinner.setSelection(this.plantAdapter.getCount()); //display hint
        if (!myActivity.is510Visible) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (searchPlantSpinner.getSelectedItemPosition() != plantAdapter.getCount()) {
                        searchPlantSpinner.setSelection(plantAdapter.getCount());
                    }
                }
            }, 100);
        }
        searchPlantSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int x, long l) {
                if (myActivity.is510Visible) {
                    // When the plant hint is selected, areas collapse and the area spinner is
                    // disabled, the same way the area listener handles zones.
                    if (x == plantAdapter.getCount()) {
                        if (visibility != null && visibility.get("areas")) {
                            areaAdapter.clear();
                            areaAdapter.add(getResources().getString(R.string.register_select_any_area));
                            areaAdapter.add(getResources().getString(R.string.register_select_area));
                            searchAreaSpinner.setAdapter(areaAdapter);
                            searchAreaSpinner.setSelection(areaAdapter.getCount());
                            searchAreaSpinner.setEnabled(false);
                            searchAreaSpinner.setAlpha(0.5f);
                        }
                    } else {
                        searchAreaSpinner.setEnabled(true);
                        searchAreaSpinner.setAlpha(1.0f);
                        if (x == 0) {
                            if (visibility != null && visibility.get("areas")) {
                                areaAdapter.clear();
                                areaAdapter.add(getResources().getString(R.string.register_select_any_area));
                                areaAdapter.add(getResources().getString(R.string.register_select_area));
                                searchAreaSpinner.setAdapter(areaAdapter);
                                searchAreaSpinner.setSelection(0);
                            }
                        } else {
                            if (visibility != null && visibility.get("areas")) {
                                areaAdapter.clear();
                                areaAdapter.add(getResources().getString(R.string.register_select_any_area));
                                ArrayList<Hierarchy.Area> areas = hierarchy.getPlants().get(x - 1).getAreas();
                                if (areas != null && areas.size() != 0) {
                                    for (int i = 0; i < areas.size(); i++) {
                                        areaAdapter.add(areas.get(i).getLabel());
                                    }
                                }
                                areaAdapter.add(getResources().getString(R.string.register_select_area));
                                searchAreaSpinner.setAdapter(areaAdapter);
                                searchAreaSpinner.setSelection(areaAdapter.getCount());
                            }
                        }
                        // The plant choice filters directly only when areas are hidden, and only
                        // for a real plant or "any". With areas shown, the area listener takes
                        // over.
                        if (visibility != null && !visibility.get("areas")) {
                            int areaId = 0;
                            int zoneId = 0;
                            ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assets = AssetSettings.getAllSelectedAssets(x, areaId, zoneId);
                            filterSelectedAssetsByQueryTextAndComponentType(assets);
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

    }



}
