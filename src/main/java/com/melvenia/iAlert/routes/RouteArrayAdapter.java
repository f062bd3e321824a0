/*
 * List adapter for route devices that mixes header rows with device rows and filters devices by
 * the start of their title. A row's type comes from its title: an empty title means a header,
 * anything else means a device, and getView chooses the layout and the data binding from that
 * type. myitems is the list on screen, while allItems keeps the list passed in. DeviceFilter
 * builds a new list from allItems, and publishResults swaps that list into myitems. Device rows
 * are checked against the unit IDs taken from AddToRouteFragment when the adapter is built.
 */
package com.melvenia.iAlert.routes;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.dummy.ExampleListItem;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;

import java.util.ArrayList;
import java.util.List;

public class RouteArrayAdapter extends ArrayAdapter implements Filterable {

    private DeviceFilter deviceFilter;

    public List<ITTPeripheral> myitems;
    private final List<ITTPeripheral> allItems;
    public final Typeface mTypeFaceNormal;
    public final Typeface mTypeFaceBold;


    private LayoutInflater inflater;
    public RouteArrayAdapter(Context context, List<ITTPeripheral> objects)
    {
        super(context, R.layout.route_list_item, objects);
        this.myitems  = objects;
        this.allItems = objects;
        mTypeFaceNormal = Typeface.createFromAsset(getContext().getAssets(),
                "fonts/BlenderPro-Book.ttf");
        mTypeFaceBold = Typeface.createFromAsset(getContext().getAssets(),
                "fonts/BlenderPro-Bold.ttf");
        inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Copies the list reference once at construction: a later reassignment of
        // AddToRouteFragment.oldUnitIDs is not seen here, but changes made to the same list are.
        oldUnitIDs = AddToRouteFragment.oldUnitIDs;
    }
    private ArrayList oldUnitIDs;
    View view;
    /**
     * Package-visible and 0 by default; only the value 2 changes how getView behaves.
     */
    int mode;
    public View getView(int position, View convertView, ViewGroup parent) {

        view = convertView;

        int type = getItemViewType(position);

        // Because getViewTypeCount reports two types, a recycled convertView already has this
        // row's layout, so a new view is inflated only when none is given.
        if(view == null)
        {
            if(type == 0)
            {
                view = inflater.inflate(R.layout.listheader, parent, false);
            }
            else
            {
                view = inflater.inflate(R.layout.route_list_item, parent, false);
            }
        }


        // In mode 2, every row, header or device, gets a newly inflated device layout with only
        // its fonts set and no data bound.
        if(mode == 2)
        {
            view = inflater.inflate(R.layout.route_list_item, parent, false);
            TextView textView = (TextView)view.findViewById(R.id.textlist_id);
            textView.setTypeface(mTypeFaceBold);
            textView = (TextView)view.findViewById(R.id.lastDate);
            textView.setTypeface(mTypeFaceBold);
        }
        else if(type == 0) /* this is a header */
        {
            TextView textView = (TextView)view.findViewById(R.id.textlist_header);
            textView.setTypeface(mTypeFaceNormal);

            ToggleButton b = (ToggleButton)view.findViewById(R.id.scanheaderbutton);
            b.setOnCheckedChangeListener(null);

            textView.setText(R.string.device_list);
        }
        else if(type == 1)
        {
            /* it is a device */
            ITTPeripheral item = myitems.get(position);
            item.getSensorType();

            /* location information */
            TextView textView = (TextView)view.findViewById(R.id.route_location_info_value);
            String sensorTypeLabel = item.getSensorTypeLabel();
            // The label is added in brackets only when one exists; for example, location "Pump
            // Room" with label "Pressure" gives "Pump Room (Pressure) ".
            String text = String.format("%s%s", item.getDescriptionOfHierarchyLocation(), sensorTypeLabel != null ? " (" + sensorTypeLabel + ") " : "");
            textView.setText(text);

            textView = (TextView)view.findViewById(R.id.textlist_id);
            textView.setTypeface(mTypeFaceBold);
            textView.setText(item.getTag());

            textView = (TextView)view.findViewById(R.id.routeLabel);
            textView.setTypeface(mTypeFaceBold);
            textView.setText(item.getRouteLabel());

            view.setTag(item.getItemTitle());

            statusImage = (ImageView)view.findViewById(R.id.imageView1);
            // The tag records the state of the icon. It is "0" when no old unit IDs were
            // available, in which case the image is left as it was; "1" for a unit already listed;
            // "2" otherwise.
            statusImage.setTag("0");
            if(oldUnitIDs != null)
            {

                if(oldUnitIDs.contains(item.getItemTitle()))
                {
                    statusImage.setImageResource(R.drawable.listgreenoffline);
                    statusImage.setTag("1");
                }
                else
                {
                    statusImage.setImageResource(R.drawable.notselected);
                    statusImage.setTag("2");
                }
            }
        }
        return view;
    }
    ImageView statusImage;

