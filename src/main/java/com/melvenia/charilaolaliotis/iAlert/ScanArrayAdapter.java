/*
 * Backs a scan-result list whose rows are either section headers or sensor devices: in-range
 * devices sit between a header at position 0 and a second header, and out-of-range devices follow
 * that second header. Any item with an empty title is a header, and getItemViewType uses that to
 * choose the header or device layout that getView inflates and fills. Selection is stored by list
 * position in mSelection, and the clear and delete methods turn those positions back into items
 * through getItem. The filter matches titles by prefix against allitems and publishes a rebuilt
 * two-header list into myitems, which getCount, getItem and getView then read.
 */
package com.melvenia.charilaolaliotis.iAlert;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;

import com.norreria.iAlert.R;
import com.melvenia.App;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.ExampleListItem;
import com.melvenia.charilaolaliotis.iAlert.dummy.ScanScreenBatteryView;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import me.grantland.widget.AutofitTextView;

public class ScanArrayAdapter extends ArrayAdapter implements Filterable {
    /**
     * Keys are positions in the current myitems list, not device IDs, so they only name the right
     * items while that list keeps its order.
     */
    public HashMap<Integer, Boolean> mSelection = new HashMap<Integer, Boolean>();
    public DBHelper dbhelper = DBHelper.getInstance();
    /**
     * List currently shown; it starts as the constructor list and is replaced whenever the filter
     * publishes results.
     */
    public List<ITTPeripheral> myitems;
    /**
     * Source list the filter searches; the constructor stores the same reference here and in
     * myitems, and deleteSelectedItems removes from both.
     */
    private List<ITTPeripheral> allitems;
    public TextView myheader;
    public final Typeface mTypeFaceNormal;
    public final Typeface mTypeFaceBold;
    private Context context;
    /**
     * Row being built by the latest getView call; it is reassigned on every call, as are the view
     * fields below.
     */
    private View v;
    AutofitTextView alarmText;
    ImageView statusImage;
    TextView deviceText;
    TextView sensorTypeLabel;
    ScanScreenBatteryView batteryView;
    private DeviceFilter deviceFilter;
    private int upperlimit;
    public ScanFragment myfragment;
    private SimpleDateFormat format;
    StarView statusImageStar;
    /**
     * Parallel lists: index i of each list describes the same device, so all five must keep the
     * same length and order.
     */
    private static ArrayList<String> salesAwardsMacIDs;
    private static ArrayList<String> salesAwardsYears;
    private static ArrayList<String> salesAwardsNames;
    private static ArrayList<String> salesAwardsTitles;
    private static ArrayList<String> salesAwardsMessages;
    private static HashMap<String,ArrayList<String>> salesAwards;
    // Sales award entries keyed by device ID: message, name, title, year
    static {
        if (salesAwardsMacIDs == null) {
            salesAwardsMacIDs = new ArrayList<String>();
            salesAwardsMacIDs.add("69D04A489120");
            salesAwardsMacIDs.add("652CFE21F85C");
            salesAwardsMacIDs.add("683E439B36F8");
            salesAwardsMacIDs.add("B035439B36F8");

        }
        if (salesAwardsNames == null) {
            salesAwardsNames = new ArrayList<String>();
            salesAwardsNames.add("Alex Example");
            salesAwardsNames.add("Jordan Sample");
            salesAwardsNames.add("Sample Industries");
            salesAwardsNames.add("Taylor Placeholder");
        }
        if (salesAwardsMessages == null) {
            salesAwardsMessages = new ArrayList<String>();
            // Reads strings through App.context during class loading, so that context must be set
            // before this class is first used.
            salesAwardsMessages.add(App.context.getString(R.string.sales_awards_title_2017));
            salesAwardsMessages.add(App.context.getString(R.string.sales_awards_title_2017));
            salesAwardsMessages.add(App.context.getString(R.string.sales_awards_title_2018));
            salesAwardsMessages.add(App.context.getString(R.string.sales_awards_title_2018));

        }
        if (salesAwardsTitles == null) {
            salesAwardsTitles = new ArrayList<String>();
            salesAwardsTitles.add(App.context.getString(R.string.sales_awards_person));
            salesAwardsTitles.add(App.context.getString(R.string.sales_awards_distributor));
            salesAwardsTitles.add(App.context.getString(R.string.sales_awards_distributor));
            salesAwardsTitles.add(App.context.getString(R.string.sales_awards_person));

        }

        if (salesAwardsYears == null) {
            salesAwardsYears = new ArrayList<String>();
            salesAwardsYears.add(App.context.getString(R.string.sales_awards_2017));
            salesAwardsYears.add(App.context.getString(R.string.sales_awards_2017));
            salesAwardsYears.add(App.context.getString(R.string.sales_awards_2018));
            salesAwardsYears.add(App.context.getString(R.string.sales_awards_2018));

        }
        if (salesAwards == null) {
            salesAwards = new HashMap<String,ArrayList<String>>();
        }
        // One map entry per device ID, built from index i of every parallel list; getView later
        // reads index 2 (title) and index 3 (year) of each entry.
        for (int i=0;i<salesAwardsMacIDs.size();i++) {
            String key__ = salesAwardsMacIDs.get(i);
            ArrayList<String> datum = new ArrayList<String>();
            datum.add(salesAwardsMessages.get(i));
            datum.add(salesAwardsNames.get(i));
            datum.add(salesAwardsTitles.get(i));
            datum.add(salesAwardsYears.get(i));
            salesAwards.put(key__,datum);
        }

    }

