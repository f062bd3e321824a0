/*
 * Builds and shows the rows of a diagnostics screen for one sensor peripheral in a RecyclerView.
 * createTotalItemsList turns the peripheral's registration state, the selected FFT record, the
 * diagnostics output found for that record's timestamp and the diagnostics availability flag into
 * an ordered list of typed row models, each with an id derived from its index. The three update
 * methods store new input, rebuild that list and call notifyDataSetChanged, so every state change
 * goes through a full rebuild. onCreateViewHolder and onBindViewHolder map each row's enum ordinal
 * to a matching inner view holder, which reads adapter fields such as diagnosticsOutput and
 * selectedRecord while binding. Button taps may put a Boolean on the row model and then hand the
 * row to the registered OnItemClickListener.
 */
package com.melvenia.charilaolaliotis.iAlert.diagnostics;

import android.content.Context;
import android.graphics.Typeface;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.models.DiagnosticsAvailability;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.models.DiagnosticsOutput;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.models.OutputFault;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.models.OutputRecommendation;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.record.iAlertFFTRecord;
import com.melvenia.iAlert.equipactivities.SensorOpenSpace;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData;
import com.melvenia.iAlert.userSettings.RoleActions;
import com.melvenia.userdetails.KeyStoreController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import static com.melvenia.charilaolaliotis.iAlert.diagnostics.DiagnosticsScreenAdapter.DiagnosticsScreenItemViewType.*;