    @Override
    public int getViewTypeCount() {
        // Count of different layouts
        return 2;
    }
    //Headers have an empty title
    public int getItemViewType(int position)
    {
        //look if this is the header
        ITTPeripheral item = myitems.get(position);
        String title = item.getItemTitle();
        // Every item needs a non-null title, because a null title would throw here; an empty title
        // marks a header.
        if (!title.equals(""))
        {
            return 1; /* this is an iAlert device */
        }
        return 0; /* this is a header */
    }
    //here we allow filtering of our device list
    public Filter getFilter()
    {
        if (deviceFilter == null)
        {
            deviceFilter = new DeviceFilter();
        }
        return deviceFilter;
    }

    /**
     * Counts the filtered list, not allItems.
     */
    public int getCount()
    {
        return this.myitems.size();
    }

    public Object getItem(int position)
    {

        return this.myitems.get(position);
    }

    public long getItemId(int position)
    {
        // Ids are positions, so they change whenever filtering changes the list.
        return position;
    }

    public class DeviceFilter extends Filter
    {
        //Filters the devices based on the typed constraint
        protected FilterResults performFiltering(CharSequence constraint)
        {
            // Filter runs this on a background thread; it reads only allItems and never touches
            // myitems.
            FilterResults filterResults = new FilterResults();
            if (constraint != null && constraint.length() != 0)
            {
                List<ITTPeripheral> result = new ArrayList<ITTPeripheral>();

                // Placeholder items built with true and with false go around the matches. For
                // example, a search for "pt" over the titles "PT-101", "ab" and "pt2" gives
                // placeholder, PT-101, pt2, placeholder.
                result.add(new ExampleListItem("", true));
                //keep the items whose title starts with the search string
                for(int i=0;i<allItems.size();i++)
                {
                    ITTPeripheral device = allItems.get(i);

                    String title = device.getItemTitle();
                    // Both sides are upper-cased, so the prefix match ignores case.
                    if (title.toUpperCase().startsWith(constraint.toString().toUpperCase()))
                    {
                        result.add(device);
                        Log.i("Added to filtering",device.getItemTitle());
                    }
                }
                result.add(new ExampleListItem("", false));
                filterResults.values = (List<ITTPeripheral>) result;
                filterResults.count = ((List<ITTPeripheral>) result).size();

            }
            else
            {
                //no search term: only the two placeholder items remain
                List<ITTPeripheral> result = new ArrayList<ITTPeripheral>();

                result.add(new ExampleListItem("", true));
                result.add(new ExampleListItem("", false));

                filterResults.values = (List<ITTPeripheral>)result;
                filterResults.count = result.size();
            }
            return filterResults;
        }
        /**
         * Runs on the UI thread. A count of zero keeps the current myitems and only invalidates
         * the view; any other result replaces the list on screen before the adapter is notified.
         */
        protected void publishResults(CharSequence contraint, FilterResults filterResults)
        {
            if(filterResults.count == 0)
            {
                notifyDataSetInvalidated();
            }
            else
            {
                myitems = (List<ITTPeripheral>)filterResults.values;
                notifyDataSetChanged();
            }
        }
    }
}