    /**
     * The passed list is stored, not copied, both as the superclass data and as myitems and
     * allitems; fonts and the date pattern are loaded once per adapter.
     */
    public ScanArrayAdapter(Context context, List<ITTPeripheral> objects, int upperlimit, ScanFragment myfragment) {
        super(context, R.layout.example_list_item, objects);
        myitems = objects;
        allitems = objects;
        mTypeFaceNormal = Typeface.createFromAsset(getContext().getAssets(), "fonts/BlenderPro-Book.ttf");
        mTypeFaceBold = Typeface.createFromAsset(getContext().getAssets(), "fonts/BlenderPro-Bold.ttf");
        this.context = context;
        this.upperlimit = upperlimit;
        this.myfragment = myfragment;
        SimpleDateFormat settingsFormat = new SimpleDateFormat(context.getResources().getString(R.string.date_format_device_list));
        format = settingsFormat;
    }

    public void setNewSelection(int position, boolean value) {
        mSelection.put(position, value);
    }

    /**
     * Positions never put in the map count as unchecked; otherwise the stored flag is returned as
     * is.
     */
    public boolean isPositionChecked(int position) {
        Boolean result = mSelection.get(position);
        return result == null ? false : result;
    }

    /**
     * Returns the live key set of the map, which includes any position put with a false value.
     */
    public Set<Integer> getCurrentCheckedPosition() {
        return mSelection.keySet();
    }

    /**
     * Looks up getItemTitle for each key position in the key set's iteration order, which a
     * HashMap does not fix; for keys {2, 5} it returns the titles of items 2 and 5.
     */
    public List<String> getCurrentCheckedDevices() {
        List<String> IDDevices = new ArrayList<String>();
        Set<Integer> myitems = getCurrentCheckedPosition();
        if (!myitems.isEmpty()) {
            Integer[] indexes = new Integer[myitems.size()];
            myitems.toArray(indexes);
            for (int i = 0; i < myitems.size();i++) {
                IDDevices.add(((ITTPeripheral) getItem(indexes[i])).getItemTitle());
            }
        }
        return IDDevices;

    }

    public void removeSelection(int position) {
        mSelection.remove(position);
    }

