/*
 * Backs a RecyclerView list of scanned peripherals that is split by two header rows: one at
 * position 0 and one at a separator position read from ScanScreenHelper, chosen by whether the
 * filtered list is showing. Rows between the first header and the separator count as in range, and
 * rows after it count as out of range. Each position maps to a header, plain item or star item
 * view type, and each type has its own holder. A long click starts a multiple-selection action
 * mode. While it is active, clicks toggle selection flags that MultipleActionModeCallback collects
 * in checkedItems, and it shares isInActionMode with the holders.
 */
package com.melvenia.charilaolaliotis.iAlert;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.dummy.ExampleListItem;
import com.melvenia.charilaolaliotis.iAlert.dummy.ScanScreenBatteryView;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.models.ITTiAlert3OilHealthSensor;
import com.melvenia.charilaolaliotis.iAlert.models.ITTiAlert3Sensor;

import java.util.ArrayList;
import java.util.List;

import me.grantland.widget.AutofitTextView;

public class ScanScreenAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    /**
     * Callbacks to the host screen. onItemClick fires only outside action mode and carries the
     * in-range flag computed from the separator. onActionModeStarted hands over the callback the
     * host should start the mode with. onActionDeleteItemClicked fires from the delete menu entry.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, boolean isInRange, ITTPeripheral peripheral);
        void onActionModeStarted(ActionMode.Callback callback);
        void onActionDeleteItemClicked();
    }

    private Context context;
    /**
     * These view type values are returned by getItemViewType and matched in both
     * onCreateViewHolder and onBindViewHolder, so the three must stay distinct.
     */
    private final int HEADER = 0;
    private final int ITEM=1;
    private final int STAR_ITEM=2;
    /**
     * Loaded once in the constructor and shared by every holder for the header, device name and
     * date text.
     */
    private final Typeface mTypeFaceBold;
    private LayoutInflater inflater;
    /**
     * Headers occupy entries in this list too, because getItemCount is its size and headers sit at
     * position 0 and at the separator.
     */
    private List<ITTPeripheral> myitems;
    /**
     * Selects which separator position, filtered or unfiltered, is read from ScanScreenHelper when
     * view types and in-range status are worked out.
     */
    private boolean showsFilteredList;
    private OnItemClickListener listener;
    /**
     * Colors are resolved once here rather than at each bind; product_color marks both selected
     * rows and the out-of-range header.
     */
    private int product_color;
    private int header_list_background;
    private int primary_material_light;
    /**
     * A single callback instance is reused for every action mode session, which is why its count
     * and actionMode fields are reset when a session ends.
     */
    private ActionMode.Callback multipleMode;
    /**
     * This is the live list returned by getCheckedItems, not a copy, so callers see later changes
     * to it.
     */
    private List<ITTPeripheral> checkedItems;
    /**
     * Switches the meaning of a row click between opening the item and toggling its selection.
     */
    private boolean isInActionMode;
    /**
     * Gates the registration icon for unregistered or claimed sensors; it takes effect at the next
     * bind.
     */
    private boolean allowed;

    public ScanScreenAdapter(Context context, List<ITTPeripheral> itemList) {
        // Load the font
        mTypeFaceBold = Typeface.createFromAsset(context.getAssets(), "fonts/BlenderPro-Bold.ttf");

        product_color =     ContextCompat.getColor(context, R.color.product_color);
        header_list_background =     ContextCompat.getColor(context, R.color.header_list_background);
        primary_material_light =     ContextCompat.getColor(context, androidx.appcompat.R.color.primary_material_light);

        this.context = context;
        this.myitems=itemList;
        // Initial filter state only; setItems later overrides it together with the list.
        this.showsFilteredList=ScanScreenHelper.showsFilteredList();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With stable ids, RecyclerView keys rows by getItemId, so each row's peripheral id should
        // be unique within the list.
        setHasStableIds(true);

        // Action mode (multiple selection) init
        isInActionMode = false;
        multipleMode = new MultipleActionModeCallback();
        checkedItems = new ArrayList<>();

    }

    /**
     * Selected rows can be anywhere in the list, so after clearing every flag the whole list is
     * redrawn instead of single rows.
     */
    private void clearSelections(List<ITTPeripheral> selectedItems) {
        for (ITTPeripheral item : selectedItems) {
            item.setSelection(false);
        }
        notifyDataSetChanged();
    }

    public List<ITTPeripheral> getCheckedItems() {
        return checkedItems;
    }

    /**
     * The order matters: checkedItems is emptied before the mode is closed. When finish() triggers
     * onDestroyActionMode, it then finds nothing to clear and does not touch the removed items'
     * flags again.
     */
    public void deleteCheckedItems() {
        ScanScreenHelper.removeCheckedItems(this.checkedItems);
        checkedItems.clear();
        ((MultipleActionModeCallback)multipleMode).closeActionMode();
        notifyDataSetChanged();

    }

    @Override
    public int getItemCount() {
        return myitems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with sep = 4, position 0 is the in-range header, 1 to 3 are in-range items, 4
        // is the out-of-range header, and 5 onward are out-of-range items.
        int sep =(showsFilteredList)?ScanScreenHelper.getFilteredSepPosition():ScanScreenHelper.getSepPosition();

        if(position==0 || position==sep) return HEADER;
        else  {
            // Sales award entries get the star layout, which shows award text instead of status,
            // battery and date.
            if (myitems.get(position).isSalesAward())
                return STAR_ITEM;
            else return ITEM;
        }
    }

    @Override
    public long getItemId(int position) {
        return myitems.get(position).getId();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;

        // getItemViewType only returns these three values, so the default branch is a fallback to
        // the header layout that this adapter itself does not reach.
        switch (viewType) {
            case HEADER:
                final View v = inflater.inflate(R.layout.listheader, parent, false);
                vh=new ViewHolder1(v);
                break;
            case ITEM:
                final View v2 = inflater.inflate(R.layout.scanscreen_list_item,parent,false);
                vh=new ViewHolder2(v2);
                break;
            case STAR_ITEM:
                final View v3 = inflater.inflate(R.layout.scanscreen_list_itemstar,parent,false);
                vh=new ViewHolder3(v3);
                break;
            default:
                final View vd = inflater.inflate(R.layout.listheader, parent, false);
                vh=new ViewHolder1(vd);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatching on the holder's own view type guarantees that each cast matches the holder
        // class built in onCreateViewHolder.
        switch (holder.getItemViewType()) {
            case HEADER:
                ((ViewHolder1) holder).bindData(position);
                break;
            case ITEM:
                ((ViewHolder2) holder).bindData(position);
                break;
            case STAR_ITEM:
                ((ViewHolder3) holder).bindData(position);
                break;

            default:
                ((ViewHolder1) holder).bindData(position);

        }
    }

    /**
     * No notify call is made here, so the displayed rows change only once the caller triggers a
     * notify method.
     */
    public void setItems(List<ITTPeripheral> updatedItems,boolean filterList)
    { myitems=updatedItems;
        showsFilteredList=filterList;
    }

    public void setAllowed(boolean allow)
    { allowed=allow;}

    public void peripheralOwnershipsUpdated (List<String> serials)
    {
        for (String serial : serials)
        {
        }
    }

    /**
     * Scans from the top and refreshes only the first row whose title matches. Entries with a null
     * title are skipped, and if nothing matches, nothing is redrawn.
     */
    public void peripheralDataUpdated(String peripheralTitle)
    {
        int itemCount = myitems.size();
        for (int i = 0; i< itemCount; i++)
        {
            ITTPeripheral peripheral = myitems.get(i);
            if (peripheral.getItemTitle() != null && peripheral.getItemTitle().equals(peripheralTitle)) {
                notifyItemChanged(i);
                break;
            }
        }
    }

    public void setOnItemClickListener(final OnItemClickListener listener) {
        this.listener = listener;
    }


    /**
     * Header row holding a title and a sort-direction toggle for its section.
     */
    public class ViewHolder1 extends RecyclerView.ViewHolder {
        private TextView myheader;
        private ToggleButton toggleButton;

        ViewHolder1(View itemView) {
            super(itemView);
            myheader = (TextView) itemView.findViewById(R.id.textlist_header);
            myheader.setTypeface(mTypeFaceBold);
            toggleButton = (ToggleButton) itemView.findViewById(R.id.scanheaderbutton);
        }

        void bindData(int position) {
            // The listener is detached before setChecked restores the stored state, so binding
            // does not count as a user toggle and flip the sort flag.
            toggleButton.setOnCheckedChangeListener(null);
            // Any header past position 0 can only be the separator header, because headers exist
            // only at 0 and at the separator.
            if(position>0)
            {   myheader.setText(R.string.out_of_range_header);
                itemView.setBackgroundColor(product_color);
                toggleButton.setChecked(ScanScreenHelper.getmOutOfRangeAsc());
            }else {
                myheader.setText(R.string.in_range_header);
                itemView.setBackgroundColor(header_list_background);
                toggleButton.setChecked(ScanScreenHelper.getmInRangeAsc());
            }


            toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The position is read at toggle time because a recycled holder may now stand
                    // at another place; NO_POSITION means the row is pending a layout change, and
                    // the toggle is ignored then.
                    int position = getAdapterPosition();
                    if(position != RecyclerView.NO_POSITION) {
                        if (position == 0)
                            ScanScreenHelper.setmInRangeAsc(!ScanScreenHelper.getmInRangeAsc());
                        if (position > 0)
                            ScanScreenHelper.setmOutOfRangeAsc(!ScanScreenHelper.getmOutOfRangeAsc());
                    }
                }
            });
        }
    }

    /**
     * Plain peripheral row showing status, battery, last date and a registration or update icon.
     */
    public class ViewHolder2 extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private TextView deviceText;
        private TextView sensorTypeLabel;
        private ImageView statusImage;
        private AutofitTextView alarmText;
        private ScanScreenBatteryView batteryView;
        private TextView dateText;
        private ImageView registered;

        ViewHolder2(View itemView) {
            super(itemView);
            sensorTypeLabel = (TextView) itemView.findViewById(R.id.sensorTypeLabel);
            statusImage = (ImageView) itemView.findViewById(R.id.imageView1);
            deviceText=(TextView) itemView.findViewById(R.id.textlist_id);
            deviceText.setTypeface(mTypeFaceBold);
            alarmText=(AutofitTextView) itemView.findViewById(R.id.statusLabel);
            batteryView=(ScanScreenBatteryView) itemView.findViewById(R.id.battery_view_item);
            batteryView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            dateText=(TextView)itemView.findViewById(R.id.lastDate);
            dateText.setTypeface(mTypeFaceBold);
            registered=(ImageView) itemView.findViewById(R.id.registered);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            itemView.setLongClickable(true);
        }

        void bindData(int position) {
            ITTPeripheral paramDevice = myitems.get(position);
            // A null entry leaves the recycled view showing whatever it displayed before.
            if(paramDevice!=null)
            {   if (paramDevice.getSelection())
                itemView.setBackgroundColor(product_color);
                else itemView.setBackgroundColor(primary_material_light);

                deviceText.setText(paramDevice.getTag());
                ITTPeripheral.SensorType sensorType = paramDevice.getSensorType();

                if (sensorType == ITTPeripheral.SensorType.iAlert2)
                    sensorTypeLabel.setText(R.string.ialert2);
                else if (sensorType == ITTPeripheral.SensorType.iAlert3)
                    sensorTypeLabel.setText(R.string.ialert3);
                else if (sensorType == ITTPeripheral.SensorType.iAlert3OHS)
                    sensorTypeLabel.setText(R.string.ialert3_OHS);
                else if (sensorType == ITTPeripheral.SensorType.PressureSensor)
                    sensorTypeLabel.setText(R.string.pressure_type_label);

                int sep=(showsFilteredList)?ScanScreenHelper.getFilteredSepPosition():ScanScreenHelper.getSepPosition();
                // Uses the same rule as onClick: rows above the separator take the in-range status
                // image and label color.
                if(position<sep) {
                    statusImage.setImageResource(paramDevice.getStatusResourceImage(true));
                    alarmText.setTextColor(paramDevice.getStatusLabelColor(true));
                } else {
                    statusImage.setImageResource(paramDevice.getStatusResourceImage(false));
                    alarmText.setTextColor(paramDevice.getStatusLabelColor(false));
                }
                alarmText.setText(paramDevice.getStatusWord());

                // The battery is shown only when its calculation is available for the sensor
                if (sensorType == ITTPeripheral.SensorType.PressureSensor ||
                        (sensorType == ITTPeripheral.SensorType.iAlert3 && !((ITTiAlert3Sensor)paramDevice).isBatteryCalculationIsAvailable()) ||
                        (sensorType == ITTPeripheral.SensorType.iAlert3OHS && !((ITTiAlert3OilHealthSensor)paramDevice).isBatteryCalculationIsAvailable()) ||
                        (sensorType == ITTPeripheral.SensorType.iAlert2 && !((ExampleListItem)paramDevice).isBatteryCalculationIsAvailable())) {
                    // INVISIBLE keeps the battery view's layout space, so rows line up whether or
                    // not a battery is shown.
                    batteryView.setVisibility(View.INVISIBLE);
                } else {
                    batteryView.setVisibility(View.VISIBLE);
                    // iAlert3 and iAlert3OHS bricks are both read through the ITTiAlert3Sensor
                    // type.
                    if (sensorType == ITTPeripheral.SensorType.iAlert2)
                        batteryView.setNumberofbricks(((ExampleListItem)paramDevice).getBatteryBricks());
                    else if (sensorType == ITTPeripheral.SensorType.iAlert3 ||
                            (sensorType == ITTPeripheral.SensorType.iAlert3OHS))
                        batteryView.setNumberofbricks(((ITTiAlert3Sensor)paramDevice).getBatteryBricks());
                }

                // A date of zero or less clears the text, so a recycled row never keeps another
                // device's date.
                if(paramDevice.getDate()>0)
                    dateText.setText(paramDevice.getFormattedDate());
                else dateText.setText("");

                // For iAlert3 sensors, the update or time-sync warning icon takes precedence over
                // the registration icon. For example, if an update is needed but the sensor is in
                // bootloader mode and time sync is done, the check falls through to the
                // registration branch.
                if (sensorType == ITTPeripheral.SensorType.iAlert3 || sensorType == ITTPeripheral.SensorType.iAlert3OHS) {
                    ITTiAlert3Sensor ialert3 = (ITTiAlert3Sensor) paramDevice;

                    if ((!ialert3.isInBootloaderMode() && ialert3.isOTAUpdateNeeded()) || !ialert3.isTimeSyncDone())
                    {   registered.setVisibility(View.VISIBLE);
                        registered.setImageResource(ITTPeripheral.getIAlert3_registered_and_time_sync_needed());
                    }
                    else if(paramDevice.isSensorUnregistered()  || paramDevice.isSensorClaimed())   {
                        // Unregistered or claimed sensors show the registered icon only when
                        // allowed is set; otherwise the slot is hidden but keeps its space.
                        if (allowed) {
                            registered.setVisibility(View.VISIBLE);
                            registered.setImageResource(ITTPeripheral.getRegistered());}
                        else registered.setVisibility(View.INVISIBLE);
                    }else registered.setVisibility(View.INVISIBLE);
                }   else
                {  if(paramDevice.isSensorUnregistered() || paramDevice.isSensorClaimed())   {
                    if (allowed) {
                        registered.setVisibility(View.VISIBLE);
                        registered.setImageResource(ITTPeripheral.getRegistered());}
                    else registered.setVisibility(View.INVISIBLE);
                } else registered.setVisibility(View.INVISIBLE);
                }
            }
        }



        @Override
        public void onClick(View view) {
            if (!isInActionMode) {
                if(listener != null) {
                    int pos = getAdapterPosition();

                    if(pos != RecyclerView.NO_POSITION) {
                        int separatorPos = (showsFilteredList) ? ScanScreenHelper.getFilteredSepPosition() : ScanScreenHelper.getSepPosition();
                        // Example: with the separator at 4, a tap on position 2 reports in range
                        // and a tap on position 6 reports out of range.
                        boolean isCurrentlyInRange = (pos < separatorPos);
                        listener.onItemClick(itemView, isCurrentlyInRange, myitems.get(pos));
                    }
                }
            } else {
                int pos = getAdapterPosition();
                if(pos != RecyclerView.NO_POSITION) {
                    ITTPeripheral item = myitems.get(pos);
                    // Toggles the flag and redraws the row so its background changes. It then
                    // reports the new state so the callback updates checkedItems, the count and
                    // the title.
                    item.setSelection(!item.getSelection());
                    notifyItemChanged(pos);
                    ((MultipleActionModeCallback) multipleMode).onItemCheckedStateChanged(item, item.getSelection());
                }
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // The first long press enters action mode, asks the host to start it, and selects the
            // pressed row. Once the mode is active, the press is not consumed.
            if (!isInActionMode) {
                isInActionMode = true;
                if (listener != null) {
                    listener.onActionModeStarted(multipleMode);
                }
                int pos = getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    ITTPeripheral item = myitems.get(pos);
                    item.setSelection(true);
                    notifyItemChanged(pos);
                    ((MultipleActionModeCallback) multipleMode).onItemCheckedStateChanged(item, true);
                }
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Sales award row: it shares the click and selection behavior of the plain row but shows award
     * text in place of device status.
     */
    public class ViewHolder3 extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private TextView deviceText;
        private TextView sensorTypeLabel;
        private StarView statusImageStar;
        private AutofitTextView alarmText;
        private TextView dateText;
        private ImageView registered;

        ViewHolder3(View itemView) {
            super(itemView);
            sensorTypeLabel = (TextView) itemView.findViewById(R.id.sensorTypeLabel);
            statusImageStar = (StarView) itemView.findViewById(R.id.imageView1Star);
            deviceText=(TextView) itemView.findViewById(R.id.textlist_id);
            deviceText.setTypeface(mTypeFaceBold);
            alarmText=(AutofitTextView) itemView.findViewById(R.id.statusLabel);
            dateText=(TextView)itemView.findViewById(R.id.lastDate);
            dateText.setTypeface(mTypeFaceBold);
            registered=(ImageView) itemView.findViewById(R.id.registered);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            itemView.setLongClickable(true);
        }

        void bindData(int position) {
            ITTPeripheral paramDevice = myitems.get(position);
            if(paramDevice!=null)
            {   if (paramDevice.getSelection())
                itemView.setBackgroundColor(product_color);
                else itemView.setBackgroundColor(primary_material_light);

                ITTPeripheral.SensorType sensorType = paramDevice.getSensorType();

                if (sensorType == ITTPeripheral.SensorType.iAlert2)
                    sensorTypeLabel.setText(R.string.ialert2);
                else if (sensorType == ITTPeripheral.SensorType.iAlert3)
                    sensorTypeLabel.setText(R.string.ialert3);
                else if (sensorType == ITTPeripheral.SensorType.iAlert3OHS)
                    sensorTypeLabel.setText(R.string.ialert3_OHS);
                else if (sensorType == ITTPeripheral.SensorType.PressureSensor)
                    sensorTypeLabel.setText(R.string.pressure_type_label);

                int sep=(showsFilteredList)?ScanScreenHelper.getFilteredSepPosition():ScanScreenHelper.getSepPosition();
                if(position<sep) {
                    alarmText.setTextColor(paramDevice.getStatusLabelColor(true));
                } else {
                    alarmText.setTextColor(paramDevice.getStatusLabelColor(false));
                }

                // The displayed name joins the entries at indexes 2 and 3, so the returned list
                // needs at least four entries.
                ArrayList<String> arrayListSalesAward = ScanScreenHelper.getSalesAwardMessagesAsList(paramDevice.getItemTitle());
                String deviceName = arrayListSalesAward.get(2)+" "+arrayListSalesAward.get(3);
                deviceText.setText(deviceName);
                // Star rows show no status word, date or registration icon, so these are blanked
                // to override any values left on the recycled view.
                alarmText.setText("");
                dateText.setText("");
                registered.setVisibility(View.INVISIBLE);
            }
        }



        @Override
        public void onClick(View view) {
            if (!isInActionMode) {
                if(listener != null) {
                    int pos = getAdapterPosition();

                    if(pos != RecyclerView.NO_POSITION) {
                        int separatorPos = (showsFilteredList) ? ScanScreenHelper.getFilteredSepPosition() : ScanScreenHelper.getSepPosition();
                        boolean isCurrentlyInRange = (pos < separatorPos);
                        listener.onItemClick(itemView, isCurrentlyInRange, myitems.get(pos));
                    }
                }
            } else {
                int pos = getAdapterPosition();
                if(pos != RecyclerView.NO_POSITION) {
                    ITTPeripheral item = myitems.get(pos);
                    item.setSelection(!item.getSelection());
                    notifyItemChanged(pos);
                    ((MultipleActionModeCallback) multipleMode).onItemCheckedStateChanged(item, item.getSelection());
                }
            }
        }

        @Override
        public boolean onLongClick(View view) {
            if (!isInActionMode) {
                isInActionMode = true;
                if (listener != null) {
                    listener.onActionModeStarted(multipleMode);
                }
                int pos = getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    ITTPeripheral item = myitems.get(pos);
                    item.setSelection(true);
                    notifyItemChanged(pos);
                    ((MultipleActionModeCallback) multipleMode).onItemCheckedStateChanged(item, true);
                }
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Runs the multiple-selection mode. count mirrors the number of entries in checkedItems, and
     * it drives the title and the automatic close.
     */
    private class MultipleActionModeCallback implements ActionMode.Callback {

        private int count=0;
        private ActionMode actionMode = null;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The mode is kept so the title can be updated and the mode finished later from
            // outside these callbacks.
            mode.getMenuInflater().inflate(R.menu.scan_menu_action, menu);
            actionMode = mode;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu needs no change after creation.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Delete only notifies the host; the actual removal happens when the host calls
            // deleteCheckedItems.
            if (item.getItemId() == R.id.action_delete) {

                if(listener != null) {
                    listener.onActionDeleteItemClicked();
                }

                return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs whenever the mode ends, including through finish(). It resets the session state
            // and clears the selection flags of anything still checked so the rows redraw
            // unselected.
            count=0;
            isInActionMode = false;
            actionMode = null;
            if (!checkedItems.isEmpty())
            {
                clearSelections(checkedItems);
                checkedItems.clear();
            }
        }

        /**
         * Example: checking A gives count 1 and a title of "1" plus device_selected. Checking B
         * gives 2 with devices_selected. Unchecking both brings count to 0 and closes the mode.
         */
        void onItemCheckedStateChanged(ITTPeripheral item, boolean checked)
        {
            if(checked){
                count++;
                checkedItems.add(item);
            }else {
                count--;
                checkedItems.remove(item);
            }
            if (actionMode != null)
            {
                if(count>1){
                    actionMode.setTitle(count + context.getString(R.string.devices_selected)); }
                else if(count==1){
                    actionMode.setTitle(count + context.getString(R.string.device_selected));
                }
                else if(count==0)
                {
                    closeActionMode();
                }
            }

        }

        /**
         * Resets the flags directly, so they are cleared even when no mode was created. finish()
         * then leads to onDestroyActionMode for the remaining cleanup.
         */
        void closeActionMode()
        {
            count=0;
            isInActionMode = false;
            if (actionMode != null)
            {
                actionMode.finish();
            }
        }

    }

}
