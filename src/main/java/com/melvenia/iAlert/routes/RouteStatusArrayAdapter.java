/*
 * Adapts a list of route device summaries into a list with three row types: null entries become
 * headers, summaries whose checked status is skipped, checked or locked become bottom-list rows,
 * and all others become main-list rows. getView inflates the header or item layout for each type.
 * It reads sort flags and the checked-list visibility from the RouteStatus fragment, then fills
 * each row's tag, location label, status text, colour, icon and download action. Status text comes
 * from the advertising-packet flags of iAlert2, Unknown or pressure sensors. Selection is tracked
 * by position in mSelection, and createProgressBar must be called on a row view before
 * animateCircle or animateListItem.
 */
package com.melvenia.iAlert.routes;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;

import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.peripheral.AdvertisingPacket;
import com.melvenia.charilaolaliotis.iAlert.peripheral.PressureAdvertisingPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import me.grantland.widget.AutofitTextView;

public class RouteStatusArrayAdapter extends ArrayAdapter implements Filterable {

    /**
     * These point at the views of the most recently bound header row, because each header bind
     * overwrites them.
     */
    private TextView showTitle;
    private TextView listHeader;
    private Context context;
    /**
     * The fragment that owns the list; getView and getCount read its sort flags and
     * checkedPeripheralsVisible, and the header controls call back into it.
     */
    private RouteStatus myfragment;
    /**
     * Together with positionForAction, connecting and downloading decide which single main-list
     * row shows a connecting or downloading label; connecting wins if both are set.
     */
    private boolean connecting = false;
    private boolean downloading = false;
    private int downloadProgress = 0;
    private int positionForAction = 0;
    /**
     * Handed back to the fragment when a sort toggle changes; while the checked list is hidden,
     * its last result's unchecked devices set the row count.
     */
    private Route route;
    /**
     * Both typefaces are loaded from the app's assets once per adapter, in the constructor.
     */
    public final Typeface mTypeFaceNormal;
    public final Typeface mTypeFaceBold;
    /**
     * Maps a row position to a flag, but the selection methods only read the key set, so a
     * position counts as selected while it is a key, whatever its value; removeSelection is what
     * drops it.
     */
    public HashMap<Integer, Boolean> mSelection = new HashMap<Integer, Boolean>();
    /**
     * Set by createProgressBar from one row view and reused by the animation methods until
     * createProgressBar is called again.
     */
    private ImageView statusImage;
    private LoadingAnimation animation;
    public ProgressBar progress;

