/*
 * Shows each Route as a list row with its name in bold and its next due date, and tints the row
 * background from the route's own selection flag. A status icon is chosen by comparing that date
 * with now plus or minus a margin that scales with the route's recurrence. Checked rows are also
 * tracked in a separate map keyed by list position. Deleting, clearing and reading route IDs all
 * treat those keys as indexes into the list, so every one of them resets the map once it has
 * finished.
 */
package com.melvenia.iAlert.routes;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class RoutesListAdapter  extends ArrayAdapter {

    public  List<Route> myitems;
    private Context context;
    private List<Route> allRoutes;

    /**
     * Keys are adapter positions and values are check flags; public, and replaced rather than
     * cleared, so references taken earlier keep pointing at the old map.
     */
    public HashMap<Integer, Boolean> mSelection = new HashMap<>();

    private DBHelper db;

    /**
     * Holds the row currently being bound and is overwritten on every getView call, so it is only
     * meaningful within one call.
     */
    private Route route;
    public final Typeface mTypeFaceNormal;
    public final Typeface mTypeFaceBold;
    /**
     * Built once from a resource pattern so each row formats its date the same way.
     */
    private SimpleDateFormat format;

    public RoutesListAdapter(Context context, List<Route> allRoutes) {
        super(context, R.layout.route_list_item, allRoutes);
        this.context = context;
        this.allRoutes = allRoutes;
        this.db = DBHelper.getInstance();

        mTypeFaceNormal = Typeface.createFromAsset(getContext().getAssets(), "fonts/BlenderPro-Book.ttf");
        mTypeFaceBold = Typeface.createFromAsset(getContext().getAssets(), "fonts/BlenderPro-Bold.ttf");
        format = new SimpleDateFormat(context.getResources().getString(R.string.date_format_device_list));

    }

    /**
     * Inflates route_items; the route_list_item layout given to super is only used by
     * ArrayAdapter's default getView, which this method replaces.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

            // Both branches set the background, because a recycled view would otherwise keep the
            // colour of the route it last showed.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.route_items, parent, false);
                route = (Route)allRoutes.get(position);
                if (route.getSelection()) {
                    v.setBackgroundColor(ContextCompat.getColor(context, R.color.product_color));
                }
                else
                {
                    v.setBackgroundColor(ContextCompat.getColor(context, androidx.appcompat.R.color.primary_material_light));
                }
            } else {
                route = (Route)allRoutes.get(position);
                if (route.getSelection()) {
                    v.setBackgroundColor(ContextCompat.getColor(context, R.color.product_color));
                }
                else
                {
                    v.setBackgroundColor(ContextCompat.getColor(context, androidx.appcompat.R.color.primary_material_light));
                }
            }


        TextView nameView = (TextView) v.findViewById(R.id.textlist_id);
        nameView.setTypeface(mTypeFaceBold);
        nameView.setText(route.getName());

        TextView dateView = (TextView) v.findViewById(R.id.lastDate);
        dateView.setTypeface(mTypeFaceBold);
        dateView.setTextColor(ContextCompat.getColor(context, androidx.appcompat.R.color.primary_dark_material_light));
        Date nextDate = route.nextDate();
        dateView.setText(format.format(nextDate));

        // The window is now ± margin; for a weekly route with interval 1, 10% of seven days is
        // 16.8 hours, raised to one day.
        long margin = computeMargin(route);
        Calendar calendar = Calendar.getInstance();
        long upperDatelong = calendar.getTimeInMillis() + margin;
        long lowerDatelong = calendar.getTimeInMillis() - margin;
        Date upperDate = new Date(upperDatelong);
        Date lowerDate = new Date(lowerDatelong);

        //    This attaches the required image to the route
        ImageView routeIcon = (ImageView) v.findViewById(R.id.route_imageView1);
        // A paused route always gets the pause icon, whatever its date.
        if (route.getStatus() == Route.ITTRouteStatus.kRouteStatusPaused) {
            routeIcon.setImageResource(R.drawable.pause);
        } else {
            // A route is missed when its next date is more than one margin in the past. Its date
            // turns red and gets the missed label in front. Otherwise it shows the stop icon while
            // the date is more than one margin ahead, and the start icon inside the window.
            if (nextDate.before(lowerDate)) {
                routeIcon.setImageResource(R.drawable.missedrouteicon);
                dateView.setTextColor(ContextCompat.getColor(context, R.color.scan_red_color));
                dateView.setText(context.getString(R.string.route_missed) + " " + format.format(nextDate));
            } else {
                if (nextDate.after(upperDate)) {
                    routeIcon.setImageResource(R.drawable.stop);
                } else {
                    routeIcon.setImageResource(R.drawable.start);
                }
            }
        }

        return v;
    }

    /**
     * Returns 10% of the recurrence period in milliseconds, with a floor of one day; for example,
     * monthly with interval 3 is 90 days, giving a 9-day margin.
     */
    private long computeMargin(Route route) {
        RecurrenceFrequency.Frequency freq = route.getFrequency().getFrequency();
        long interval = route.getFrequency().getInterval()*24*60*60*1000;

        // Days, and any frequency other than Weeks or Months, keep the plain day count; weeks
        // multiply it by 7, and months by 30.
        if (freq != RecurrenceFrequency.Frequency.Days) {
            if (freq == RecurrenceFrequency.Frequency.Weeks) {
                interval = interval*7;
            }
            if (freq == RecurrenceFrequency.Frequency.Months) {
                interval = interval*30;
            }
        }
        double margin = 0.1*interval;
        // A short period such as every 5 days (10% is half a day) is raised to a one-day margin.
        if (margin < 24*60*60*1000) {
            margin = 24*60*60*1000;
        }
        return (long)margin;
    }

    /**
     * Gathers the Route objects first and then removes them by identity, so removing one does not
     * shift the positions still waiting to be looked up. Positions in the map must still match the
     * list when this is called.
     */
    public void deleteSelectedItems() {
        Set<Integer> selectedIDs = this.getCurrentCheckedPosition();

        if (!selectedIDs.isEmpty()) {

            Integer[] allSelectedIDs = new Integer[selectedIDs.size()];
            selectedIDs.toArray(allSelectedIDs);

            List<Route> mRoutesToDelete = new ArrayList<>();
            for(int counter = 0; counter < selectedIDs.size(); counter++) {
                Route  mRoute = (Route) this.getItem(allSelectedIDs[counter]);
                // Clears the route's own flag so the object does not stay marked if it is still
                // held elsewhere.
                mRoute.setSelection(false);
                mRoutesToDelete.add(mRoute);
            }

            allRoutes.removeAll(mRoutesToDelete);
            notifyDataSetChanged();
        }
        // The map is reset even when nothing was selected.
        mSelection=new HashMap<Integer,Boolean>();
    }

    public void setNewSelection(int position, boolean value) {
        mSelection.put(position, value);
    }

    public boolean isPositionChecked(int position) {
        Boolean result = mSelection.get(position);
        // A position that was never stored counts as unchecked.
        return result == null ? false : result;
    }

    public Set<Integer> getCurrentCheckedPosition() {
        // Returns a live view of the current map's keys, including keys stored with false.
        return mSelection.keySet();
    }

    /**
     * Maps each stored position to its route's ID, in HashMap iteration order rather than list
     * order.
     */
    public List<String> getCurrentCheckedDevices() {
        List<String> mCurrentCheckedDevices = new ArrayList<>();

        Set<Integer> selectedIDs = this.getCurrentCheckedPosition();

        if (!selectedIDs.isEmpty()) {

            Integer[] allSelectedIDs = new Integer[selectedIDs.size()];
            selectedIDs.toArray(allSelectedIDs);

            for(int i = 0; i < selectedIDs.size(); i++){
                int index = allSelectedIDs[i];
                Route  mRoute = (Route) this.getItem(index);
                mCurrentCheckedDevices.add(mRoute.getRouteID());
            }
        }
        return mCurrentCheckedDevices;
    }

    public void removeSelection(int position) {
        mSelection.remove(position);
    }

    /**
     * Unsets each selected route's flag so getView paints the default background, then redraws the
     * list and drops the position map.
     */
    public void clearSelection() {
        Set<Integer> selectedIDs = this.getCurrentCheckedPosition();

        if (!selectedIDs.isEmpty()) {

            Integer[] allSelectedIDs = new Integer[selectedIDs.size()];
            selectedIDs.toArray(allSelectedIDs);

            for(int i = 0; i < selectedIDs.size(); i++){
                int index = allSelectedIDs[i];
                Route  mRoute = (Route) this.getItem(index);
                mRoute.setSelection(false);
            }

            notifyDataSetChanged();
        }
        mSelection=new HashMap<Integer,Boolean>();
    }

}
