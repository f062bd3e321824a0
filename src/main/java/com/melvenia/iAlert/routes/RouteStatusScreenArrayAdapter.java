/*
 * Shows a route's device summaries in a RecyclerView as header rows, checked rows and unchecked
 * rows, choosing the row kind per position from listSummaries, where a null entry marks a header.
 * The owning RouteStatus fragment supplies the visibility and sort flags and receives header taps,
 * while an OnItemClickListener receives row taps and the start of multi-select. Setters such as
 * setConnecting, setDownloading and setPositionForAction store state that the next bind of the
 * acting unchecked row reads to swap its icon for a progress bar, and animateListItem then feeds
 * progress values to that row. A long press starts a contextual action mode run by
 * MultipleActionModeCallback, which collects selected summaries of one kind and skips or unskips
 * them on the route.
 */
package com.melvenia.iAlert.routes;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.peripheral.AdvertisingPacket;
import com.melvenia.charilaolaliotis.iAlert.peripheral.PressureAdvertisingPacket;
import com.melvenia.charilaolaliotis.iAlert.peripheral.iAlert3AdvertisingPacket;
import com.melvenia.charilaolaliotis.iAlert.peripheral.iAlert3OHSAdvertisingPacket;

import java.util.ArrayList;
import java.util.List;

import me.grantland.widget.AutofitTextView;

/**
 * The adapter is typed on the base ViewHolder so that it can hand out three holder classes, and
 * getItemViewType and onCreateViewHolder must agree on the type codes below for the casts in
 * onBindViewHolder to hold.
 */
public class RouteStatusScreenArrayAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * View-type codes returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder; CHECKED and UNCHECKED also act as skipMode values in the action-mode
     * callback and as the itemViewType it records.
     */
    private final int HEADER = 0;
    private final int CHECKED = 1;
    private final int UNCHECKED = 2;

    private Context context;
    /**
     * Backing list, public and shared with the caller; a null entry stands for a header row, and
     * position 0 is the top header. Every bind and click handler indexes it directly by adapter
     * position.
     */
    public ArrayList<RouteDeviceSummary> listSummaries;

    private Route route;

    /**
     * Fixed ids returned by getItemId for null header entries, so that with stable ids enabled the
     * top header and the other header keep the same ids across data changes.
     */
    private final long hashTopHeader;
    private final long hashMiddleHeader;

    /**
     * Loaded once from the app's assets in the constructor and reused by every holder, so binding
     * never reads font files.
     */
    public final Typeface mTypeFaceNormal;
    public final Typeface mTypeFaceBold;
    /**
     * Colour ints resolved up front: product_color marks a selected row, primary_material_light an
     * unselected one, and scan_red colours the status word for alarm, warning and last-alarm
     * states.
     */
    private int product_color;
    private int primary_material_light;
    private int scan_red;

    private LayoutInflater inflater;

    /**
     * Set by the caller; while it is true, onCreateActionMode and onPrepareActionMode refuse to
     * open the action mode, and onItemCheckedStateChanged deselects the row and closes the mode
     * instead of selecting.
     */
    public void setActionStarted(boolean actionStarted) {
        this.actionStarted = actionStarted;
    }

    private boolean actionStarted = false;
    /**
     * Becomes true on the first long press and false when the action mode closes; while true, a
     * row tap toggles selection instead of going to the listener.
     */
    private boolean isInActionMode;
    private ActionMode.Callback multipleMode;
    /**
     * Summaries picked in the current action mode; when the mode ends the list is replaced by a
     * new empty one rather than cleared in place.
     */
    private List<RouteDeviceSummary> selectedSummaries;

    /**
     * Progress flags read only while binding the acting row in ViewHolder3, where they choose
     * between the connecting, FFT and downloading labels; setting them does not rebind any row by
     * itself.
     */
    private boolean connecting = false;
    private boolean waitingForFFT = false;
    private boolean downloading = false;
    private int downloadProgress = 0;
    /**
     * positionForAction and actingSummary are set by setPositionForAction, which also flags the
     * summary; viewHolderForAction is the holder currently showing the progress bar, captured in
     * ViewHolder3.bindData and used by animateListItem.
     */
    private int positionForAction = 0;
    private RouteDeviceSummary actingSummary = null;
    private ViewHolder3 viewHolderForAction = null;

    private RouteStatus myfragment;
    /**
     * Device IDs fetched once in the constructor; an unchecked row whose ID is absent here is
     * labelled as an unknown sensor and shows its raw ID.
     */
    private List<String> inOutRangeList;
    private OnItemClickListener listener;

    public RouteStatusScreenArrayAdapter(Context context,
                                         ArrayList<RouteDeviceSummary> listSummaries,
                                         RouteStatus fragment,
                                         Route route)
    {
        // Colours are resolved here so binds do not look them up for every row.
        product_color = ContextCompat.getColor(context, R.color.product_color);
        primary_material_light = ContextCompat.getColor(context,
                androidx.appcompat.R.color.primary_material_light);
        scan_red = ContextCompat.getColor(context,R.color.scan_red);
        inOutRangeList = ScanScreenHelper.getInAndOutRangeListIDs();
        this.context = context;
        this.listSummaries = listSummaries;
        hashTopHeader = 27924472;
        hashMiddleHeader = 560106360;
        myfragment = fragment;
        this.route = route;
        // Both typefaces come from the assets folder; a missing file makes createFromAsset throw,
        // so the adapter cannot be built without them.
        mTypeFaceNormal = Typeface.createFromAsset(
                context.getAssets(),
                "fonts/BlenderPro-Book.ttf");
        mTypeFaceBold = Typeface.createFromAsset(
                context.getAssets(),
                "fonts/BlenderPro-Bold.ttf");
        // This inflater is the one onCreateViewHolder uses for all three row layouts.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Stable ids let RecyclerView match rows by getItemId across notifyDataSetChanged;
        // RecyclerView only allows this call before the adapter has observers, which is why it
        // sits in the constructor.
        setHasStableIds(true);
        isInActionMode = false;
        // A single callback instance lives as long as the adapter, so its count, itemViewType and
        // skipMode carry over between clicks until closeActionMode or onDestroyActionMode resets
        // them.
        multipleMode = new MultipleActionModeCallback();
        selectedSummaries = new ArrayList<>();
    }

    /**
     * Only the selection flag on each summary is cleared and the list itself is left intact, so
     * callers replace selectedSummaries afterwards.
     */
    private void clearSelectedSummaries() {
        if (!selectedSummaries.isEmpty())
            for (RouteDeviceSummary summary : selectedSummaries)
                summary.setSelection(false);
    }

    /**
     * Returns the live list held by the adapter; because the field is reassigned when action mode
     * ends, a reference kept from an earlier call stops tracking later selections.
     */
    public List<RouteDeviceSummary> getSelectedSummaries() {
        return selectedSummaries;
    }

    @Override
    public int getItemCount() {
        // With checked rows visible the whole list is counted; otherwise the count is the number
        // of unchecked devices in the route's last result plus 2 for the two header rows, so 5
        // unchecked devices give a count of 7.
        if (myfragment.checkedPeripheralsVisible)
            return listSummaries.size();
        else
            return route.getLastResult().uncheckedDevices().size()+2;
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry is a header; a summary whose checked status is Skipped, Checked or Locked
        // uses the CHECKED row, and any other checked status uses UNCHECKED. Comparing ordinals
        // here has the same effect as comparing the enum constants.
        RouteDeviceSummary summary = listSummaries.get(position);
        if (summary == null) {
            return HEADER;
        } else
            if (summary.getCheckedStatus().ordinal()
                == RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusSkipped.ordinal()
                    || summary.getCheckedStatus().ordinal()
                            == RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusChecked.ordinal()
                    || summary.getCheckedStatus().ordinal()
                            == RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusLocked.ordinal())
                return CHECKED;
            else
                return UNCHECKED;
    }

    @Override
    public long getItemId(int position) {
        // A null entry at position 0 gets hashTopHeader and a null entry anywhere else gets
        // hashMiddleHeader; device rows use the summary's getId1 value.
        RouteDeviceSummary summary = listSummaries.get(position);
        if (summary == null) {
            return (position == 0) ? hashTopHeader : hashMiddleHeader;
        } else {
            return summary.getId1();
        }
    }

    /**
     * Untyped access to the backing list; setPositionForAction casts the result back to
     * RouteDeviceSummary.
     */
    public Object getItem(int position) {
        return listSummaries.get(position);
    }

    Context getContext() {
        return context;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // CHECKED and UNCHECKED inflate the same layout, and only the holder class decides how it
        // is filled; an unknown type falls back to a header row.
        switch (viewType) {
            case HEADER:
                View headerview = inflater.inflate(R.layout.routedevices_list_header,
                        parent, false);
                return new ViewHolder1(headerview);
            case CHECKED:
                View view = inflater.inflate(R.layout.route_status_list_item_new,
                        parent, false);
                return new ViewHolder2(view);
            case UNCHECKED:
                View view3 = inflater.inflate(R.layout.route_status_list_item_new,
                        parent, false);
                return new ViewHolder3(view3);
            default:
                View view0 = inflater.inflate(R.layout.routedevices_list_header,
                        parent, false);
                return new ViewHolder1(view0);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The switch uses the holder's own view type, which matches the cast because
        // onCreateViewHolder built that holder class for that type.
        switch (holder.getItemViewType()) {
            case HEADER:
                ViewHolder1 viewHolder1 = (ViewHolder1) holder;
                viewHolder1.bindData(position);
                break;
            case CHECKED:
                ViewHolder2 viewHolder2 = (ViewHolder2) holder;
                viewHolder2.bindData(position);
                break;
            case UNCHECKED:
                ViewHolder3 viewHolder3 = (ViewHolder3) holder;
                viewHolder3.bindData(position);
                break;
            default:
                ViewHolder1 viewHolder4 = (ViewHolder1) holder;
                viewHolder4.bindData(position);
        }
    }

    /**
     * The type argument is 1 for taps on checked rows and 2 for unchecked rows, the same values as
     * CHECKED and UNCHECKED.
     */
    public interface OnItemClickListener {
        void onItemClick(View itemView, RouteDeviceSummary expDevice,
                         int position, int type);
        void onActionModeStarted(ActionMode.Callback mode);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }


    /**
     * Holder for both header rows; its title, link and sort toggle depend on whether it is bound
     * at position 0.
     */
    public class ViewHolder1 extends RecyclerView.ViewHolder {
        ViewHolder1(View v) {
            super(v);
            listHeader = (TextView) v.findViewById(R.id.route_textlist_header);
            listHeader.setTypeface(mTypeFaceNormal);
            showTitle = (TextView) v.findViewById(R.id.route_textlist_header_show);
            toggleButton = (ToggleButton) v.findViewById(R.id.route_header_button);
        }

        private TextView listHeader;
        private TextView showTitle;
        private ToggleButton toggleButton;

        void bindData(int position) {
            // The listener is removed before setChecked so that restoring the stored sort order
            // during a bind does not fire the toggle handler and flip the order again.
            toggleButton.setOnCheckedChangeListener(null);
            // Position 0 is the top header, which shows no show/hide link; any other header gets
            // the checked-devices title and a clickable link for hiding or showing the checked
            // rows.
            if (position == 0) {
                listHeader.setText(R.string.devices_on_route);
                showTitle.setVisibility(View.GONE);
                showTitle.setClickable(false);
                toggleButton.setChecked(myfragment.getUnCheckedAsc());
            } else {
                listHeader.setText(R.string.checked_devices);
                // The link text follows the current state, Hide while checked rows are visible and
                // Show while they are hidden; the tap itself is handed to the fragment, which
                // changes the visibility.
                if (myfragment.checkedPeripheralsVisible)
                    showTitle.setText(R.string.hide);
                else
                    showTitle.setText(R.string.show);
                showTitle.setTypeface(mTypeFaceNormal);
                showTitle.setVisibility(View.VISIBLE);
                showTitle.setClickable(true);
                showTitle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        myfragment.userDidTapChangeVisibility();
                    }
                });
                toggleButton.setChecked(myfragment.getCheckedAsc());
            }
            // The position is read again at tap time because the holder may have moved since
            // binding; position 0 flips the unchecked sort order, any later position flips the
            // checked order, and the fragment is then asked to refresh with null arguments.
            toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        if (position == 0)
                            myfragment.setUnCheckedAsc(!myfragment.getUnCheckedAsc());
                        if (position > 0)
                            myfragment.setCheckedAsc(!myfragment.getCheckedAsc());
                        myfragment.routeDidUpdateStatusForIAlert(route, null, null, false);
                    }
                }
            });
        }
    }

    /**
     * Holder for rows whose checked status is Skipped, Checked or Locked; it shows no action word,
     * download icon or progress bar.
     */
    public class ViewHolder2 extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {

        ViewHolder2(View v) {
            super(v);
            deviceText = (TextView) v.findViewById(R.id.route_textlist_id);
            deviceText.setTypeface(mTypeFaceBold);
            connectText = (TextView) v.findViewById(R.id.connectLabel);
            connectText.setTypeface(mTypeFaceNormal);
            actionText = (TextView) v.findViewById(R.id.action_word);
            downloadImage = (ImageView) v.findViewById(R.id.route_download_icon);
            statusImage = (ImageView) v.findViewById(R.id.route_imageView1);
            alarmText = (AutofitTextView) v.findViewById(R.id.status_word);
            // The whole row takes taps and long presses, which route to the listener or to the
            // action-mode callback depending on isInActionMode.
            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
            v.setLongClickable(true);
        }

        private TextView deviceText;
        private TextView connectText;
        private TextView actionText;
        private ImageView downloadImage;
        private ImageView statusImage;
        private AutofitTextView alarmText;

        void bindData(int position) {
            // When checked rows are hidden the row is bound as GONE rather than removed from the
            // adapter, so its position and id stay the same.
            if (!myfragment.checkedPeripheralsVisible) {
                itemView.setVisibility(View.GONE);
            } else {
                itemView.setVisibility(View.VISIBLE);
                RouteDeviceSummary summary = listSummaries.get(position);
                if (summary != null) {
                    RouteDeviceSummary.ITTDeviceSummaryStatus status = summary
                            .getDeviceSummaryStatus();
                    // The background is set on every bind, so a recycled view never keeps the
                    // selection colour of the row it showed before.
                    if (summary.getSelection())
                        itemView.setBackgroundColor(product_color);
                    else
                        itemView.setBackgroundColor(primary_material_light);
                    deviceText.setText(summary.getiAlertTag());
                    String sensorLabel = ITTPeripheral.getSensorTypeLabel(summary.getSensorType());
                    // The label is the location followed by the sensor label in parentheses when
                    // one exists, so location "Pump A" with label "X" shows "Pump A (X) ",
                    // trailing space included.
                    connectText.setText(summary.getLocationDescription() +
                            ((sensorLabel != null) ? (" (" + sensorLabel + ") ") : ""));
                    // Checked rows always hide the action word and download icon, since those
                    // belong to the NeedsAction state of unchecked rows.
                    actionText.setVisibility(View.GONE);
                    downloadImage.setVisibility(View.GONE);
                    // Skipped and Locked rows show an empty status word and only the icon; other
                    // checked rows also show the status word built from the advertising packet.
                    if (summary.getCheckedStatus().ordinal()
                            == RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusSkipped
                            .ordinal()) {
                        alarmText.setText("");
                        statusImage.setImageResource(statusImageForSummary(status));
                    } else if (summary.getCheckedStatus().ordinal()
                            == RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusLocked
                            .ordinal()) {
                        alarmText.setText("");
                        statusImage.setImageResource(statusImageForSummary(status));
                    } else {
                        alarmText.setVisibility(View.VISIBLE);
                        alarmText.setText(statusWordForSummary(summary));
                        // Only the alarm, warning and last-alarm statuses set a text colour; for
                        // any other status no colour is set here.
                        if (status.ordinal()
                              == RouteDeviceSummary.ITTDeviceSummaryStatus.kRouteSummaryStatusAlarm
                                  .ordinal()) {
                            alarmText.setTextColor(scan_red);
                        }
                        if (status.ordinal()
                                == RouteDeviceSummary.ITTDeviceSummaryStatus.kRouteSummaryStatusWarning
                                .ordinal()) {
                            alarmText.setTextColor(scan_red);
                        }
                        if (status.ordinal()
                                == RouteDeviceSummary.ITTDeviceSummaryStatus.kRouteSummaryStatusLastAlarm
                                .ordinal()) {
                            alarmText.setTextColor(scan_red);
                        }
                        statusImage.setImageResource(statusImageForSummary(status));
                    }
                }
            }
        }

        @Override
        public void onClick(View v) {
            // Outside action mode a tap goes to the listener with type 1; inside it, the tap
            // toggles the row's selection and the callback decides whether the selection stands.
            if (!isInActionMode) {
                if (listener != null) {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        listener.onItemClick(itemView, listSummaries.get(position),
                                position, 1);
                    }
                }
            } else {
                // then users is currently selecting items
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    RouteDeviceSummary item = listSummaries.get(position);
                    // The flag is flipped first and then reported; the callback may set it back if
                    // the row does not fit the current mode, and notifyItemChanged redraws the
                    // background.
                    item.setSelection(!item.getSelection());
                    notifyItemChanged(position);
                    ((MultipleActionModeCallback) multipleMode).
                            onItemCheckedStateChanged(item, position, CHECKED, item.getSelection());
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // The first long press turns on action mode, asks the listener to start multipleMode
            // and reports the row as selected; once already in action mode it returns false,
            // leaving the press unconsumed.
            if (!isInActionMode) {
                isInActionMode = true;
                if (listener != null)
                    listener.onActionModeStarted(multipleMode);
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    RouteDeviceSummary item =
                            listSummaries.get(position);
                    // The flag is flipped but the callback is always told checked is true, so a
                    // first long press counts as a new selection.
                    item.setSelection(!item.getSelection());
                    notifyItemChanged(position);
                    ((MultipleActionModeCallback) multipleMode).
                            onItemCheckedStateChanged(item, position, CHECKED, true);
                }
                return true;
            } else
                return false;
        }
    }

    /**
     * Holder for rows whose checked status is anything but Skipped, Checked or Locked; it adds a
     * progress bar and loading animation for the device currently being acted on.
     */
    public class ViewHolder3 extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {

        ViewHolder3(View v) {
            super(v);
            deviceText = (TextView) v.findViewById(R.id.route_textlist_id);
            deviceText.setTypeface(mTypeFaceBold);
            connectText = (TextView) v.findViewById(R.id.connectLabel);
            connectText.setTypeface(mTypeFaceNormal);
            actionText = (TextView) v.findViewById(R.id.action_word);
            downloadImage = (ImageView) v.findViewById(R.id.route_download_icon);
            statusImage = (ImageView) v.findViewById(R.id.route_imageView1);
            alarmText = (AutofitTextView) v.findViewById(R.id.status_word);
            animation = (LoadingAnimation) v.findViewById(R.id.loading);
            progress= (ProgressBar) v.findViewById(R.id.progress);
            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
            v.setLongClickable(true);
        }

        private TextView deviceText;
        private TextView connectText;
        private TextView actionText;
        private ImageView downloadImage;
        private ImageView statusImage;
        private AutofitTextView alarmText;
        private LoadingAnimation animation;
        private ProgressBar progress;

        /**
         * Unlike ViewHolder2, this bind does not check checkedPeripheralsVisible, so unchecked
         * rows are shown whatever the header link says.
         */
        void bindData(int position) {
            RouteDeviceSummary summary = listSummaries.get(position);
            if (summary != null) {
                if (summary.getSelection())
                    itemView.setBackgroundColor(product_color);
                else
                    itemView.setBackgroundColor(primary_material_light);
                deviceText.setText(summary.getiAlertTag());
                // For the acting row the label is chosen in this order: connecting, then FFT when
                // both waitingForFFT and downloading are set, then downloading when only
                // downloading is set. With connecting false, waitingForFFT true and downloading
                // true the row shows the FFT label; with all three false it falls through to the
                // location text.
                if (summary.isPositionForAction() && connecting)
                    connectText.setText(R.string.connecting);
                else
                    if (summary.isPositionForAction() && waitingForFFT && downloading)
                        connectText.setText(R.string.performing_fft_twf);
                    else
                        if (summary.isPositionForAction() && !waitingForFFT && downloading)
                            connectText.setText(R.string.downloading);
                        else {
                            String deviceID = summary.getiAlertID();
                            // A device ID missing from the in/out-of-range list gets the
                            // unknown-sensor label, and its raw ID replaces the tag set above.
                            if (inOutRangeList.contains(deviceID)) {
                                String sensorLabel = ITTPeripheral.getSensorTypeLabel(summary.
                                        getSensorType());
                                connectText.setText(summary.getLocationDescription() +
                                        ((sensorLabel != null) ? (" (" + sensorLabel + ") ") : ""));
                            } else {
                                connectText.setText(context.getString(R.string.route_unknown_sensor));
                                deviceText.setText(deviceID);
                            }
                        }
                // Specify which icon to load into the ImageView
                if (summary.getCheckedStatus().ordinal()
                == RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusNeedsAction.ordinal()) {
                    actionText.setVisibility(View.VISIBLE);
                    downloadImage.setVisibility(View.VISIBLE);
                    actionText.setText(actionWordForAction(summary.getDownloadAction()));
                    downloadImage.setImageResource(ITTPeripheral.getRoutesdownload());
                } else {
                    actionText.setVisibility(View.GONE);
                    downloadImage.setVisibility(View.GONE);
                }
                ITTPeripheral.SensorType sensorType = summary.getSensorType();
                // A NotChecked row with no download action shows a blank status word and the
                // not-selected icon, and hides the action views again, overriding the block above.
                if (summary.getCheckedStatus().ordinal()
                        == RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusNotChecked.ordinal()
                        && summary.getDownloadAction().ordinal()
                        == RouteDeviceSummary.ITTRouteDownloadAction.kRouteActionNone.ordinal()) {
                    alarmText.setText("");
                    statusImage.setImageResource(ITTPeripheral.getNotselected());
                    actionText.setVisibility(View.GONE);
                    downloadImage.setVisibility(View.GONE);
                } else {
                    RouteDeviceSummary.ITTDeviceSummaryStatus status = summary
                            .getDeviceSummaryStatus();
                    // Skipped and Locked rows show only the status icon and also hide the action
                    // word and download icon.
                    if (summary.getCheckedStatus().ordinal()
                            == RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusSkipped
                            .ordinal()) {
                        alarmText.setText("");
                        statusImage.setImageResource(statusImageForSummary(status));
                        actionText.setVisibility(View.GONE);
                        downloadImage.setVisibility(View.GONE);
                    } else if (summary.getCheckedStatus().ordinal()
                            == RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusLocked
                            .ordinal()) {
                        alarmText.setText("");
                        statusImage.setImageResource(statusImageForSummary(status));
                        actionText.setVisibility(View.GONE);
                        downloadImage.setVisibility(View.GONE);
                    } else {
                        alarmText.setVisibility(View.VISIBLE);
                        // The colour is chosen before the text is set; statuses other than alarm,
                        // warning and last alarm set no colour here.
                        if (status.ordinal()
                        == RouteDeviceSummary.ITTDeviceSummaryStatus.kRouteSummaryStatusAlarm
                          .ordinal()) {
                            alarmText.setTextColor(scan_red);
                        }
                        if (status.ordinal()
                                == RouteDeviceSummary.ITTDeviceSummaryStatus.kRouteSummaryStatusWarning
                                .ordinal()) {
                            alarmText.setTextColor(scan_red);
                        }
                        if (status.ordinal()
                                == RouteDeviceSummary.ITTDeviceSummaryStatus.kRouteSummaryStatusLastAlarm
                                .ordinal()) {
                            alarmText.setTextColor(scan_red);
                        }
                        alarmText.setText(statusWordForSummary(summary));
                        statusImage.setImageResource(statusImageForSummary(status));
                    }
                }
                // The acting row swaps its icon for a tinted progress bar with maximum 1000 and
                // starts the loading animation, and records itself as viewHolderForAction; the
                // visibility test means a rebind while the bar is already up does not restart the
                // animation.
                if (summary.isPositionForAction()) {
                        if (statusImage.getVisibility() == View.VISIBLE) {
                            viewHolderForAction = this;
                            progress.setVisibility(View.VISIBLE);
                            progress.setMax(1000);
                            statusImage.setVisibility(View.GONE);
                                progress.setProgressTintList(
                                        ColorStateList.valueOf(Color.argb(200, 150, 170, 250)));
                                progress.setProgressBackgroundTintList(
                                        ColorStateList.valueOf(Color.argb(150, 150, 170, 250)));
                            animation.setVisibility(View.VISIBLE);
                            animation.startAnim();
                        }
                    } else {
                        // A row that is no longer acting but still has its icon hidden was showing
                        // progress; it resets the bar to 0, stops the animation and restores the
                        // icon, and sets viewHolderForAction to null.
                        if (statusImage.getVisibility() == View.GONE) {
                            viewHolderForAction = null;
                            if (progress != null) {
                                if (animation != null) {
                                    progress.setProgress(0);
                                    progress.setVisibility(View.INVISIBLE);
                                    animation.stopAnim();
                                    animation.setVisibility(View.INVISIBLE);
                                    statusImage.setVisibility((View.VISIBLE));
                                }
                            }
                        }
                    }
            }
        }

        /**
         * The value uses the 0 to 1000 scale set in bindData, so 500 fills half the bar.
         */
        void animateListItem(int animationValue){
            progress.setProgress(animationValue);
        }

        @Override
        public void onClick(View v) {
            if (!isInActionMode) {
                if (listener != null) {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        // Taps on unchecked rows reach the listener with type 2.
                        listener.onItemClick(itemView, listSummaries.get(position), position, 2);
                    }
                }
            } else {
                // then users is currently selecting items
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    RouteDeviceSummary item = listSummaries.get(position);
                    // Same toggle-then-report order as the checked row, reported with UNCHECKED so
                    // the callback can match it against the mode.
                    item.setSelection(!item.getSelection());
                    notifyItemChanged(position);
                    ((MultipleActionModeCallback) multipleMode).
                            onItemCheckedStateChanged(item, position,
                                    UNCHECKED, item.getSelection());
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Same as the checked row's long press, reported with UNCHECKED; it returns false and
            // leaves the press unconsumed once action mode is already on.
            if (!isInActionMode) {
                isInActionMode = true;
                if (listener != null)
                    listener.onActionModeStarted(multipleMode);
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    RouteDeviceSummary item = listSummaries.get(position);
                    item.setSelection(!item.getSelection());
                    notifyItemChanged(position);
                    ((MultipleActionModeCallback) multipleMode).
                            onItemCheckedStateChanged(item, position, UNCHECKED, true);
                }
                return true;
            } else
                return false;
        }
    }

    /**
     * The statuses are tested in order Skipped, Locked, Alarm and Warning and the first match
     * picks the drawable resource id; any other status, Normal included, gets the normal drawable.
     * The Locked test reads a constant of ITTDeviceSummaryStatus.
     */
    private int statusImageForSummary(RouteDeviceSummary.ITTDeviceSummaryStatus status) {
        return (status.ordinal() == RouteDeviceSummary.ITTDeviceSummaryStatus
                .kRouteSummaryStatusSkipped.ordinal()) ?
                ITTPeripheral.getStatus_skipped() :
                ((status.ordinal() == RouteDeviceSummary.ITTDeviceSummaryStatus
                .kRouteCheckedStatusLocked.ordinal()) ?
                ITTPeripheral.getStatus_locked() :
                ((status.ordinal() == RouteDeviceSummary.ITTDeviceSummaryStatus
                .kRouteSummaryStatusAlarm.ordinal()) ? ITTPeripheral.getAlarmDrawable() :
                ((status.ordinal() == RouteDeviceSummary.ITTDeviceSummaryStatus.
                kRouteSummaryStatusWarning.ordinal()) ? ITTPeripheral.getWarningDrawable() :
                ITTPeripheral.getNormalDrawable())));
    }

    /**
     * Same order and mapping as statusImageForSummary, but it returns Drawable objects from
     * ITTPeripheral instead of resource ids.
     */
    private Drawable statusImageForSummaryAsDrawable(
            RouteDeviceSummary.ITTDeviceSummaryStatus status) {
        return (status.ordinal() == RouteDeviceSummary.ITTDeviceSummaryStatus
                .kRouteSummaryStatusSkipped.ordinal()) ?
                ITTPeripheral.getStatus_skippedAsDrawable() :
                ((status.ordinal() == RouteDeviceSummary.ITTDeviceSummaryStatus
                .kRouteCheckedStatusLocked.ordinal()) ?
                ITTPeripheral.getStatus_lockedAsDrawable() :
                ((status.ordinal() == RouteDeviceSummary.ITTDeviceSummaryStatus
                .kRouteSummaryStatusAlarm.ordinal()) ? ITTPeripheral.getAlarmDrawableAsDrawable() :
                ((status.ordinal() == RouteDeviceSummary.ITTDeviceSummaryStatus.
                kRouteSummaryStatusWarning.ordinal()) ? ITTPeripheral.getWarningDrawableAsDrawable() :
                ITTPeripheral.getNormalDrawableAsDrawable())));
    }

    /**
     * Builds the status text from the sensor-specific advertising packet and joins the words with
     * commas. The sensor-type tests are separate ifs, and a type that matches no branch gives an
     * empty string.
     */
    private String statusWordForSummary(RouteDeviceSummary summary) {
        List<String> statusArray = new ArrayList<>();
        ITTPeripheral.SensorType sensorType = summary.getSensorType();
        // iAlert2 and Unknown sensors share the base packet from getAdvertisingPacket.
        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal() ||
                sensorType.ordinal() == ITTPeripheral.SensorType.Unknown.ordinal())  {
            AdvertisingPacket packet = summary.getAdvertisingPacket();
            // normalStatus turns false on any active alarm, and the recent-alarm history word is
            // added only while it stays true.
            boolean normalStatus = true;
            if (packet.isInVibrationAlarm()) {
                statusArray.add(context.getString(R.string.vibration));
                normalStatus = false;
            }
            if (packet.isInTemperatureAlarmMode()) {
                statusArray.add(context.getString(R.string.temperature));
                normalStatus = false;
            }
            // A warning is added only when the matching alarm is not active, so one channel never
            // lists both its alarm and its warning.
            if (packet.isInTemperatureWatchMode() && !packet.isInTemperatureAlarmMode())
                statusArray.add(context.getString(R.string.temp_warning));
            if (packet.isInVibrationWatchMode() && !packet.isInVibrationAlarm())
                statusArray.add(context.getString(R.string.vib_warniing));
            // History is shown only for hardware/software revision 4 or later, and at most one
            // word is added, with 48 hours taking precedence over the week and the week over the
            // month. A packet flagged for both the last week and the last month adds only the
            // 7-day word.
            if (packet.getHardwareSoftwareRevision() >= 4 && normalStatus) {
                if (packet.isInAlarmLast48Hrs()) {
                    statusArray.add(context.getString(R.string.alarm_2d));
                } else {
                    if (packet.isInAlarmLastWeek())
                        statusArray.add(context.getString(R.string.alarm_7d));
                    else {
                        if (packet.isInAlarmLastMonth())
                            statusArray.add(context.getString(R.string.alarm_30d));
                    }
                }
            }
        }
        // The summary is cast to PressureRouteDeviceSummary, so a pressure-typed summary of
        // another class would throw ClassCastException. In this branch warnings also clear
        // normalStatus, so a pressure or temperature warning hides the history word.
        if (sensorType.ordinal() == ITTPeripheral.SensorType.PressureSensor.ordinal()) {
            PressureAdvertisingPacket packet = ((PressureRouteDeviceSummary) summary)
                    .getPressureAdvertisingPacket();
            boolean normalStatus = true;
            if (packet.isInPressureHighAlarm()) {
                statusArray.add(context.getResources().getString(R.string.pressure_high));
                normalStatus = false;
            }
            if (packet.isInPressureLowAlarm()) {
                statusArray.add(context.getResources().getString(R.string.pressure_low));
                normalStatus = false;
            }
            if (packet.isInTemperatureHighAlarm()) {
                statusArray.add(context.getResources().getString(R.string.temperature_high));
                normalStatus = false;
            }
            if (packet.isInTemperatureLowAlarm()) {
                statusArray.add(context.getResources().getString(R.string.temperature_low));
                normalStatus = false;
            }

            if (packet.isInPressureHighWarn()) {
                statusArray.add(context.getResources().getString(R.string.pressure_high_warn));
                normalStatus = false;
            }
            if (packet.isInPressureLowWarn()) {
                statusArray.add(context.getResources().getString(R.string.pressure_low_warn));
                normalStatus = false;
            }
            if (packet.isInTemperatureHighWarn()) {
                statusArray.add(context.getResources().getString(R.string.temperature_high_warn));
                normalStatus = false;
            }
            if (packet.isInTemperatureLowWarn()) {
                statusArray.add(context.getResources().getString(R.string.temperature_low_warn));
                normalStatus = false;
            }

            // With a pressure-high alarm and a temperature-low warning both words are listed and
            // no history word follows; with no alarm or warning and an alarm in the last 48 hours,
            // only the two-day word appears.
            if (normalStatus) {
                if (packet.isInAlarmLast48Hrs()) {
                    statusArray.add(context.getResources().getString(R.string.last_alarm_two_days));
                } else {
                    if (packet.isInAlarmLastWeek())
                        statusArray.add(context.getResources().getString(R.string.last_alarm_week));
                    else {
                        if (packet.isInAlarmLastMonth())
                            statusArray
                                    .add(context.getResources().getString(R.string.last_alarm_month));
                    }
                }
            }
        }

        // The iAlert3 branch follows the base rules, but the history words need no revision check.
        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal()) {
            iAlert3AdvertisingPacket packet = ((iAlert3RouteDeviceSummary) summary)
                    .getIAlert3AdvertisingPacket();
            boolean normalStatus = true;
            if (packet.isInVibAlarm()) {
                statusArray.add(context.getString(R.string.vibration));
                normalStatus = false;
            }
            if (packet.isInTempAlarm()) {
                statusArray.add(context.getString(R.string.temperature));
                normalStatus = false;
            }
            if (packet.isInTempWarning() && !packet.isInTempAlarm())
                statusArray.add(context.getString(R.string.temp_warning));
            if (packet.isInVibWarning() && !packet.isInVibAlarm())
                statusArray.add(context.getString(R.string.vib_warniing));
            if (normalStatus) {
                if (packet.isInAlarmLast48Hrs()) {
                    statusArray.add(context.getString(R.string.alarm_2d));
                } else {
                    if (packet.isInAlarmLastWeek())
                        statusArray.add(context.getString(R.string.alarm_7d));
                    else {
                        if (packet.isInAlarmLastMonth())
                            statusArray.add(context.getString(R.string.alarm_30d));
                    }
                }
            }
        }

        // The summary is cast to iAlert3OHSRouteDeviceSummary and its packet to
        // iAlert3OHSAdvertisingPacket. Oil level, humidity, oil temperature and dielectric words
        // come first, then vibration and temperature; here too only alarms clear normalStatus, and
        // warnings are skipped when their alarm is active.
        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
            iAlert3OHSAdvertisingPacket packet = (iAlert3OHSAdvertisingPacket) ((iAlert3OHSRouteDeviceSummary) summary)
                    .getIAlert3AdvertisingPacket();
            boolean normalStatus = true;
            if (packet.isInHighOilLevelAlarm()) {
                statusArray.add(context.getString(R.string.oil_level_high));
                normalStatus = false;
            }
            if (packet.isInLowOilLevelAlarm()) {
                statusArray.add(context.getString(R.string.oil_level_low));
                normalStatus = false;
            }
            if (packet.isInHighOilLevelWarning() && !packet.isInHighOilLevelAlarm())
                statusArray.add(context.getString(R.string.oil_level_high_warn));
            if (packet.isInLowOilLevelWarning() && !packet.isInLowOilLevelAlarm())
                statusArray.add(context.getString(R.string.oil_level_low_warn));

            if (packet.isInRHAlarm()) {
                statusArray.add(context.getString(R.string.RH));
                normalStatus = false;
            }
            if (packet.isInRHWarning() && !packet.isInRHAlarm())
                statusArray.add(context.getString(R.string.RH_warn));

            if (packet.isInOilTempAlarm()) {
                statusArray.add(context.getString(R.string.oil_temperature));
                normalStatus = false;
            }
            if (packet.isInOilTempWarning() && !packet.isInOilTempAlarm())
                statusArray.add(context.getString(R.string.oil_temperature_warn));

            if (packet.isInOilDielectricAlarm()) {
                statusArray.add(context.getString(R.string.dielectric));
                normalStatus = false;
            }
            if (packet.isInOilDielectricWarning() && !packet.isInOilDielectricAlarm())
                statusArray.add(context.getString(R.string.dielectric_warn));

            if (packet.isInVibAlarm()) {
                statusArray.add(context.getString(R.string.vibration));
                normalStatus = false;
            }
            if (packet.isInTempAlarm()) {
                statusArray.add(context.getString(R.string.temperature));
                normalStatus = false;
            }
            if (packet.isInTempWarning() && !packet.isInTempAlarm())
                statusArray.add(context.getString(R.string.temp_warning));
            if (packet.isInVibWarning() && !packet.isInVibAlarm())
                statusArray.add(context.getString(R.string.vib_warniing));
            if (normalStatus) {
                if (packet.isInAlarmLast48Hrs()) {
                    statusArray.add(context.getString(R.string.alarm_2d));
                } else {
                    if (packet.isInAlarmLastWeek())
                        statusArray.add(context.getString(R.string.alarm_7d));
                    else {
                        if (packet.isInAlarmLastMonth())
                            statusArray.add(context.getString(R.string.alarm_30d));
                    }
                }
            }
        }
        // With vibration and temperature alarms active the result is those two strings joined by
        // ", "; an empty list gives an empty string.
        String statusWord = (statusArray.size() > 0) ? TextUtils.join(", ", statusArray) : "";
        return statusWord;
    }

    /**
     * The switch works on the ordinal, so the label depends on each constant's position in
     * ITTRouteDownloadAction. Ordinal 0 is blank; 1 and 14 give the 30-day trend; 2 and 8 new FFT;
     * 3, 7, 12 and 13 alarm FFT; 4, 6, 10 and 11 FFT plus 30-day; 5 and 9 new FFT plus 30-day; any
     * other ordinal gives the no-action string.
     */
    private String actionWordForAction(RouteDeviceSummary.ITTRouteDownloadAction action) {
        String actionWord =  "";
        switch (action.ordinal()) {
            case 0: {
                actionWord = "";
                break;
            }
            case 1: {
                actionWord = getContext().getString(R.string.d30_trend);
                break;
            }
            case 2: {
                actionWord = getContext().getString(R.string.new_fft);
                break;
            }
            case 3: {
                actionWord = getContext().getString(R.string.alarm_fft);
                break;
            }
            case 4: {
                actionWord = getContext().getString(R.string.fft_and_30d);
                break;
            }
            case 5: {
                actionWord = getContext().getString(R.string.new_fft_and_30d);
                break;
            }
            case 6: {
                actionWord = getContext().getString(R.string.fft_and_30d);
                break;
            }
            case 7: {
                actionWord = getContext().getString(R.string.alarm_fft);
                break;
            }
            case 8: {
                actionWord = getContext().getString(R.string.new_fft);
                break;
            }
            case 9: {
                actionWord = getContext().getString(R.string.new_fft_and_30d);
                break;
            }
            case 10: {
                actionWord = getContext().getString(R.string.fft_and_30d);
                break;
            }
            case 11: {
                actionWord = getContext().getString(R.string.fft_and_30d);
                break;
            }
            case 12: {
                actionWord = getContext().getString(R.string.alarm_fft);
                break;
            }
            case 13: {
                actionWord = getContext().getString(R.string.alarm_fft);
                break;
            }
            case 14: {
                actionWord = getContext().getString(R.string.d30_trend);
                break;
            }
            default: {
                actionWord = getContext().getString(R.string.no_action);
                break;
            }
        }
        return actionWord;
    }

    /**
     * These setters only store flags and notify nothing; the acting row shows the new label at its
     * next bind.
     */
    public void setConnecting(boolean f) {
        connecting = f;
    }

    public void setWaitingForFFT(boolean w) {
        waitingForFFT  = w;
    }

    public void setDownloading(boolean d) {
        downloading = d;
    }

    /**
     * Position 0 holds the top header, so 0 means "no acting row" and clears the flag on the
     * previous acting summary. Any other p must index a device entry, since a null header entry
     * would make the setPositionForAction call throw. A non-zero p marks its summary without
     * clearing the previous actingSummary.
     */
    public void setPositionForAction(int p) {
        positionForAction = p;
        if (p == 0) {
            if (actingSummary!= null) {
                actingSummary.setPositionForAction(false);
                actingSummary = null;
            }
        } else {
            actingSummary = (RouteDeviceSummary) getItem(p);
            actingSummary.setPositionForAction(true);
        }
    }

    public  void setDownloadProgress(int p) {
        downloadProgress = p;
    }

    /**
     * Forwards the value to the holder that showed the progress bar at its last bind, and does
     * nothing when no holder is recorded.
     */
    public void animateListItem(int animationValue){
        if (viewHolderForAction != null) {
            viewHolderForAction.animateListItem(animationValue);
        }
    }

    /**
     * count is the number of selected rows, itemViewType the type of the first row reported, and
     * skipMode the chosen mode: UNCHECKED for skipping, CHECKED for unskipping, -1 while
     * undecided.
     */
    private class MultipleActionModeCallback implements ActionMode.Callback {
        private int count = 0;
        private ActionMode actionMode = null;
        private int itemViewType = -1;
        private int skipMode = -1;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // While actionStarted is set the mode is refused: it is stored so that closeActionMode
            // can finish it, and returning false cancels its creation.
            if (actionStarted) {
                actionMode = mode;
                closeActionMode();
                return false;
            } else {
                isInActionMode = true;
                actionMode = mode;
                return true;
            }
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            if (actionStarted) {
                actionMode = mode;
                closeActionMode();
                return false;
            } else {
                // The menu follows the type of the first selected row, the skip menu for unchecked
                // rows and the unskip menu for checked ones; nothing is inflated while
                // itemViewType is still -1, and the invalidate in onItemCheckedStateChanged reruns
                // this once the type is known.
                MenuInflater inflater = mode.getMenuInflater();
                if (itemViewType != -1) {
                    if (itemViewType == UNCHECKED) {
                        inflater.inflate(R.menu.route_skip_menu, menu);
                        skipMode = UNCHECKED;
                    } else {
                        if (itemViewType == CHECKED) {
                            inflater.inflate(R.menu.route_unskip_menu, menu);
                            skipMode = CHECKED;
                        }
                    }
                }
                actionMode = mode;
                return true;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // All callback state is reset, selection flags are cleared on the old list and every
            // row is redrawn before the list is replaced, so the backgrounds lose the selection
            // colour.
            isInActionMode = false;
            count = 0;
            itemViewType = -1;
            skipMode = -1;
            actionMode = null;
            clearSelectedSummaries();
            notifyDataSetChanged();
            selectedSummaries = new ArrayList<>();
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Each selected summary is wrapped in a RoutePeripheral by its ID, and iAlert3 and
            // iAlert3OHS summaries also pass themselves to setSensorType, before the route skips
            // or unskips it. The selection is then cleared and the mode closed, so each menu tap
            // acts on the current list once.
            switch(item.getItemId()) {
                case R.id.action_skip:
                    if (!selectedSummaries.isEmpty())
                        for (RouteDeviceSummary summary : selectedSummaries) {
                            RoutePeripheral peripheral = new RoutePeripheral(summary.getiAlertID());
                            if (summary.getSensorType().ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal()||
                                    summary.getSensorType().ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal())
                                peripheral.setSensorType(summary);
                            route.skipPeripheral(peripheral);
                        }
                    clearSelectedSummaries();
                    selectedSummaries = new ArrayList<>();
                    actionMode = mode;
                    closeActionMode();
                    return true;
                case R.id.action_unskip:
                    if (!selectedSummaries.isEmpty())
                        for (RouteDeviceSummary summary : selectedSummaries) {
                            RoutePeripheral peripheral = new RoutePeripheral(summary.getiAlertID());
                            if (summary.getSensorType().ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal()||
                                    summary.getSensorType().ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal())
                                peripheral.setSensorType(summary);
                            route.unskipPeripheral(peripheral);
                        }
                    clearSelectedSummaries();
                    selectedSummaries = new ArrayList<>();
                    actionMode = mode;
                    closeActionMode();
                    return true;
                default:
                    return false;
            }
        }

        /**
         * Called after a row's flag has been flipped; it keeps or reverts that flip, updates count
         * and selectedSummaries, and sets the title. The first report while skipMode is -1 decides
         * the mode: unchecked rows pick skip, checked rows pick unskip only if Skipped while the
         * route's last result has no end date, and any other row is deselected and the mode
         * closed.
         */
        void onItemCheckedStateChanged(RouteDeviceSummary summary, int position,
                                       int itemViewType, boolean checked) {
            if (actionStarted) {
                summary.setSelection(false);
                clearSelectedSummaries();
                closeActionMode();
            } else {
                if (skipMode < 0) {
                    this.itemViewType = itemViewType;
                    if (itemViewType == UNCHECKED) {
                        skipMode = UNCHECKED;
                        // invalidate makes the framework call onPrepareActionMode again, which
                        // inflates the menu for the newly chosen mode.
                        if (actionMode != null)
                            actionMode.invalidate();
                    } else if (itemViewType == CHECKED && summary.getCheckedStatus().ordinal()
                            == RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusSkipped
                            .ordinal() && route.getLastResult().getEndDate() == null) {
                        skipMode = CHECKED;
                        if (actionMode != null)
                            actionMode.invalidate();
                    } else {
                        summary.setSelection(false);
                        closeActionMode();
                    }
                    // close action mode
                }
                // In skip mode only unchecked rows count, and a checked row turned on is turned
                // back off; count and the list change together, and when count reaches zero the
                // mode is finished.
                if (skipMode == UNCHECKED) {
                    if (checked && itemViewType == skipMode) {
                        count++;
                        summary.setSelection(checked);
                        selectedSummaries.add(summary);
                    } else if (checked && itemViewType != skipMode) {
                        summary.setSelection(!checked);
                    } else if (!checked &&
                            itemViewType == skipMode) {
                        count--;
                        summary.setSelection(checked);
                        selectedSummaries.remove(summary);
                        if (count == 0 && actionMode != null)
                            actionMode.finish();
                    }
                }
                // In unskip mode only checked rows whose status is Skipped count; every other
                // toggle is reverted by setting the flag opposite to the reported value.
                if (skipMode == CHECKED) {
                    if (checked && itemViewType == skipMode
                            && summary.getCheckedStatus().ordinal()
                            == RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusSkipped
                            .ordinal()) {
                        count++;
                        summary.setSelection(checked);
                        selectedSummaries.add(summary);
                    } else if (!checked &&
                            itemViewType == skipMode
                            && summary.getCheckedStatus().ordinal()
                            == RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusSkipped
                            .ordinal()) {
                        count--;
                        summary.setSelection(checked);
                        selectedSummaries.remove(summary);
                        if (count == 0 && actionMode != null)
                            actionMode.finish();
                    } else
                         summary.setSelection(!checked);
                }
                // The row is redrawn so its background shows the flag as kept or reverted.
                notifyItemChanged(position);
                // The title is the count followed by a singular or plural string, so 3 selected
                // rows in skip mode show "3" followed by the plural skip text; a count of 0 leaves
                // the title unchanged.
                if (skipMode == UNCHECKED && count != 0) {
                    if (count > 1) {
                        if (actionMode != null)
                            actionMode.setTitle(count + getContext()
                                .getString(R.string.devices_will_skip));
                    } else {
                            if (actionMode != null)
                                actionMode.setTitle(count + getContext()
                                    .getString(R.string.device_skip));
                    }
                }
                if (skipMode == CHECKED && count != 0) {
                    if (count > 1) {
                        if (actionMode != null)
                            actionMode.setTitle(count + getContext()
                                .getString(R.string.devices_unskip));
                    } else {
                            if (actionMode != null)
                                actionMode.setTitle(count + getContext()
                                .getString(R.string.device_unskip));
                    }
                }
            }
        }

        /**
         * Resets the same state as onDestroyActionMode and then finishes the stored mode, which
         * leads the framework to call onDestroyActionMode; actionMode is read after the reset, so
         * it must still be set when this runs.
         */
        void closeActionMode() {
            isInActionMode = false;
            count = 0;
            itemViewType = -1;
            skipMode = -1;
            clearSelectedSummaries();
            notifyDataSetChanged();
            selectedSummaries = new ArrayList<>();
            if (actionMode != null)
                actionMode.finish();
        }
    }
}