    /**
     * Backs every position lookup in getItem, getItemViewType and getView, and a null entry marks
     * a header row.
     */
    public ArrayList<RouteDeviceSummary> listSummaries;
    /**
     * Reassigned on each item bind, so it holds the label of the last row bound.
     */
    TextView sensorTypeLabel;
    public RouteStatusArrayAdapter(Context context,
            ArrayList<RouteDeviceSummary> listSummaries, RouteStatus myfragment, Route route) {
        // The layout id given to the superclass does not decide how rows look, because getView
        // inflates its own layout for each view type.
        super(context, R.layout.route_status_list_item, listSummaries);
        this.listSummaries = listSummaries;
        mTypeFaceNormal = Typeface.createFromAsset(getContext().getAssets(), "fonts/BlenderPro-Book.ttf");
        mTypeFaceBold = Typeface.createFromAsset(getContext().getAssets(), "fonts/BlenderPro-Bold.ttf");
        this.context = context;
        this.myfragment = myfragment;
        this.route = route;
    }
    /**
     * These setters only store values that getView reads; nothing here refreshes the list, so a
     * new label appears only after the rows are bound again.
     */
    public void setConnecting(boolean connecting) {
        this.connecting = connecting;
    }
    
    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }
    
    public void setPositionForAction(int position) {
        this.positionForAction = position;
    }
    
    public void setDownloadProgress(int progress) {
        this.downloadProgress = progress;
    }

    /**
     * Adds or overwrites the key for this position; any stored value marks it selected for
     * getCurrentCheckedDevices and clearSelection.
     */
    public void setNewSelection(int position, boolean value) {
        mSelection.put(position, value);
    }

    private Set<Integer> getCurrentCheckedPositions() {
        return mSelection.keySet();
    }

    /**
     * Turns each selected position into its summary's iAlert ID through getItem. The order follows
     * HashMap key iteration, not row order, and an empty selection gives an empty list.
     */
    public List<String> getCurrentCheckedDevices() {
        List<String> iAlertIDs = new ArrayList<String>();
        Set<Integer> checkedPositions = getCurrentCheckedPositions();
        if (!checkedPositions.isEmpty()) {
            // The keys are copied into an array so the loop can index them.
            Integer[] selectedPositions = new Integer[checkedPositions.size()];
            checkedPositions.toArray(selectedPositions);
            for (int i = 0; i < checkedPositions.size(); i++) {
                RouteDeviceSummary summary = (RouteDeviceSummary) getItem(selectedPositions[i]);
                String currentDeviceID = summary.getiAlertID();
                iAlertIDs.add(currentDeviceID);
            }
        }
        return iAlertIDs;
    }

    public void removeSelection(int position) {
        mSelection.remove(position);
    }

    /**
     * Unmarks each selected summary so getView paints it with the unselected background, then
     * refreshes once; the refresh is skipped when nothing was selected.
     */
    public void clearSelection() {
        Set<Integer> checkedPositions = getCurrentCheckedPositions();
        if (!checkedPositions.isEmpty()) {
            Integer[] selectedPositions = new Integer[checkedPositions.size()];
            checkedPositions.toArray(selectedPositions);
            for (int i = 0; i < checkedPositions.size(); i++) {
                RouteDeviceSummary itemToDeselect = (RouteDeviceSummary) getItem(selectedPositions[i]);
                itemToDeselect.setSelection(false);
            }
            notifyDataSetChanged();
        }
        // A fresh map replaces the old one, so the selection is empty afterwards in every case.
        mSelection = new HashMap<Integer, Boolean>();
    }

    public void deleteSelectedItems() {
        // Clear device selection
        Set<Integer> checkedPositions = getCurrentCheckedPositions();
        if (!checkedPositions.isEmpty()) {
            Integer[] selectedPositions = new Integer[checkedPositions.size()];
            checkedPositions.toArray(selectedPositions);
            ArrayList<RouteDeviceSummary> summariesToRemove = new ArrayList<RouteDeviceSummary>();
        }
        mSelection = new HashMap<Integer, Boolean>();
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
        // The type is read first because ListView hands back a recycled convertView of the same
        // type as this position, so only type 0 rows ever get the header layout.
        int type = getItemViewType(position);
        
        /* create a new view of my layout and inflate it in the row */
        if(convertView == null) {
            LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (type == 0) {
                convertView = inflater.inflate(R.layout.routedevices_list_header, parent, false);

            } else {
                convertView = inflater.inflate(R.layout.route_status_list_item, parent, false);
                // Selected summaries get the product colour and others the light material
                // background; the colour is set again on reuse because a recycled row may still
                // carry another row's colour.
                if (listSummaries.get(position).getSelection()) {
                    convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.product_color));
                } else {
                    convertView.setBackgroundColor(ContextCompat.getColor(context, androidx.appcompat.R.color.primary_material_light));
                }
            }
        } else {
            if (type > 0) {
                if (listSummaries.get(position).getSelection()) {
                    convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.product_color));
                } else {
                    convertView.setBackgroundColor(ContextCompat.getColor(context, androidx.appcompat.R.color.primary_material_light));
                }
            }
        }

        /* Get the selected item from our list */
        final RouteDeviceSummary summary = (RouteDeviceSummary) listSummaries.get(position);

        /* extracting the views from my layout and populating them with data  */
        if (type == 0) {
            listHeader = (TextView) convertView.findViewById(R.id.route_textlist_header);
            showTitle = (TextView) convertView.findViewById(R.id.route_textlist_header_show);
            final ToggleButton toggleButton = (ToggleButton) convertView.findViewById(R.id.route_header_button);
            // The old listener is removed before setChecked; otherwise restoring the button from
            // the fragment's flag would fire it, flip a sort flag and trigger a route update in
            // the middle of binding.
            toggleButton.setOnCheckedChangeListener(null);
            // Position 0 is the top header, tied to the fragment's unchecked sort flag, and any
            // other null entry is treated as the second header, which also has the show/hide
            // control.
            if (position == 0) {
                listHeader.setTypeface(mTypeFaceNormal);
                listHeader.setText(R.string.devices_on_route);

                showTitle.setVisibility(View.GONE);
                showTitle.setClickable(false);
                toggleButton.setChecked(myfragment.getUnCheckedAsc());
            } else {
                listHeader.setTypeface(mTypeFaceNormal);
                listHeader.setText(R.string.checked_devices);
                
                // The label names the action a tap will take, and the tap asks the fragment to
                // toggle the visibility of the checked list.
                if (myfragment.checkedPeripheralsVisible) {
                    showTitle.setText(R.string.hide);
                } else {
                    showTitle.setText(R.string.show);
                }
                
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

            // The listener ignores isChecked and flips the fragment's flag instead, so button and
            // flag stay in step only because the button was set from that flag just above. The
            // route update is then re-run with null arguments to redraw.
            toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
                    if (position == 0) {
                        myfragment.setUnCheckedAsc(!myfragment.getUnCheckedAsc());
                    }
                    if (position > 0) {
                        myfragment.setCheckedAsc(!myfragment.getCheckedAsc());
                    }
                    myfragment.routeDidUpdateStatusForIAlert(route, null, null, false);
                }
            });

        }

        if (type > 0) {
            // Bottom-list rows are hidden rather than dropped when the checked list is hidden, and
            // the else branch makes a recycled row visible again.
            if (type == 1 && !myfragment.checkedPeripheralsVisible) {
                convertView.setVisibility(View.GONE);
            } else {
                convertView.setVisibility(View.VISIBLE);

                TextView idlabel = (TextView) convertView.findViewById(R.id.route_textlist_id);
                idlabel.setTypeface(mTypeFaceBold);
                idlabel.setText(summary.getiAlertTag());
                
                TextView connectLabel = (TextView) convertView.findViewById(R.id.connectLabel);
                connectLabel.setTypeface(mTypeFaceNormal);
                // Bottom-list rows always show the location; main-list rows first check for a
                // pending connect or download on this exact position.
                if (type == 1) {
                    connectLabel.setText(summary.getLocationDescription());
                } else {
                    
                    // Example: with positionForAction 3 and both connecting and downloading true,
                    // row 3 shows the connecting text and every other row falls through to the
                    // range check.
                    if (positionForAction == position
                            && connecting) {
                        connectLabel.setText(R.string.connecting);
                    } else if (positionForAction == position
                            && downloading) {
                        connectLabel.setText(R.string.downloading);
                    } else {
                        String peripheralID = summary.getiAlertID();
                        
                        // A device whose ID is not among the scan helper's in-range and
                        // out-of-range IDs is shown as unknown, and its raw ID replaces the tag.
                        if (ScanScreenHelper.getInAndOutRangeListIDs().contains(peripheralID)) {
                            connectLabel.setText(summary.getLocationDescription());
                        } else {
                            connectLabel.setText(context.getString(R.string.route_unknown_sensor));
                            idlabel.setText(peripheralID);
                            
                        }
                    }
                }

                final TextView action_word = (TextView) convertView.findViewById(R.id.action_word);
                ImageView downloadIcon = (ImageView) convertView.findViewById(R.id.route_download_icon);
                
                // Bottom-list rows never show a download action; main-list rows show one only
                // while their checked status needs action, labelled from the download action.
                if (type == 1) {
                    action_word.setVisibility(View.GONE);
                    downloadIcon.setVisibility(View.GONE);
                }
                if (type == 2) {
                    if (summary.getCheckedStatus().equals(RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusNeedsAction)) {
                        action_word.setVisibility(View.VISIBLE);
                        downloadIcon.setVisibility(View.VISIBLE);
                        action_word.setText(actionWordForAction(summary.getDownloadAction()));
                        downloadIcon.setImageResource(R.drawable.routesdownload);
                    } else {
                        action_word.setVisibility(View.GONE);
                        downloadIcon.setVisibility(View.GONE);
                    }
                }
                sensorTypeLabel = (TextView) convertView.findViewById(R.id.sensorTypeLabel);
                ITTPeripheral.SensorType sensorType = summary.getSensorType();
                // The sensor type label is shown only for pressure sensors and hidden for every
                // other type.
                sensorTypeLabel.setVisibility(sensorType.equals(ITTPeripheral.SensorType.PressureSensor)?View.VISIBLE:View.GONE);
                
                ImageView image = (ImageView) convertView.findViewById(R.id.route_imageView1);
                final AutofitTextView status_word = (AutofitTextView) convertView.findViewById(R.id.status_word);

                // A main-list row that is not checked and has no download action shows no status
                // text and the not-selected image, and the action controls set just above are
                // hidden again.
                if ((type == 2) && (summary.getCheckedStatus().equals(RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusNotChecked)) && (summary.getDownloadAction().equals(RouteDeviceSummary.ITTRouteDownloadAction.kRouteActionNone))) {
                    
                    status_word.setText("");
                    image.setImageResource(R.drawable.notselected);
                    action_word.setVisibility(View.GONE);
                    downloadIcon.setVisibility(View.GONE);
                    
                } else {
                    
                    // Skipped and locked rows show no status text, and their icon comes from the
                    // device summary status.
                    if (summary.getCheckedStatus().equals(RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusSkipped)) {
                        status_word.setText("");
                        image.setImageResource(statusImageForSummary(summary));
                        action_word.setVisibility(View.GONE);
                        downloadIcon.setVisibility(View.GONE);

                    } else if (summary.getCheckedStatus().equals(RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusLocked)) {
                        status_word.setText("");
                        image.setImageResource(statusImageForSummary(summary));
                        action_word.setVisibility(View.GONE);
                        downloadIcon.setVisibility(View.GONE);
                        
                    } else {
                        
                        status_word.setVisibility(View.VISIBLE);
                        status_word.setText(statusWordForSummary(summary));
                        // Only alarm, warning and last-alarm statuses set a text colour (red)
                        // here; other statuses get the view's original colour.
                        if (status_word.getTag(R.id.status_word) == null)
                            status_word.setTag(R.id.status_word, status_word.getTextColors());
                        status_word.setTextColor((ColorStateList) status_word.getTag(R.id.status_word));
                        if (summary.getDeviceSummaryStatus().equals(RouteDeviceSummary.ITTDeviceSummaryStatus.kRouteSummaryStatusAlarm))
                            status_word.setTextColor(ContextCompat.getColor(context, R.color.scan_red));
                        if (summary.getDeviceSummaryStatus().equals(RouteDeviceSummary.ITTDeviceSummaryStatus.kRouteSummaryStatusWarning))
                            status_word.setTextColor(ContextCompat.getColor(context, R.color.scan_red));
                        if (summary.getDeviceSummaryStatus().equals(RouteDeviceSummary.ITTDeviceSummaryStatus.kRouteSummaryStatusLastAlarm)) {
                            status_word.setTextColor(ContextCompat.getColor(context, R.color.scan_red));
                        }
                        // Both item types get the same icon from statusImageForSummary here.
                        if (type == 1) {
                            image.setImageResource(statusImageForSummary(summary));
                        }
                        if (type == 2)
                            image.setImageResource(statusImageForSummary(summary));
                    }
                }
            }
        }
        return convertView;
    }
    
    /**
     * Switches one row view into progress mode by storing its status image, loading animation and
     * progress bar in the adapter's fields. It shows the bar with a maximum of 1000 and hides the
     * status image, and later animation calls act on this row until it is called with another
     * view.
     */
    public void createProgressBar(View v) {
        this.statusImage = v.findViewById(R.id.route_imageView1);
        this.animation = v.findViewById(R.id.loading);
        progress = (ProgressBar) v.findViewById(R.id.progress);
        
        progress.setVisibility(View.VISIBLE);
        progress.setMax(1000);
        this.statusImage.setVisibility(View.GONE);

        // Both tints use the same colour, with the fill more opaque than the track.
        progress.setProgressTintList(ColorStateList.valueOf(Color.argb(200, 150, 170, 250)));
        progress.setProgressBackgroundTintList(ColorStateList.valueOf(Color.argb(150, 150, 170, 250)));

    }
 
    /**
     * Requires createProgressBar to have run first, since that is what sets the animation field.
     */
    public void animateCircle() {
        this.animation.setVisibility(View.VISIBLE);
        this.animation.startAnim();

    }
    /**
     * The value is applied against the maximum of 1000 set in createProgressBar, so 250 fills a
     * quarter of the bar and 100 only a tenth.
     */
    public void animateListItem(int percentage) {
        progress.setProgress(percentage);

    }
    /**
     * Does nothing until createProgressBar has run. Otherwise it zeroes and hides the bar, stops
     * and hides the animation and shows the status image again, and the fields keep pointing at
     * the same row.
     */
    public void endAnimation() {
        if (progress != null && animation != null) {
            progress.setProgress(0);
            progress.setVisibility(View.INVISIBLE);
            animation.stopAnim();
            animation.setVisibility(View.INVISIBLE);
            statusImage.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Chooses the icon from the device summary status, not the checked status; skipped, locked,
     * alarm and warning each have their own drawable, and every other status, last alarm included,
     * gets the normal one.
     */
    private int statusImageForSummary(RouteDeviceSummary summary) {
        int image;
        if (summary.getDeviceSummaryStatus().equals(RouteDeviceSummary.ITTDeviceSummaryStatus.kRouteSummaryStatusSkipped)) {
            image = R.drawable.status_skipped;
        } else if (summary.getDeviceSummaryStatus().equals(RouteDeviceSummary.ITTDeviceSummaryStatus.kRouteCheckedStatusLocked)) {
            image = R.drawable.status_locked;
        } else if (summary.getDeviceSummaryStatus().equals(RouteDeviceSummary.ITTDeviceSummaryStatus.kRouteSummaryStatusAlarm)) {
            image = R.drawable.alarm1;
        } else if (summary.getDeviceSummaryStatus().equals(RouteDeviceSummary.ITTDeviceSummaryStatus.kRouteSummaryStatusWarning)) {
            image = R.drawable.warning;
        } else {
            image = R.drawable.normal;
        }
        return image;
    }

    /**
     * Builds a comma-separated list of status strings from the sensor's flags; sensor types other
     * than iAlert2, Unknown and PressureSensor get an empty string, as does a sensor with no flag
     * set.
     */
    private String statusWordForSummary(RouteDeviceSummary summary) {
        List<String> statusList = new ArrayList<String>();
        String status = "";
        ITTPeripheral.SensorType sensorType = summary.getSensorType();
        
        if (sensorType.equals(ITTPeripheral.SensorType.iAlert2)
                || sensorType.equals(ITTPeripheral.SensorType.Unknown)) {
            boolean useLastAlarmStatus = true;
            // The battery flag comes from the summary and the rest from the advertising packet; a
            // watch-mode warning is added only while the matching alarm is off, and only vibration
            // or temperature alarms clear useLastAlarmStatus.
            AdvertisingPacket packet = summary.getAdvertisingPacket();
            boolean isInBatteryAlarm = summary.isInBatteryAlarm();
            if (isInBatteryAlarm) {
                String alarm = getContext().getString(R.string.battery);
                statusList.add(alarm);
            }
            if (packet.isInVibrationAlarm()) {
                String alarm = getContext().getString(R.string.vibration);
                statusList.add(alarm);
                useLastAlarmStatus = false;
            }
            if (packet.isInTemperatureAlarmMode()) {
                String alarm = getContext().getString(R.string.temperature);
                statusList.add(alarm);
                useLastAlarmStatus = false;
            }
            if (packet.isInTemperatureWatchMode() && !packet.isInTemperatureAlarmMode()) {
                String alarm = getContext().getString(R.string.temp_warning);
                statusList.add(alarm);
            }
            if (packet.isInVibrationWatchMode() && !packet.isInVibrationAlarm()) {
                String alarm = getContext().getString(R.string.vib_warniing);
                statusList.add(alarm);
            }
            // Last alarm status is only shown when no current alarm is active
            if (packet.getHardwareSoftwareRevision() >= 4) {
                // Below revision 4 no last-alarm text is added. The three periods are exclusive
                // and tried shortest first, so a battery alarm plus temperature watch with an
                // alarm last week gives the battery, temp-warning and 7-day strings joined by ",
                // ".
                if (useLastAlarmStatus) {
                    if (packet.isInAlarmLast48Hrs()) {
                        String alarm = getContext().getString(R.string.alarm_2d);
                        statusList.add(alarm);
                    } else if (packet.isInAlarmLastWeek()) {
                        String alarm = getContext().getString(R.string.alarm_7d);
                        statusList.add(alarm);
                    } else if (packet.isInAlarmLastMonth()) {
                        String alarm = getContext().getString(R.string.alarm_30d);
                        statusList.add(alarm);
                    }
                }
            }
        }
        if (sensorType.equals(ITTPeripheral.SensorType.PressureSensor)) {
            // The cast requires every PressureSensor summary to be a PressureRouteDeviceSummary,
            // and here the battery flag is read from the pressure packet rather than from the
            // summary.
            PressureRouteDeviceSummary pressureSummary = (PressureRouteDeviceSummary) summary;
            boolean useLastAlarmStatus = true;
            PressureAdvertisingPacket packet = pressureSummary.getPressureAdvertisingPacket();
            boolean isInBatteryAlarm = packet.isInBatteryAlarm();
            if (isInBatteryAlarm) {
                String alarm = context.getResources().getString(R.string.battery_title);
                statusList.add(alarm);
            }
            if (packet.isInPressureHighAlarm()) {
                String alarm = context.getResources().getString(R.string.pressure_high);
                statusList.add(alarm);
                useLastAlarmStatus = false;
            }
            if (packet.isInPressureLowAlarm()) {
                String alarm = context.getResources().getString(R.string.pressure_low);
                statusList.add(alarm);
                useLastAlarmStatus = false;
            }
            if (packet.isInTemperatureHighAlarm()) {
                String alarm = context.getResources().getString(R.string.temperature_high);
                statusList.add(alarm);
                useLastAlarmStatus = false;
            }
            if (packet.isInTemperatureLowAlarm()) {
                String alarm = context.getResources().getString(R.string.temperature_low);
                statusList.add(alarm);
                useLastAlarmStatus = false;
            }
            // Warnings are added independently of the matching alarms, so a high-pressure alarm
            // and a high-pressure warning can both appear; unlike the iAlert branch, any alarm or
            // warning here suppresses the last-alarm text, and battery does not.
            if (packet.isInPressureHighWarn()) {
                String alarm = context.getResources().getString(R.string.pressure_high_warn);
                statusList.add(alarm);
                useLastAlarmStatus = false;
            }
            if (packet.isInPressureLowWarn()) {
                String alarm = context.getResources().getString(R.string.pressure_low_warn);
                statusList.add(alarm);
                useLastAlarmStatus = false;
            }
            if (packet.isInTemperatureHighWarn()) {
                String alarm = context.getResources().getString(R.string.temperature_high_warn);
                statusList.add(alarm);
                useLastAlarmStatus = false;
            }
            if (packet.isInTemperatureLowWarn()) {
                String alarm = context.getResources().getString(R.string.temperature_low_warn);
                statusList.add(alarm);
                useLastAlarmStatus = false;
            }
            // Last alarm status is only shown when no current alarm or warning is active
            if (useLastAlarmStatus) {
                // There is no revision check in this branch, and the pressure-specific last-alarm
                // strings are tried shortest period first.
                if (packet.isInAlarmLast48Hrs()) {
                    String alarm = context.getResources().getString(R.string.last_alarm_two_days);
                    statusList.add(alarm);
                } else if (packet.isInAlarmLastWeek()) {
                    String alarm = context.getResources().getString(R.string.last_alarm_week);
                    statusList.add(alarm);
                } else if (packet.isInAlarmLastMonth()) {
                    String alarm = context.getResources().getString(R.string.last_alarm_month);
                    statusList.add(alarm);
                }
            }
        }
        // An empty list gives an empty string, which getView sets as the row's status text.
        if (statusList.size() > 0) {
            status = TextUtils.join(", ", statusList);
        } else {
            status = "";
        }
        return status;
    }

    // Maps a download action (by ordinal) to the label shown next to the download icon.
    private String actionWordForAction(RouteDeviceSummary.ITTRouteDownloadAction action) {
        String actionWord = null;
        // Matching is on the enum's ordinal, so the labels depend on the declaration order of
        // ITTRouteDownloadAction, and reordering or inserting constants changes which text each
        // action shows. Ordinal 0 gives an empty label, and several ordinals share a label.
        switch (action.ordinal()) {
            case 0:
                actionWord = "";
                break;
            case 1:
                actionWord = getContext().getString(R.string.d30_trend);
                break;
            case 2:
                actionWord = getContext().getString(R.string.new_fft);
                break;
            case 3:
                actionWord = getContext().getString(R.string.alarm_fft);
                break;
            case 4:
                actionWord = getContext().getString(R.string.fft_and_30d);
                break;
            case 5:
                actionWord = getContext().getString(R.string.new_fft_and_30d);
                break;
            case 6:
                actionWord = getContext().getString(R.string.fft_and_30d);
                break;
            case 7:
                actionWord = getContext().getString(R.string.alarm_fft);
                break;
            case 8:
                actionWord = getContext().getString(R.string.new_fft);
                break;
            case 9:
                actionWord = getContext().getString(R.string.new_fft_and_30d);
                break;
            case 10:
                actionWord = getContext().getString(R.string.fft_and_30d);
                break;
            case 11:
                actionWord = getContext().getString(R.string.fft_and_30d);
                break;
            case 12:
                actionWord = getContext().getString(R.string.alarm_fft);
                break;
            case 13:
                actionWord = getContext().getString(R.string.alarm_fft);
                break;
            case 14:
                actionWord = getContext().getString(R.string.d30_trend);
                break;
                
            // Any ordinal above 14 falls back to the no-action text.
            default:
                actionWord = getContext().getString(R.string.no_action);
                break;
        }
        return actionWord;
    }

    // Overrides to set up list view. getCount(), getItem(position), getItemId(position) and getItemViewType(position):
    @Override
    public int getCount()
    {
        // With the checked list shown, every entry, headers included, is a row. Otherwise the
        // count is the route's last result's unchecked devices plus two; 3 unchecked devices give
        // 5 rows, positions 0 to 4, and listSummaries must hold at least that many entries.
        if (myfragment.checkedPeripheralsVisible) {
            return listSummaries.size();

        } else {
            return route.getLastResult().uncheckedDevices().size() + 2;
        }
    }
    
    @Override
    public Object getItem(int position)
    {
        // Returns null for header positions, so callers that cast and dereference the result must
        // avoid those positions.
        return listSummaries.get(position);
    }

    
    /**
     * Scans every entry for a null after position 0 and returns the highest such index, or 1 if
     * there is none; for entries null, A, B, null, C it returns 3.
     */
    public int lastHeaderPosition()
    {
        int lastHeaderPosition = 1;
        for (int position = 0; position < listSummaries.size(); ++position) {
            RouteDeviceSummary summary = listSummaries.get(position);
            if (summary == null && position > 0) {
                lastHeaderPosition =position;
            }
        }
        
        
        return lastHeaderPosition;
        
    }
    @Override
    public long getItemId(int position)
    {
        // Row ids are just positions, so an id changes whenever entries move.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // This must match the distinct values getItemViewType returns (0, 1 and 2), because
        // ListView keeps recycled views per type.
        return 3;
    }
    @Override
    public int getItemViewType(int position)
    {
        // The position must be within listSummaries; a null entry is a header.
        RouteDeviceSummary summary = listSummaries.get(position);
        
        if (summary == null) { return 0; } // header
        
        // We have to treat sensor items skipped in the checked list differently from
        // other sensor items.
        if (summary.getCheckedStatus().equals(RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusSkipped)
            || summary.getCheckedStatus().equals(RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusChecked)
                    || summary.getCheckedStatus().equals(RouteDeviceSummary.ITTRouteCheckedStatus.kRouteCheckedStatusLocked))
        {
            return 1; // bottom list
        
        }
                // Everything else, such as not-checked or needs-action rows, goes to the main
                // list.
                return 2; // main list
    }
}