    /**
     * Clears the flag on each selected item and notifies only when something was selected; the map
     * is then replaced rather than emptied, so a key set obtained earlier still holds the old
     * positions.
     */
    public void clearSelection() {
        Set<Integer> myitems = getCurrentCheckedPosition();
        if (!myitems.isEmpty()) {
            Integer[] indexes = new Integer[myitems.size()];
            myitems.toArray(indexes);
            for (int i = 0; i < myitems.size();i++) {
                ((ITTPeripheral) getItem(indexes[i])).setSelection(false);
            }
            notifyDataSetChanged();
        }
        mSelection = new HashMap<Integer, Boolean>();

    }
    /**
     * Positions are resolved to items before anything is removed, because removing shifts later
     * positions; removal is then by object from the shown list, the source list and
     * ScanScreenHelper.itemsList.
     */
    public void deleteSelectedItems() {
        Set<Integer> myitems = getCurrentCheckedPosition();
        if (!myitems.isEmpty()) {
            Integer[] indexes = new Integer[myitems.size()];
            myitems.toArray(indexes);
            List<ITTPeripheral> myRemovedItems = new ArrayList<ITTPeripheral>();
            for (int i = 0; i < myitems.size();i++) {
                ITTPeripheral myp = ((ITTPeripheral) getItem(indexes[i]));
                myp.setSelection(false);
                myRemovedItems.add(myp);
            }
            this.myitems.removeAll(myRemovedItems);
            allitems.removeAll(myRemovedItems);
            ScanScreenHelper.itemsList.removeAll(myRemovedItems);
            // Runs after the shared list shrinks so ScanScreenHelper can recompute its separator
            // from the new contents.
            ScanScreenHelper.refreshSepPosition();
            notifyDataSetChanged();

        }
        mSelection = new HashMap<Integer, Boolean>();

    }