public class DiagnosticsScreenAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private LayoutInflater inflater;
    /**
     * Ordered rows currently on screen; replaced as a whole by createTotalItemsList, and adapter
     * positions index straight into it.
     */
    private ArrayList<DiagnosticsScreenModel> totalItems;
    /**
     * Receives row taps; stays null until setOnItemClickListener is called, and each click handler
     * checks it before use.
     */
    private OnItemClickListener listener;
    /**
     * Diagnostics results of the peripheral keyed by FFT timestamp; refreshed from the peripheral
     * on every rebuild.
     */
    private HashMap<Long, DiagnosticsOutput> allITTPeripheralDiagnostics;
    private iAlertFFTRecord selectedRecord;
    private boolean isAlarm;
    private ITTPeripheral peripheral;
    private boolean showRegistration;
    private DBHelper dbhelper;
    private DiagnosticsAvailability diagnosticsAvailability;
    private boolean allowed;
    /**
     * Diagnostics for the selected FFT, or null when no FFT is selected or none is stored for its
     * timestamp; the summary holders read it while binding.
     */
    private DiagnosticsOutput diagnosticsOutput;
    private Typeface mTypeFaceBook;
    /**
     * Date pattern comes from a string resource, so the selected FFT date follows the resource for
     * each locale.
     */
    private final SimpleDateFormat format;
    private int originalTextColor;
    /**
     * Starts true so rows are built as if diagnostics were allowed until
     * diagnosticsAvailabilityObtained reports otherwise.
     */
    private boolean diagnosticsAvailabilityDoesNotExistOrIsAllowed = true;
    private String fft_description_normal;
    private String fft_description_alarm;

    /**
     * The ordinal of each constant is the RecyclerView view type; getItemViewType,
     * onCreateViewHolder and onBindViewHolder all compare ordinals, so adding or reordering
     * constants keeps them consistent with each other.
     */
    public enum DiagnosticsScreenItemViewType {
        REGISTRATION_PROMPT,
        ASSET_DETAILS,
        NO_FFT,
        SELECTED_FFT,
        NO_ACCESS,
        RECOMMENDATIONS_SUMMARY,
        RECOMMENDATIONS_DETAILS,
        IMPROVE_DIAGNOSTICS,
        FAULTS_SUMMARY,
        FAULTS_DETAILS,
        REQUEST_DIAGNOSTICS,
        DIAGNOSTICS_DISABLED
    }

    /**
     * One row of the list: its view type, an optional payload and the stable id reported through
     * getItemId.
     */
    static class DiagnosticsScreenModel {
        private DiagnosticsScreenItemViewType itemViewType;
        /**
         * Holds an OutputRecommendation or OutputFault for detail rows, or a Boolean set by button
         * taps on the no-FFT, improve and request rows to tell the listener which button was
         * pressed.
         */
        private Object model;
        private long id;

        private long getId(){return this.id;}

        /**
         * The id is e raised to 10 plus the row index, truncated: index 0 gives 22026, 1 gives
         * 59874, 2 gives 162754. From index 34 upward the value exceeds the long range and the
         * cast yields Long.MAX_VALUE.
         */
        private void setId(int id) {this.id = (long) Math.exp(10+id);}

        private void setModel(Object model) {
            this.model = model;
        }

        Object getModel() {
            return model;
        }

        private DiagnosticsScreenModel(DiagnosticsScreenItemViewType viewType, int id){
            this.itemViewType = viewType;
            this.setId(id);
        }

        DiagnosticsScreenItemViewType getItemViewType(){
            return this.itemViewType;
        }

    }


    /**
     * Reads role, registration state and strings first, because createTotalItemsList depends on
     * allowed and peripheral being set.
     */
    DiagnosticsScreenAdapter(Context context,
                             iAlertFFTRecord selectedRecord,
                             boolean isAlarm,
                             ITTPeripheral peripheral) {
        this.context = context;
        this.dbhelper= DBHelper.getInstance();
        this.format = new SimpleDateFormat(context.getResources().getString(R.string.date_format_fft));
        this.originalTextColor = ContextCompat.getColor(context,R.color.dark_pressed);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.peripheral = peripheral;

        // An absent role is read as an empty string before the role check runs.
        String roleString = KeyStoreController.getKeyStore().getString("role", "");
        allowed = RoleActions.canRoleInitiateAction(roleString, "Registration");
        // The registration prompt replaces the asset details row only when the role may register
        // and the sensor is unregistered or claimed.
        if (allowed && (peripheral.isSensorUnregistered() || peripheral.isSensorClaimed())) {
            showRegistration = true;
        } else {
            showRegistration = false;
        }

        this.fft_description_normal = context.getResources().getString(R.string.diagnostics_screen_selected_fft_description_normal);
        this.fft_description_alarm = context.getResources().getString(R.string.diagnostics_screen_selected_fft_description_alarm);

        createTotalItemsList(selectedRecord, isAlarm);
        // RecyclerView accepts setHasStableIds only while the adapter has no observers, so it is
        // called here before the adapter can be attached.
        setHasStableIds(true);
    }

    /**
     * Rebuilds the full row list. Example with no pending registration, an allowed role, a
     * selected FFT whose diagnostics hold two recommendations and one fault: ASSET_DETAILS 0,
     * SELECTED_FFT 1, RECOMMENDATIONS_SUMMARY 2, two RECOMMENDATIONS_DETAILS 3 and 4,
     * FAULTS_SUMMARY 5, FAULTS_DETAILS 6, IMPROVE_DIAGNOSTICS 7, eight rows in all.
     */
    private void createTotalItemsList(iAlertFFTRecord selectedRecord,
                                      boolean isAlarm) {

        // Recomputed on every rebuild so a registration change on the peripheral is picked up by
        // the next update call.
        if (allowed && (peripheral.isSensorUnregistered() || peripheral.isSensorClaimed())) {
            showRegistration = true;
        } else {
            showRegistration = false;
        }

        this.selectedRecord = selectedRecord;
        this.isAlarm = isAlarm;
        this.allITTPeripheralDiagnostics = peripheral.getAllITTPeripheralDiagnostics();
        // Both the record and the map must exist before the lookup; otherwise diagnosticsOutput is
        // reset to null so no stale result from an earlier FFT survives.
        this.diagnosticsOutput = selectedRecord != null && allITTPeripheralDiagnostics != null ? allITTPeripheralDiagnostics.get(selectedRecord.getTimestamp()) : null;
        totalItems = new ArrayList<>();
        // Row 0 is always present and is either the registration prompt or the asset details.
        if (!showRegistration) {
            totalItems.add(new DiagnosticsScreenModel(ASSET_DETAILS, 0));
        } else {
            totalItems.add(new DiagnosticsScreenModel(REGISTRATION_PROMPT, 0));
        }
        // Row 1 is always present and is either the selected FFT or the prompt to download one.
        if (selectedRecord != null) {
            totalItems.add(new DiagnosticsScreenModel(SELECTED_FFT, 1));
        } else {
            totalItems.add(new DiagnosticsScreenModel(NO_FFT, 1));
        }

        // Diagnostics items are only listed when no registration is pending, the sensor is not foreign
        // for the selected FFT and the FFT belongs to the peripheral's asset
        if (!showRegistration) {
            if (selectedRecord == null || !peripheral.isSensorForeign()) {
                if (selectedRecord == null || (selectedRecord.getAssetID() == null || selectedRecord.getAssetID().equals(peripheral.getAssetID())) ) {
                    // With no FFT selected and availability allowed this block is entered, but
                    // diagnosticsOutput is then null, so neither the summaries nor the last row
                    // are added and the list keeps only rows 0 and 1.
                    if (selectedRecord != null || diagnosticsAvailabilityDoesNotExistOrIsAllowed) {
                        // Ids continue from 2 because rows 0 and 1 are already taken.
                        int id = 2;
                        if (this.diagnosticsOutput != null) {
                            totalItems.add(new DiagnosticsScreenModel(RECOMMENDATIONS_SUMMARY, id));
                            id++;
                            // A summary row is added even with no recommendations; its holder then
                            // shows the no-recommendation text.
                            boolean hasRecommendations = this.diagnosticsOutput.hasRecommendations();
                            if (hasRecommendations) {
                                for (OutputRecommendation recommendation : diagnosticsOutput.getRecommendations()) {
                                    DiagnosticsScreenModel model = new DiagnosticsScreenModel(RECOMMENDATIONS_DETAILS, id);
                                    model.setModel(recommendation);
                                    totalItems.add(model);
                                    id++;
                                }
                            }
                            // The faults summary follows every recommendation detail row, so its
                            // index depends on how many recommendations there are.
                            totalItems.add(new DiagnosticsScreenModel(FAULTS_SUMMARY, id));
                            id++;
                            if (this.diagnosticsOutput.hasFaults()) {
                                for (OutputFault fault : diagnosticsOutput.getFaults()) {
                                    DiagnosticsScreenModel model = new DiagnosticsScreenModel(FAULTS_DETAILS, id);
                                    model.setModel(fault);
                                    totalItems.add(model);
                                    id++;
                                }
                            }
                        }
                        // The last row offers improvement, or a request for a selected FFT that has
                        // no diagnostics yet, or shows why diagnostics are disabled. It uses the
                        // index left after the fault rows, so its id does not collide with them.
                        if (this.diagnosticsOutput != null || selectedRecord != null) {
                            if (diagnosticsAvailabilityDoesNotExistOrIsAllowed) {
                                // A selected FFT without diagnostics gets REQUEST_DIAGNOSTICS; one
                                // with diagnostics gets IMPROVE_DIAGNOSTICS.
                                totalItems.add(new DiagnosticsScreenModel(this.diagnosticsOutput != null ? IMPROVE_DIAGNOSTICS : REQUEST_DIAGNOSTICS, id));
                            }
                            else{
                                // Reached only when availability reported a disable reason, which
                                // means diagnosticsAvailability is non-null here, as ViewHolder9
                                // relies on.
                                totalItems.add(new DiagnosticsScreenModel(DIAGNOSTICS_DISABLED, id));
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return totalItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The enum ordinal doubles as the RecyclerView view type so one holder pool exists per row
        // kind.
        return totalItems.get(position).getItemViewType().ordinal();
    }

    @Override
    public long getItemId(int position) {
        // Stable ids let RecyclerView keep matching holders to rows across notifyDataSetChanged.
        return totalItems.get(position).getId();
    }

    /**
     * Stores the availability, derives the allowed flag, then rebuilds; the rebuild reuses the
     * last stored record and alarm flag.
     */
    void diagnosticsAvailabilityObtained(DiagnosticsAvailability diagnosticsAvailability) {
        this.diagnosticsAvailability = diagnosticsAvailability;
        // A null availability counts as allowed, the same as one with no disable reason.
        if (diagnosticsAvailability == null || !diagnosticsAvailability.isDisabledForAnyReason()) {
            diagnosticsAvailabilityDoesNotExistOrIsAllowed = true;
        } else {
            diagnosticsAvailabilityDoesNotExistOrIsAllowed = false;
        }
        createTotalItemsList(selectedRecord, isAlarm);
        notifyDataSetChanged();
    }

    /**
     * Replaces the stored record and alarm flag, and thereby the diagnostics lookup, through a
     * rebuild.
     */
    void fftSelected(iAlertFFTRecord selectedRecord, boolean isAlarm) {
        createTotalItemsList(selectedRecord, isAlarm);
        notifyDataSetChanged();
    }

    /**
     * Rebuilds with the current record so diagnostics newly stored on the peripheral are looked up
     * again.
     */
    void newDiagnosticsObtained() {
        createTotalItemsList(selectedRecord, isAlarm);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == REGISTRATION_PROMPT.ordinal()) {
            View view = inflater.inflate(R.layout.diagnostics_screen_information_registration_list_item, parent, false);
            holder = new ViewHolder0(view);
        } else if (viewType == ASSET_DETAILS.ordinal()) {
            View view = inflater.inflate(R.layout.diagnostics_screen_information_asset_details_list_item, parent, false);
            holder = new ViewHolder1(view);
        } else if (viewType == NO_FFT.ordinal()) {
            View view = inflater.inflate(R.layout.diagnostics_screen_information_no_fft_list_item, parent, false);
            holder = new ViewHolder20(view);
        } else if (viewType == SELECTED_FFT.ordinal()) {
            View view = inflater.inflate(R.layout.diagnostics_screen_information_selected_fft_list_item, parent, false);
            holder = new ViewHolder2(view);
        } else if (viewType == NO_ACCESS.ordinal()) {
            View view = inflater.inflate(R.layout.diagnostics_screen_information_no_access_list_item, parent, false);
            holder = new ViewHolder21(view);
        } else if (viewType == RECOMMENDATIONS_SUMMARY.ordinal()) {
            View view = inflater.inflate(R.layout.diagnostics_screen_information_recommendation_summary_list_item, parent, false);
            holder = new ViewHolder3(view);
        } else if (viewType == RECOMMENDATIONS_DETAILS.ordinal()) {
            View view = inflater.inflate(R.layout.diagnostics_screen_information_recommendation_details_list_item, parent, false);
            holder = new ViewHolder4(view);
        } else if (viewType == IMPROVE_DIAGNOSTICS.ordinal()) {
            View view = inflater.inflate(R.layout.diagnostics_screen_information_improve_diagnostics_list_item, parent, false);
            holder = new ViewHolder5(view);
        } else  if (viewType == FAULTS_SUMMARY.ordinal()) {
            View view = inflater.inflate(R.layout.diagnostics_screen_information_faults_summary_list_item, parent, false);
            holder = new ViewHolder6(view);
        } else  if (viewType == FAULTS_DETAILS.ordinal()) {
            View view = inflater.inflate(R.layout.diagnostics_screen_information_faults_details_list_item, parent, false);
            holder = new ViewHolder7(view);
        } else if (viewType == REQUEST_DIAGNOSTICS.ordinal()) {
            View view = inflater.inflate(R.layout.diagnostics_screen_information_request_diagnostics_list_item, parent, false);
            holder = new ViewHolder8(view);
        } else if (viewType == DIAGNOSTICS_DISABLED.ordinal()) {
            View view = inflater.inflate(R.layout.diagnostics_screen_information_diagnostics_disabled_list_item, parent, false);
            holder = new ViewHolder9(view);
        } else {
            // Any unmatched view type falls back to the asset details layout and holder, which
            // onBindViewHolder's own fallback expects.
            View view = inflater.inflate(R.layout.diagnostics_screen_information_asset_details_list_item, parent, false);
            holder = new ViewHolder1(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder's view type is used rather than the row at position, so the cast always
        // matches the holder that onCreateViewHolder created.
        int type = holder.getItemViewType();
        if (type == REGISTRATION_PROMPT.ordinal()) {
            ViewHolder0 registrationPromptViewHolder = (ViewHolder0) holder;
            registrationPromptViewHolder.bindData(position);
        } else if (type == ASSET_DETAILS.ordinal()) {
            ViewHolder1 assetDetailsViewHolder = (ViewHolder1) holder;
            assetDetailsViewHolder.bindData(position);
        } else if (type == NO_FFT.ordinal()) {
            ViewHolder20 noFftViewHolder = (ViewHolder20) holder;
            noFftViewHolder.bindData(position);
        } else if (type == SELECTED_FFT.ordinal()) {
            ViewHolder2 selectedFftViewHolder = (ViewHolder2) holder;
            selectedFftViewHolder.bindData(position);
        } else if (type == NO_ACCESS.ordinal()) {
            ViewHolder21 noAccessViewHolder = (ViewHolder21) holder;
            noAccessViewHolder.bindData(position);
        } else if (type == RECOMMENDATIONS_SUMMARY.ordinal()) {
            ViewHolder3 recommendationsSummaryViewHolder = (ViewHolder3) holder;
            recommendationsSummaryViewHolder.bindData(position);
        } else if (type == RECOMMENDATIONS_DETAILS.ordinal()) {
            ViewHolder4 recommendationsDetailsViewHolder = (ViewHolder4) holder;
            recommendationsDetailsViewHolder.bindData(position);
        } else if (type == IMPROVE_DIAGNOSTICS.ordinal()) {
            ViewHolder5 improveDiagnosticsViewHolder = (ViewHolder5) holder;
            improveDiagnosticsViewHolder.bindData(position);
        } else if (type == FAULTS_SUMMARY.ordinal()) {
            ViewHolder6 faultsSummaryViewHolder = (ViewHolder6) holder;
            faultsSummaryViewHolder.bindData(position);
        } else if (type == FAULTS_DETAILS.ordinal()) {
            ViewHolder7 faultsDetailsViewHolder = (ViewHolder7) holder;
            faultsDetailsViewHolder.bindData(position);
        } else if (type == REQUEST_DIAGNOSTICS.ordinal()) {
            ViewHolder8 requestDiagnosticsViewHolder = (ViewHolder8) holder;
            requestDiagnosticsViewHolder.bindData(position);
        } else if (type == DIAGNOSTICS_DISABLED.ordinal()) {
            ViewHolder9 diagnosticsDisabledViewHolder = (ViewHolder9) holder;
            diagnosticsDisabledViewHolder.bindData(position);
        } else {
            ViewHolder1 assetDetailsViewHolder = (ViewHolder1) holder;
            assetDetailsViewHolder.bindData(position);
        }
    }

    /**
     * Asset and sensor details row; its button hands the row to the listener.
     */
    public class ViewHolder1 extends RecyclerView.ViewHolder implements View.OnClickListener {

        // Asset Fields
        private TextView assetName;
        private TextView assetTrainName;
        private TextView equipmentType;
        private TextView speed;
        private TextView sensorValue;
        private TextView positionValue;
        private Button seeAssetsButton;

        ViewHolder1(View itemView) {
            super(itemView);

            this.setUpAssetFields(itemView);
        }

        private void setUpAssetFields(View itemView) {
            assetName = itemView.findViewById(R.id.asset_name_value);
            assetTrainName = itemView.findViewById(R.id.asset_train_name_value);
            equipmentType = itemView.findViewById(R.id.type_value);
            speed = itemView.findViewById(R.id.speed_value);
            sensorValue = itemView.findViewById(R.id.sensor_name_info_value);
            positionValue = itemView.findViewById(R.id.sensor_position_info_value);
            seeAssetsButton = itemView.findViewById(R.id.see_assets_button);
            seeAssetsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // NO_POSITION is returned when the row was removed or a full data change
                        // is pending, so the guard avoids indexing a list that no longer matches.
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            listener.onItemClick(itemView, totalItems.get(position));
                        }
                    }
                }
            });
        }

        /**
         * Every asset field falls back to "-" when the asset or the value is missing.
         */
        void bindData(int position) {

            ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset = peripheral.getAsset();

            // An empty asset name is also shown as "-", not only a null one.
            String name = asset != null && asset.name != null && !asset.name.isEmpty() ? asset.name : "-";
            assetName.setText(name);

            String trainName = asset != null && asset.assetTrain != null && asset.assetTrain.assetTrainName != null ? asset.assetTrain.assetTrainName : "-";
            assetTrainName.setText(trainName);

            String equipmentTypeDisplayName = peripheral.getEquipmentTypeName();
            equipmentType.setText(equipmentTypeDisplayName != null ? equipmentTypeDisplayName : "-");

            String speedName = asset != null && asset.speed != null ? asset.speed : "-";
            speed.setText(speedName);

            sensorValue.setText(peripheral.getTag());

            // The stored sensor position is looked up by the peripheral's item title and turned
            // into a display name through SensorOpenSpace.SensorPosition.
            int id = dbhelper.getSensorPosition(peripheral.getItemTitle());
            SensorOpenSpace.SensorPosition sensorPosition = new SensorOpenSpace.SensorPosition();
            String positionValueName = sensorPosition.getPositionWithId(id).peripheralPositionName;
            positionValue.setText(positionValueName);
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    listener.onItemClick(itemView, totalItems.get(position));
                }
            }
        }
    }

    /**
     * Registration prompt row; the set button forwards the row to the listener and binding sets
     * nothing.
     */
    public class ViewHolder0 extends RecyclerView.ViewHolder implements View.OnClickListener {

        private Button setButton;

        ViewHolder0(View itemView) {
            super(itemView);
            setButton = itemView.findViewById(R.id.set_button);
            setButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            listener.onItemClick(itemView, totalItems.get(position));
                        }
                    }
                }
            });
        }

        void bindData(int position) {}

        @Override
        public void onClick(View view) {
            if (listener != null) {
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    listener.onItemClick(itemView, totalItems.get(position));
                }
            }
        }
    }

    /**
     * Shown when no FFT is selected; the two buttons share one row and are told apart by the
     * Boolean stored on the row model.
     */
    public class ViewHolder20 extends RecyclerView.ViewHolder {

        private Button newFFTButton;
        private Button alarmFFTButton;

        ViewHolder20(View itemView) {
            super(itemView);
            newFFTButton = itemView.findViewById(R.id.download_new_fft_button);
            newFFTButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            DiagnosticsScreenModel model = totalItems.get(position);
                            // true marks a request for a new FFT; the listener reads it from the
                            // model of the row it receives.
                            model.setModel(true);
                            notifyItemChanged(position);
                            listener.onItemClick(itemView, totalItems.get(position));
                        }
                    }
                }
            });
            alarmFFTButton = itemView.findViewById(R.id.download_alarm_fft_button);
            alarmFFTButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            DiagnosticsScreenModel model = totalItems.get(position);
                            // false marks a request for the alarm FFT.
                            model.setModel(false);
                            notifyItemChanged(position);
                            listener.onItemClick(itemView, totalItems.get(position));
                        }
                    }
                }
            });
        }

        void bindData(int position) {}
    }

    /**
     * Selected FFT row showing the record's date; its button forwards the row to the listener.
     */
    public class ViewHolder2 extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView selectedFftDate;
        private Button seeGraphButton;

        ViewHolder2(View itemView) {
            super(itemView);
            selectedFftDate = itemView.findViewById(R.id.selected_fft_date_label);
            seeGraphButton = itemView.findViewById(R.id.see_graph_button);
            seeGraphButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            DiagnosticsScreenModel model = totalItems.get(position);
                            notifyItemChanged(position);
                            listener.onItemClick(itemView, totalItems.get(position));
                        }
                    }
                }
            });
        }

        void bindData(int position) {
            // This row exists only when selectedRecord is non-null, so the record is present while
            // binding.
            selectedFftDate.setText(format.format(selectedRecord.getTimestampDate()));
            if (isAlarm) {

            } else {
            }
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    DiagnosticsScreenModel model = totalItems.get(position);
                    notifyItemChanged(position);
                    listener.onItemClick(itemView, totalItems.get(position));
                }
            }
        }
    }

    public class ViewHolder21 extends RecyclerView.ViewHolder {
        ViewHolder21(View itemView) {
            super(itemView);
        }

        void bindData(int position) {}
    }

    /**
     * Recommendations summary row, with a header icon that opens an explanatory popup.
     */
    public class ViewHolder3 extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView headerIcon;
        private ImageView recommendationIcon;
        private TextView recommendationTitle;

        private PopupWindow popup;

        ViewHolder3(View itemView) {
            super(itemView);

            this.headerIcon = itemView.findViewById(R.id.recommendation_summary_header_icon);
            this.setPopupInformation();
            this.headerIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shows the popup anchored below the header icon.
                    popup.showAsDropDown(headerIcon);
                }
            });
            this.recommendationIcon = itemView.findViewById(R.id.recommendation_summary_icon);
            this.recommendationTitle = itemView.findViewById(R.id.recommendation_summary_title);
        }

        /**
         * The popup content is inflated without a parent and measured up front so the window can
         * be sized from its measured width and height.
         */
        private void setPopupInformation() {

            LayoutInflater layoutInflater = LayoutInflater.from(context);
            View popupView = layoutInflater.inflate(R.layout.recommendation_summary_header_icon_layout, null);
            popupView.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            // Created once per holder and reused on every tap; the true argument makes the popup
            // focusable.
            popup = new PopupWindow(popupView, popupView.getMeasuredWidth(), popupView.getMeasuredHeight(), true);
            popup.setElevation(35);
        }

        /**
         * Bound only when diagnosticsOutput is non-null, because the summary row is added only in
         * that case and each rebuild resets row and output together.
         */
        void bindData(int position) {
            this.recommendationIcon.setImageDrawable(diagnosticsOutput.getMostImportantRecommendation().getPriorityDrawable());
            // With recommendations the icon is shown and the bold title carries their count;
            // otherwise the icon is hidden and a plain title is shown.
            if (diagnosticsOutput.hasRecommendations()) {
                this.recommendationIcon.setVisibility(View.VISIBLE);
                String recommendationSummaryTitle = context.getString(R.string.diagnostics_screen_recommendation_summary_title, diagnosticsOutput.getRecommendations().size());
                this.recommendationTitle.setTypeface(null, Typeface.BOLD);
                this.recommendationTitle.setText(recommendationSummaryTitle);
            } else {
                this.recommendationIcon.setVisibility(View.GONE);
                String recommendationSummaryTitle = context.getString(R.string.diagnostics_screen_recommendation_summary_no_recommendation);
                this.recommendationTitle.setTypeface(null, Typeface.NORMAL);
                this.recommendationTitle.setText(recommendationSummaryTitle);
            }

        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {

                }
            }
        }
    }

    /**
     * One recommendation, with its priority level text tinted by the priority colour.
     */
    public class ViewHolder4 extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView priorityLevel;
        private TextView recommendation;

        ViewHolder4(View itemView) {
            super(itemView);

            priorityLevel = itemView.findViewById(R.id.recommendation_priority_level);
            recommendation = itemView.findViewById(R.id.recommendation_recommendation);
        }

        void bindData(int position) {
            DiagnosticsScreenModel model = totalItems.get(position);
            Object overallModel = model.getModel();
            // Rows whose payload is not an OutputRecommendation leave the fields as they are.
            if (overallModel instanceof OutputRecommendation) {
                OutputRecommendation recommendationOutput = (OutputRecommendation) overallModel;
                this.priorityLevel.setText(recommendationOutput.getPriorityLevel());
                this.priorityLevel.setTextColor(recommendationOutput.getPriorityColor());
                this.recommendation.setText(recommendationOutput.getRecommendation());
            }
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {

                }
            }
        }
    }

    /**
     * Faults summary row, built like the recommendations summary with its own popup layout.
     */
    public class ViewHolder6 extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView headerIcon;
        private ImageView faultsIcon;
        private TextView faultsTitle;
        private TextView faultsSummarySeparator;

        private PopupWindow popup;

        ViewHolder6(View itemView) {
            super(itemView);

            this.headerIcon = itemView.findViewById(R.id.faults_summary_header_icon);
            this.setPopupInformation();
            this.headerIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popup.showAsDropDown(headerIcon);
                }
            });
            this.faultsIcon = itemView.findViewById(R.id.faults_summary_icon);
            this.faultsTitle = itemView.findViewById(R.id.faults_summary_title);
            this.faultsSummarySeparator = itemView.findViewById(R.id.faults_summary_separator);
        }

        private void setPopupInformation() {

            LayoutInflater layoutInflater = LayoutInflater.from(context);
            View popupView = layoutInflater.inflate(R.layout.faults_summary_header_icon_layout, null);
            popupView.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            popup = new PopupWindow(popupView, popupView.getMeasuredWidth(), popupView.getMeasuredHeight(), true);
            popup.setElevation(35);
        }

        /**
         * Bound only when diagnosticsOutput is non-null, for the same reason as the
         * recommendations summary.
         */
        void bindData(int position) {
            this.faultsIcon.setImageDrawable(diagnosticsOutput.getMostImportantFault().getSeverityDrawable());
            if (diagnosticsOutput.hasFaults()) {
                this.faultsIcon.setVisibility(View.VISIBLE);
                String faultsSummaryTitle = context.getString(R.string.diagnostics_screen_faults_summary_title, diagnosticsOutput.getFaults().size());
                this.faultsTitle.setTypeface(null, Typeface.BOLD);
                this.faultsTitle.setText(faultsSummaryTitle);
                // The separator is hidden when faults follow as detail rows and shown when the
                // summary ends the faults section.
                this.faultsSummarySeparator.setVisibility(View.GONE);
            } else {
                this.faultsIcon.setVisibility(View.GONE);
                String faultsSummaryTitle = context.getString(R.string.diagnostics_screen_faults_summary_no_fault);
                this.faultsTitle.setTypeface(null, Typeface.NORMAL);
                this.faultsTitle.setText(faultsSummaryTitle);
                this.faultsSummarySeparator.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {

                }
            }
        }
    }

    /**
     * One fault, with its severity level text tinted by the severity colour.
     */
    public class ViewHolder7 extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView severityLevel;
        private TextView fault;

        ViewHolder7(View itemView) {
            super(itemView);

            severityLevel = itemView.findViewById(R.id.faults_severity_level);
            fault = itemView.findViewById(R.id.faults_fault);
        }

        void bindData(int position) {
            DiagnosticsScreenModel model = totalItems.get(position);
            Object overallModel = model.getModel();
            // Rows whose payload is not an OutputFault leave the fields as they are.
            if (overallModel instanceof OutputFault) {
                OutputFault faultOutput = (OutputFault) overallModel;
                this.severityLevel.setText(faultOutput.getSeverityLevel());
                this.severityLevel.setTextColor(faultOutput.getSeverityColor());
                this.fault.setText(faultOutput.getFault());
            }
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {

                }
            }
        }
    }

    /**
     * Improve row shown after existing diagnostics; the two buttons are told apart by the Boolean
     * on the row model.
     */
    public class ViewHolder5 extends RecyclerView.ViewHolder {

        private Button improveButton;
        private Button rerunButton;

        ViewHolder5(View itemView) {
            super(itemView);
            improveButton = itemView.findViewById(R.id.improve_button);
            improveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            DiagnosticsScreenModel model = totalItems.get(position);
                            // true marks the improve action for the listener.
                            model.setModel(true);
                            notifyItemChanged(position);
                            listener.onItemClick(itemView, totalItems.get(position));
                        }
                    }
                }
            });
            rerunButton = itemView.findViewById(R.id.rerun_button);
            rerunButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            DiagnosticsScreenModel model = totalItems.get(position);
                            // false marks the rerun action.
                            model.setModel(false);
                            notifyItemChanged(position);
                            listener.onItemClick(itemView, totalItems.get(position));
                        }
                    }
                }
            });
        }

        void bindData(int position) {}
    }

    /**
     * Request row shown for a selected FFT that has no diagnostics yet.
     */
    public class ViewHolder8 extends RecyclerView.ViewHolder {

        private Button requestDiagnosticsButton;
        private TextView noDiagnosticsFoundLabel;

        ViewHolder8(View itemView) {
            super(itemView);
            requestDiagnosticsButton = itemView.findViewById(R.id.request_diagnostics_button);
            requestDiagnosticsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            DiagnosticsScreenModel model = totalItems.get(position);
                            // The payload is set to true before the row goes to the listener, the
                            // same way the other button rows mark their choice.
                            model.setModel(true);
                            notifyItemChanged(position);
                            listener.onItemClick(itemView, totalItems.get(position));
                        }
                    }
                }
            });
            noDiagnosticsFoundLabel = itemView.findViewById(R.id.no_diagnostics_found_label_title);
        }

        void bindData(int position) {
            DiagnosticsScreenModel model = totalItems.get(position);
            Object overallModel = model.getModel();
        }
    }

    /**
     * Explains why diagnostics are disabled; the text is set once when the holder is created.
     */
    public class ViewHolder9 extends RecyclerView.ViewHolder {

        private TextView messages;

        ViewHolder9(View itemView) {
            super(itemView);
            messages = itemView.findViewById(R.id.diagnostics_disabled_messages);
            // This holder is only created for DIAGNOSTICS_DISABLED rows, which exist only after a
            // non-null availability with a disable reason was stored.
            messages.setText(diagnosticsAvailability.whatToDisplay(context));
            // LinkMovementMethod makes links inside the returned text respond to taps.
            messages.setMovementMethod(LinkMovementMethod.getInstance());
        }

        void bindData(int position) {
            DiagnosticsScreenModel model = totalItems.get(position);
            Object overallModel = model.getModel();
        }
    }

    /**
     * Called with the tapped row's root view and its model, whose view type and payload tell the
     * receiver what was pressed.
     */
    public interface OnItemClickListener {
        void onItemClick(View itemView, DiagnosticsScreenModel item);
    }

    /**
     * Replaces any earlier listener; passing null turns off forwarding since every handler checks
     * for null.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }
}