    /**
     * Recycled views keep the previous row's background, so device rows set it from the item's
     * selection both when inflating and when reusing.
     */
    @Override
    public View getView(final int position, View native_view, ViewGroup parent) {
        v = native_view;
        int type = getItemViewType(position);
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Type 0 gets the header layout; its background is set further down from its position.
            if (type == 0) {
                v = vi.inflate(R.layout.listheader, parent, false);
            } else {
                v = vi.inflate(R.layout.example_list_item, parent, false);
                if (!myitems.get(position).getSelection()) {
                    v.setBackgroundColor(ContextCompat.getColor(context, androidx.appcompat.R.color.primary_material_light));
                } else {
                    v.setBackgroundColor(ContextCompat.getColor(context, R.color.product_color));
                }

            }
        } else {
            if (type == 1) {

                if (!myitems.get(position).getSelection()) {
                    v.setBackgroundColor(ContextCompat.getColor(context, androidx.appcompat.R.color.primary_material_light));

                } else {
                    v.setBackgroundColor(ContextCompat.getColor(context, R.color.product_color));

                }
            }
        }
        // Fetched for both row types, though only device rows read it.
        final ITTPeripheral myp = myitems.get(position);
        if (type == 0) {
            myheader = (TextView) v.findViewById(R.id.textlist_header);
            myheader.setTypeface(mTypeFaceBold);

            final ToggleButton myButton = (ToggleButton) v.findViewById(R.id.scanheaderbutton);
            // The old listener is removed before setChecked, so restoring the saved state on a
            // recycled button does not fire a toggle and flip the sort order.
            myButton.setOnCheckedChangeListener(null);
            // Position 0 is the in-range header, so any later header is the out-of-range one.
            if (position > 0) {
                myButton.setChecked(ScanScreenHelper.getmOutOfRangeAsc());
            } else {
                myButton.setChecked(ScanScreenHelper.getmInRangeAsc());

            }
            myButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // Each change inverts the matching ascending flag in ScanScreenHelper instead
                    // of copying isChecked.
                    if (position == 0) {
                        ScanScreenHelper.setmInRangeAsc(!ScanScreenHelper.getmInRangeAsc());
                    }
                    if (position > 0) {

                        ScanScreenHelper.setmOutOfRangeAsc(!ScanScreenHelper.getmOutOfRangeAsc());
                    }
                }
            });
            if (position > 0) {
                myheader.setText(R.string.out_of_range_header);
                v.setBackgroundColor(ContextCompat.getColor(context, R.color.product_color));

            } else {
                v.setBackgroundColor(ContextCompat.getColor(context, R.color.header_list_background));
                myheader.setText(R.string.in_range_header);
            }

        }
        if (type == 1) {
            deviceText = (TextView) v.findViewById(R.id.textlist_id);
            deviceText.setTypeface(mTypeFaceBold);
            alarmText = (AutofitTextView) v.findViewById(R.id.statusLabel);
            final TextView lastdate = (TextView) v.findViewById(R.id.lastDate);
            lastdate.setTypeface(mTypeFaceBold);
            // Visibility is reset to the normal state on every device bind, so a recycled row that
            // last showed a sales award device shows its date, marker and status image again.
            lastdate.setVisibility(View.VISIBLE);
            final ImageView registered = (ImageView) v.findViewById(R.id.registered);
            registered.setVisibility(View.VISIBLE);
            deviceText.setText(myp.getTag());
            v.setTag(myp.getItemTitle());
            sensorTypeLabel = (TextView) v.findViewById(R.id.sensorTypeLabel);
            ITTPeripheral.SensorType thisType = myp.getSensorType();
            // Only pressure sensors show the sensor type label; other types hide it with GONE.
            sensorTypeLabel.setVisibility((thisType.ordinal() == ITTPeripheral.SensorType.PressureSensor.ordinal()) ? View.VISIBLE : View.GONE);
            statusImage = (ImageView) v.findViewById(R.id.imageView1);
            statusImage.setVisibility(View.VISIBLE);
            statusImageStar = (StarView)v.findViewById(R.id.imageView1Star);
            statusImageStar.setVisibility(View.GONE);
            batteryView = (ScanScreenBatteryView) v.findViewById(R.id.battery_view_item);

            // Draws the battery view in a software layer rather than a hardware one.
            batteryView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

             // Non-pressure items are cast to ExampleListItem to read battery data; INVISIBLE,
             // unlike GONE, keeps the battery's space in the row.
             if (thisType.ordinal() !=  ITTPeripheral.SensorType.PressureSensor.ordinal()) {
                 ExampleListItem listItem = (ExampleListItem) myp;
                 if (listItem.isBatteryCalculationIsAvailable()) {
                     batteryView.setVisibility(View.VISIBLE);
                     batteryView.setNumberofbricks(listItem.getBatteryBricks());
                 } else {
                     batteryView.setVisibility(View.INVISIBLE);
                 }

            } else {
                batteryView.setVisibility(View.INVISIBLE);
            }

            // Rows before the second header are in range: with headers at 0 and 3, rows 1 and 2
            // pass true and rows 4 onward pass false.
            if (position < outOfRangeHeaderPosition()) {
                statusImage.setImageResource(myp.getStatusResourceImage(true));
                alarmText.setTextColor(myp.getStatusLabelColor(true));
            } else {
                statusImage.setImageResource(myp.getStatusResourceImage(false));
                alarmText.setTextColor(myp.getStatusLabelColor(false));
            }
            alarmText.setText(myp.getStatusWord());
            // The date is treated as epoch milliseconds; zero or negative values leave the field
            // empty.
            if (myp.getDate() > 0) {
                lastdate.setText(format.format(new Date(myp.getDate())));
            } else {
                lastdate.setText("");
            }

            // Registration marker for unregistered or claimed sensors, shown only when the fragment allows it.
            if (myp.isSensorUnregistered()||myp.isSensorClaimed()) {
                if (myfragment.allowed) {
                    registered.setVisibility(View.VISIBLE);
                } else {
                    registered.setVisibility(View.GONE);
                }
            } else {
                registered.setVisibility(View.GONE);
            }
            // Sales award devices show a star with the award title and year.
            String tagID = myp.getItemTitle();
            // For award devices the star replaces the status image, the device text becomes the
            // title, a space and the year, and the status, date and registration marker are
            // hidden.
            if (salesAwardsMacIDs.contains(tagID)) {
                statusImage.setVisibility(View.GONE);
                statusImageStar.setVisibility(View.VISIBLE);

                ArrayList<String> meFound = salesAwards.get(tagID);

                String titleName = meFound.get(2);
                String yearOne = meFound.get(3);
                String cobbledThing=titleName+" "+ yearOne;
                deviceText.setText(cobbledThing);
                alarmText.setText("");
                lastdate.setVisibility(View.GONE);
                registered.setVisibility(View.GONE);

            }

        }
        return v;
    }

    @Override
    public int getItemViewType(int position) {
        // An empty title marks a header (type 0); any other title is a device (type 1). The title
        // must not be null.
        return myitems.get(position).getItemTitle().equals("") ? 0 : 1;

    }

    @Override
    public Filter getFilter() {
        // Created on first request and reused afterwards, so every call returns the same filter.
        if (deviceFilter == null)
            deviceFilter = new DeviceFilter();
        return deviceFilter;
    }


    public int outOfRangeHeaderPosition() {
        return outOfRangeHeaderPosition(myitems);
    }

    /**
     * Returns the index of the first empty-title item after index 0; for titles ["", "A", "B", "",
     * "C"] it returns 3, and when no such item exists it returns 1.
     */
    private static int outOfRangeHeaderPosition(List<ITTPeripheral> items) {

        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getItemTitle().equals("") && (i > 0)) {

                return i;

            }
        }

        return 1;
    }

    public class DeviceFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // A null or empty constraint falls through to the unfiltered branch.
            if (constraint != null && constraint.length() != 0) {
                List<ITTPeripheral> filteredList = new ArrayList<ITTPeripheral>();

                // The in-range header goes first so matches keep the same two-section layout
                // getView expects.
                filteredList.add(new ExampleListItem("", true));
                List<ITTPeripheral> outOfRangeList = new ArrayList<ITTPeripheral>();
                // The split point comes from the unfiltered list, so each match keeps the section
                // it had there.
                int sepIndex = outOfRangeHeaderPosition(allitems);

                for (int i = 0; i < allitems.size(); i++) {
                    ITTPeripheral myp = allitems.get(i);
                    // Case-insensitive prefix match: "ab" matches "AB12" but not "XAB"; header
                    // items never match, since an empty title cannot start with a non-empty
                    // constraint.
                    if (myp.getItemTitle().toUpperCase().startsWith(constraint.toString().toUpperCase())) {
                        if (i < sepIndex) {
                            filteredList.add(myp);
                        } else {
                            outOfRangeList.add(myp);
                        }
                        Log.i("Added to filtering", myp.getItemTitle());
                    }
                }
                // The second header is always added, so the result holds at least two items even
                // when nothing matches.
                filteredList.add(new ExampleListItem("", false));
                filteredList.addAll(outOfRangeList);

                results.values = filteredList;
                results.count = filteredList.size();

            } else {
                // With no constraint, the adapter shows the whole unfiltered list again.
                results.values = allitems;
                results.count = allitems.size();

            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            // The filtered list always holds two headers, and the unfiltered list is empty only
            // when the adapter was given no items.
            if (results.count == 0) {
                notifyDataSetInvalidated();
            } else {
                // With an empty constraint this makes myitems the allitems reference again.
                myitems = (List<ITTPeripheral>) results.values;
                notifyDataSetChanged();

            }

        }
    }
    // Type 0 is a header row, type 1 a device row.


    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct values getItemViewType returns, here 0 and 1.
        return 2;
    }


    @Override
    public int getCount() {
        // Counts myitems rather than the superclass list, so filtering changes the row count.
        return myitems.size();
    }

    @Override
    public Object getItem(int i) {
        // Reads myitems so positions match the rows getView draws after filtering.
        return myitems.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The ID is just the position, so it changes whenever the list is filtered or items are
        // removed.
        return (long) i;
    }
}
