/*
 * Backs a RecyclerView list that summarises how diagnostics could be improved, one row per area:
 * asset and train details, FFT baseline, and adding sensors. The adapter constructor calls
 * prepareTotalItems, which builds one DiagnosticsImprovementSummaryListModel per area from the
 * shared DiagnosticsImprovementSummaryScreenHelper. Each model works out its status, hint title
 * and description text once, while it is constructed, by reading the helper's lists and flags. The
 * view holder then maps each model's status to a status image and shows the two strings. A click
 * on a row is passed to the adapter's OnItemClickListener together with the model last bound to
 * that row.
 */
package com.melvenia.charilaolaliotis.iAlert.diagnostics;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.DiagnosticsImprovementSummaryScreenHelper.DiagnosticsImprovementSummaryType;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData.GetAccountAssetsResponse;
import com.melvenia.iAlert.utils.Utils;

import java.util.ArrayList;
import java.util.Set;

/**
 * Holds the row models in totalItems, which is created lazily, and shares its context and click
 * listener with every view holder it creates.
 */
public class DiagnosticsImprovementSummaryListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    /**
     * Every row uses this single view type, so getItemViewType always returns it.
     */
    private final int ITEM = 1;
    /**
     * Source of every list and flag that the row models read. Rows only reflect changes to it
     * after prepareTotalItems runs again.
     */
    private DiagnosticsImprovementSummaryScreenHelper diagnosticsImprovementSummaryScreenHelper;

    /**
     * A static class representing a single diagnostics improvement summary helper item row
     */
    static class DiagnosticsImprovementSummaryListModel {

        /**
         * diagnostics improvement summary screen helper parent reference
         */
        private DiagnosticsImprovementSummaryScreenHelper diagnosticsImprovementSummaryScreenHelper;
        /**
         * diagnostics improvement summary helper type
         */
        private DiagnosticsImprovementSummaryType diagnosticsImprovementSummaryType;
        /**
         * Helper status Enumeration: normal, warning (recommend to implement), alarm (need to implement)
         */
        enum Status {
            Normal, Warning, Alarm
        }
        /**
         * Item status (Normal, Warning, Alarm)
         */
        private Status status;
        /**
         * Item id
         */
        private int id;
        /**
         * Hint string needed to be displayed at the list item lable
         */
        private String hintString;
        /**
         * Hint description string needed to be displayed at the list item lable
         */
        private String hintDescriptionString;
        /**
         * context
         */
        private Context context;


        /**
         * DiagnosticsImprovementSummaryListModel private constructor
         */
        private DiagnosticsImprovementSummaryListModel(DiagnosticsImprovementSummaryScreenHelper diagnosticsImprovementSummaryScreenHelper,
            DiagnosticsImprovementSummaryType diagnosticsImprovementSummaryType, Context context) {

            // These fields must be set before calculateStatus runs below, because it reads the
            // helper, the type and the context through their getters.
            this.diagnosticsImprovementSummaryScreenHelper = diagnosticsImprovementSummaryScreenHelper;
            this.diagnosticsImprovementSummaryType = diagnosticsImprovementSummaryType;
            this.context = context;

            // Maps each summary type to a fixed id that getItemId reports: asset details 1, FFT
            // baseline 2, add sensors 3, gateway 4.
            switch (this.diagnosticsImprovementSummaryType) {
                case DIAGNOSTICS_IMPROVEMENT_SUMMARY_TYPE_ASSET_TRAIN_DETAILS:
                    setId(1);
                    break;

                case DIAGNOSTICS_IMPROVEMENT_SUMMARY_TYPE_FFT_BASELINE:
                    setId(2);
                    break;

                case DIAGNOSTICS_IMPROVEMENT_SUMMARY_TYPE_ADD_SENSORS:
                    setId(3);
                    break;

                case DIAGNOSTICS_IMPROVEMENT_SUMMARY_TYPE_ADD_GATEWAY:
                    setId(4);
                    break;

                // Any other type keeps the int default id of 0.
                default:
                    break;
            }

            // Status and both strings are computed once here and never again, so a model is a
            // snapshot of the helper at construction time.
            calculateStatus();
        }

        private DiagnosticsImprovementSummaryScreenHelper getDiagnosticsImprovementSummaryScreenHelper() {
            return diagnosticsImprovementSummaryScreenHelper;
        }

        public DiagnosticsImprovementSummaryType getDiagnosticsImprovementSummaryType() {
            return diagnosticsImprovementSummaryType;
        }

        private Status getStatus() {
            return status;
        }

        private void setStatus(Status status) {
            this.status = status;
        }

        public int getId() {
            return id;
        }

        private void setId(int id) {
            this.id = id;
        }

        private String getHintString() {
            return hintString;
        }

        private void setHintString(String hintString) {
            this.hintString = hintString;
        }

        private String getHintDescriptionString() {
            return hintDescriptionString;
        }

        private void setHintDescriptionString(String hintDescriptionString) {
            this.hintDescriptionString = hintDescriptionString;
        }

        private Context getContext() {
            return context;
        }

        /**
         * Fills in hintString, hintDescriptionString and status for this model's type. Where
         * several findings apply, Alarm wins over Warning, and Warning wins over Normal.
         */
        private void calculateStatus() {

            if (getDiagnosticsImprovementSummaryType() == DiagnosticsImprovementSummaryType.DIAGNOSTICS_IMPROVEMENT_SUMMARY_TYPE_ASSET_TRAIN_DETAILS) {

                // The row is Normal only when all six checks are clear: both asset lists are
                // empty, neither driven nor driver is requested, and both peripheral lists are
                // empty.
                if (getDiagnosticsImprovementSummaryScreenHelper().getMissingRequiredDetailsForAssetsList().isEmpty() &&
                        getDiagnosticsImprovementSummaryScreenHelper().getMissingDiagnosticsDetailsForAssetsList().isEmpty() &&
                        !getDiagnosticsImprovementSummaryScreenHelper().getShouldAddDriven() &&
                        !getDiagnosticsImprovementSummaryScreenHelper().getShouldAddDriver() &&
                        getDiagnosticsImprovementSummaryScreenHelper().getPeripheralsWithPositionOther().isEmpty() &&
                        getDiagnosticsImprovementSummaryScreenHelper().getPeripheralsWithNoMountingOption().isEmpty()) {

                    setHintString(getContext().getString(R.string.eq_details_header));

                    setHintDescriptionString(getContext().getString(R.string.diagnostics_not_missing_asset_detaiils));

                    setStatus(DiagnosticsImprovementSummaryListModel.Status.Normal);
                } else {

                    // At least one check failed, so every path through this branch below sets a
                    // status. The description is the intro text followed by one section per failed
                    // check, in a fixed order.
                    setHintString(getContext().getString(R.string.diagnostics_missing_asset_details));

                    StringBuilder descriptionsStringBuilder = new StringBuilder();

                    descriptionsStringBuilder.append(getContext().getString(R.string.diagnostics_missing_asset_details_description));

                    // Lists each asset that is missing required details as a bullet of the form
                    // "name (component type)".
                    if (!getDiagnosticsImprovementSummaryScreenHelper().getMissingRequiredDetailsForAssetsList().isEmpty()) {
                        descriptionsStringBuilder.append("\n");
                        descriptionsStringBuilder.append(getContext().getString(R.string.diagnostics_missing_asset_details_required));
                        for (GetAccountAssetsResponse.Asset asset : getDiagnosticsImprovementSummaryScreenHelper().getMissingRequiredDetailsForAssetsList()) {
                            descriptionsStringBuilder.append("\n");
                            descriptionsStringBuilder.append("\u2022 ");
                            descriptionsStringBuilder.append(asset.getOriginalName());
                            descriptionsStringBuilder.append(" (");
                            descriptionsStringBuilder.append(asset.getComponentTypeName());
                            descriptionsStringBuilder.append(")");
                        }

                        // Missing required details always escalate the row to Alarm.
                        setStatus(DiagnosticsImprovementSummaryListModel.Status.Alarm);
                    }

                    // Assets that are missing only the diagnostics details form their own section.
                    // It is separated from the required section by a "\n " spacer line when that
                    // section was written.
                    if (!getDiagnosticsImprovementSummaryScreenHelper().getMissingDiagnosticsDetailsForAssetsList().isEmpty()) {
                        if (!getDiagnosticsImprovementSummaryScreenHelper().getMissingRequiredDetailsForAssetsList().isEmpty()) {
                            descriptionsStringBuilder.append("\n ");
                        }
                        descriptionsStringBuilder.append("\n");
                        descriptionsStringBuilder.append(getContext().getString(R.string.diagnostics_missing_asset_details_diagnostics));
                        for (GetAccountAssetsResponse.Asset asset : getDiagnosticsImprovementSummaryScreenHelper().getMissingDiagnosticsDetailsForAssetsList()) {
                            descriptionsStringBuilder.append("\n");
                            descriptionsStringBuilder.append("\u2022 ");
                            descriptionsStringBuilder.append(asset.getOriginalName());
                            descriptionsStringBuilder.append(" (");
                            descriptionsStringBuilder.append(asset.getComponentTypeName());
                            descriptionsStringBuilder.append(")");
                        }

                        // Status is still null if no required details were missing. This
                        // downgrades to Warning only when Alarm is not already set. For example,
                        // one asset missing only diagnostics details gives Warning, but adding a
                        // driven-request later still turns the row to Alarm.
                        if (getStatus() == null || getStatus() != Status.Alarm) {
                            setStatus(DiagnosticsImprovementSummaryListModel.Status.Warning);
                        }
                    }

                    // The driven and driver requests are each always preceded by a spacer line and
                    // always set Alarm.
                    if (getDiagnosticsImprovementSummaryScreenHelper().getShouldAddDriven()) {
                        descriptionsStringBuilder.append("\n ");
                        descriptionsStringBuilder.append("\n");
                        descriptionsStringBuilder.append("\u2022 ");
                        descriptionsStringBuilder.append(getContext().getString(R.string.diagnostics_please_add_driven_in_train));

                        setStatus(DiagnosticsImprovementSummaryListModel.Status.Alarm);
                    }

                    if (getDiagnosticsImprovementSummaryScreenHelper().getShouldAddDriver()) {
                        descriptionsStringBuilder.append("\n ");
                        descriptionsStringBuilder.append("\n");
                        descriptionsStringBuilder.append("\u2022 ");
                        descriptionsStringBuilder.append(getContext().getString(R.string.diagnostics_please_add_driver_in_train));

                        setStatus(DiagnosticsImprovementSummaryListModel.Status.Alarm);
                    }

                    // A spacer goes before a peripheral bullet only if an asset-list section was
                    // written above. It is added before every bullet in the loop, not just the
                    // first.
                    boolean needNewLine = !getDiagnosticsImprovementSummaryScreenHelper().getMissingRequiredDetailsForAssetsList().isEmpty() ||
                            !getDiagnosticsImprovementSummaryScreenHelper().getMissingDiagnosticsDetailsForAssetsList().isEmpty();
                    // Each peripheral with position "other" gets one bullet of the form "sensor
                    // <tag> at <asset> (<component type>)", followed by the localized
                    // has-position-other and adjust-position texts. Each such peripheral sets
                    // Alarm.
                    for (ITTPeripheral peripheral : getDiagnosticsImprovementSummaryScreenHelper().getPeripheralsWithPositionOther()) {
                        if (needNewLine) {
                            descriptionsStringBuilder.append("\n ");
                        }
                        descriptionsStringBuilder.append("\n");
                        descriptionsStringBuilder.append("\u2022 ");
                        descriptionsStringBuilder.append(getContext().getString(R.string.diagnostics_sensor_title));
                        descriptionsStringBuilder.append(" ");
                        descriptionsStringBuilder.append(Utils.rightTrim(peripheral.getTag()));
                        descriptionsStringBuilder.append(" ");
                        descriptionsStringBuilder.append(getContext().getString(R.string.diagnostics_at));
                        descriptionsStringBuilder.append(" ");
                        descriptionsStringBuilder.append(peripheral.getAsset().getOriginalName());
                        descriptionsStringBuilder.append(" (");
                        descriptionsStringBuilder.append(peripheral.getAsset().getComponentTypeName());
                        descriptionsStringBuilder.append(") ");
                        descriptionsStringBuilder.append(getContext().getString(R.string.diagnostics_has_position_other));
                        descriptionsStringBuilder.append(". ");
                        descriptionsStringBuilder.append(getContext().getString(R.string.diagnostics_to_get_diagnostics_adjust_position));
                        descriptionsStringBuilder.append(".");

                        setStatus(DiagnosticsImprovementSummaryListModel.Status.Alarm);
                    }

                    // recalculate, now also counting the position-other peripherals
                    needNewLine = !getDiagnosticsImprovementSummaryScreenHelper().getMissingRequiredDetailsForAssetsList().isEmpty() ||
                            !getDiagnosticsImprovementSummaryScreenHelper().getMissingDiagnosticsDetailsForAssetsList().isEmpty() ||
                            !getDiagnosticsImprovementSummaryScreenHelper().getPeripheralsWithPositionOther().isEmpty();
                    // The same bullet layout is used for peripherals with no mounting option, each
                    // one setting Alarm. Example: with one required-missing asset and one
                    // position-other sensor, needNewLine is true, so every mounting bullet gets a
                    // spacer.
                    for (ITTPeripheral peripheral : getDiagnosticsImprovementSummaryScreenHelper().getPeripheralsWithNoMountingOption()) {
                        if (needNewLine) {
                            descriptionsStringBuilder.append("\n ");
                        }
                        descriptionsStringBuilder.append("\n");
                        descriptionsStringBuilder.append("\u2022 ");
                        descriptionsStringBuilder.append(getContext().getString(R.string.diagnostics_sensor_title));
                        descriptionsStringBuilder.append(" ");
                        descriptionsStringBuilder.append(Utils.rightTrim(peripheral.getTag()));
                        descriptionsStringBuilder.append(" ");
                        descriptionsStringBuilder.append(getContext().getString(R.string.diagnostics_at));
                        descriptionsStringBuilder.append(" ");
                        descriptionsStringBuilder.append(peripheral.getAsset().getOriginalName());
                        descriptionsStringBuilder.append(" (");
                        descriptionsStringBuilder.append(peripheral.getAsset().getComponentTypeName());
                        descriptionsStringBuilder.append(") ");
                        descriptionsStringBuilder.append(getContext().getString(R.string.diagnostics_is_missing_mounting_option));
                        descriptionsStringBuilder.append(". ");
                        descriptionsStringBuilder.append(getContext().getString(R.string.diagnostics_to_get_diagnostics_define_sensor_mounting));
                        descriptionsStringBuilder.append(".");

                        setStatus(DiagnosticsImprovementSummaryListModel.Status.Alarm);
                    }

                    // The description is assigned only after all sections are appended. Nothing
                    // inside the branch reads it before then.
                    setHintDescriptionString(descriptionsStringBuilder.toString());
                }
            } else if (getDiagnosticsImprovementSummaryType() == DiagnosticsImprovementSummaryType.DIAGNOSTICS_IMPROVEMENT_SUMMARY_TYPE_FFT_BASELINE) {

                // A non-empty map means some sensors still lack an FFT baseline, and the row
                // becomes Alarm.
                if (!getDiagnosticsImprovementSummaryScreenHelper().getMissingFFTBaselineDescriptionsPerIALERTMacAddressSensorHashMap().isEmpty()) {

                    setHintString(getContext().getString(R.string.diagnostics_missing_baseline));

                    StringBuilder descriptionsStringBuilder = new StringBuilder();

                    descriptionsStringBuilder.append(getContext().getString(R.string.diagnostics_baseline_hint));
                    // The intro ends with a period, a spacer line and the marked-as-normal text.
                    // The per-sensor lines are appended after that.
                    descriptionsStringBuilder.append(".\n ");
                    descriptionsStringBuilder.append("\n");
                    descriptionsStringBuilder.append(getContext().getString(R.string.diagnostics_marked_as_normal));

                    // These two assignments are replaced by the full builder text at the end of
                    // this branch.
                    setHintDescriptionString(getContext().getString(R.string.diagnostics_baseline_hint));

                    setHintDescriptionString(getContext().getString(R.string.diagnostics_baseline_hint));

                    // Adds one line per map value, in the map's key-set iteration order.
                    Set<String> diagnosticsiALERTMacAddressesSet = getDiagnosticsImprovementSummaryScreenHelper().getMissingFFTBaselineDescriptionsPerIALERTMacAddressSensorHashMap().keySet();
                    for (String diagnosticsiALERTMacAddress : diagnosticsiALERTMacAddressesSet) {
                        descriptionsStringBuilder.append("\n" + getDiagnosticsImprovementSummaryScreenHelper().getMissingFFTBaselineDescriptionsPerIALERTMacAddressSensorHashMap().get(diagnosticsiALERTMacAddress));
                    }

                    setHintDescriptionString(descriptionsStringBuilder.toString());

                    // Any missing baseline makes the row Alarm. There is no Warning level for this
                    // type.
                    setStatus(DiagnosticsImprovementSummaryListModel.Status.Alarm);
                } else {

                    // An empty map gives the Normal row with the baseline-done texts.
                    setHintString(getContext().getString(R.string.diagnostics_normal_operation_fft_twfs));

                    setHintDescriptionString(getContext().getString(R.string.diagnostics_normal_operation_marked_done));

                    setStatus(DiagnosticsImprovementSummaryListModel.Status.Normal);
                }
            } else if (getDiagnosticsImprovementSummaryType() == DiagnosticsImprovementSummaryType.DIAGNOSTICS_IMPROVEMENT_SUMMARY_TYPE_ADD_SENSORS) {

                // When the helper reports that another peripheral can be added, the row becomes
                // Alarm, and the description lists each proposed sensor description on its own
                // line after a spacer.
                if (getDiagnosticsImprovementSummaryScreenHelper().getCanAddOtherPeripheral()) {

                    setHintString(getContext().getString(R.string.diagnostics_add_ialert_not_ok));

                    StringBuilder descriptionsStringBuilder = new StringBuilder();

                    descriptionsStringBuilder.append(getContext().getString(R.string.diagnostics_add_ialert_description_not_ok));
                    descriptionsStringBuilder.append("\n ");
                    for (String proposedMissingPeripheralDescription : getDiagnosticsImprovementSummaryScreenHelper().getProposedMissingSensorsDescriptionsList()) {
                        descriptionsStringBuilder.append("\n" + proposedMissingPeripheralDescription);
                    }

                    setHintDescriptionString(descriptionsStringBuilder.toString());

                    setStatus(DiagnosticsImprovementSummaryListModel.Status.Alarm);
                } else {

                    // When no further peripheral can be proposed, the row is Normal.
                    setHintString(getContext().getString(R.string.diagnostics_add_ialert_ok));

                    setHintDescriptionString(getContext().getString(R.string.diagnostics_add_ialert_description_ok));

                    setStatus(DiagnosticsImprovementSummaryListModel.Status.Normal);
                }
            } else if (getDiagnosticsImprovementSummaryType() == DiagnosticsImprovementSummaryType.DIAGNOSTICS_IMPROVEMENT_SUMMARY_TYPE_ADD_GATEWAY) {
                // no hint or status is set for the gateway item
            }
        }
    }

    /**
     * Receives the clicked row's view and the model that was bound to it.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, DiagnosticsImprovementSummaryListModel item);
    }

    private OnItemClickListener listener;
    /**
     * Rows in display order. prepareTotalItems fills it with exactly three models.
     */
    private ArrayList<DiagnosticsImprovementSummaryListModel> totalItems;

    /**
     * get item count needed to be shown at the recycler view
     */
    @Override
    public int getItemCount() {
        // Goes through getTotalItems, so the count is 0 rather than a crash if the list was never
        // created.
        return getTotalItems().size();
    }

    /**
     * get unique item id
     */
    @Override
    public long getItemId(int positionIndex) {
        // Returns the fixed per-type id, so positions 0, 1 and 2 report ids 1, 2 and 3.
        return getTotalItems().get(positionIndex).getId();
    }

    /**
     * Linear search for the first row with the given id. It returns 0 both for the first row and
     * for an id that is not found.
     */
    private int getItemPosition(long id) {
        int numberOfElements = getTotalItems().size();
        for (int i = 0; i < numberOfElements; i++) {
            if (totalItems.get(i).getId() == id) {
                return i;
            }
        }
        return 0;
    }

    private LayoutInflater inflater;
    private Context context;

    private ArrayList<DiagnosticsImprovementSummaryListModel> getTotalItems() {

        // Creates the list lazily, so the callers here never see null.
        if (totalItems == null) {
            totalItems = new ArrayList<>();
        }

        return totalItems;
    }

    private Context getContext() {
        return context;
    }

    private void setContext(Context context) {
        this.context = context;
    }

    /**
     * Add proparatory data to the totalItems
     */
    void prepareTotalItems() {

        // All three models are built before the list is cleared, so each one reads the helper's
        // current state. The gateway type is not added to the list.
        DiagnosticsImprovementSummaryListModel assetDetailsDiagnosticsImprovementSummaryListModel = new DiagnosticsImprovementSummaryListModel(diagnosticsImprovementSummaryScreenHelper, DiagnosticsImprovementSummaryType.DIAGNOSTICS_IMPROVEMENT_SUMMARY_TYPE_ASSET_TRAIN_DETAILS, getContext());
        DiagnosticsImprovementSummaryListModel fftBaselineDiagnosticsSummaryListModel = new DiagnosticsImprovementSummaryListModel(diagnosticsImprovementSummaryScreenHelper, DiagnosticsImprovementSummaryType.DIAGNOSTICS_IMPROVEMENT_SUMMARY_TYPE_FFT_BASELINE, getContext());
        DiagnosticsImprovementSummaryListModel addSensorsDiagnosticsSummaryListModel = new DiagnosticsImprovementSummaryListModel(diagnosticsImprovementSummaryScreenHelper, DiagnosticsImprovementSummaryType.DIAGNOSTICS_IMPROVEMENT_SUMMARY_TYPE_ADD_SENSORS, getContext());

        // Clearing first makes a repeated call replace the rows instead of adding duplicates. The
        // add order fixes the row positions.
        getTotalItems().clear();
        getTotalItems().add(assetDetailsDiagnosticsImprovementSummaryListModel);
        getTotalItems().add(fftBaselineDiagnosticsSummaryListModel);
        getTotalItems().add(addSensorsDiagnosticsSummaryListModel);
    }

    /**
     * context must be non-null, because it is used right away to get the inflater. The helper is
     * stored before prepareTotalItems, which passes it to every model.
     */
    DiagnosticsImprovementSummaryListAdapter(DiagnosticsImprovementSummaryScreenHelper diagnosticsImprovementSummaryScreenHelper, Context context) {

        this.diagnosticsImprovementSummaryScreenHelper = diagnosticsImprovementSummaryScreenHelper;
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The rows exist as soon as the adapter is built, so getItemCount is 3 before any binding.
        prepareTotalItems();
    }

    @Override
    public int getItemViewType(int position) {
        // Always the single ITEM type, whatever the position.
        return ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;

        // Passing false lets the layout take its parameters from parent without being attached to
        // it. RecyclerView attaches the view itself.
        v = inflater.inflate(R.layout.diagnostics_summary_list_item, parent, false);
        return new DiagnosticsImprovementSummaryViewHolder(v, getContext(), listener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Both branches bind the same way, so every holder is bound with bindData whatever its
        // view type.
        if (holder.getItemViewType() != ITEM) {
            ((DiagnosticsImprovementSummaryViewHolder) holder).bindData(position);
        } else {
            ((DiagnosticsImprovementSummaryViewHolder) holder).bindData(position);
        }
    }

    /**
     * onClick reads the adapter's listener field when the click happens, so a listener set after
     * the holders were created still receives clicks.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Inner class, so it reads and writes the adapter's context, listener and totalItems directly.
     */
    public class DiagnosticsImprovementSummaryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Status image view
         */
        private ImageView statusImageView;
        /**
         * diagnostics improvement summary list item label's Typeface
         */
        private Typeface mTypeFaceBook;
        /**
         * diagnostics improvement summary list item bold Typeface
         */
        private Typeface mTypeFaceBookBold;
        /**
         * diagnostics improvement summary item model reference
         */
        private DiagnosticsImprovementSummaryListModel model;
        /**
         * Drawable for the Normal status
         */
        private Drawable diagnosticsImprovementSummaryNormalDrawable;
        /**
         * Drawable for the Warning status
         */
        private Drawable diagnosticsImprovementSummaryWarningDrawable;
        /**
         * Drawable for the Alarm status
         */
        private Drawable diagnosticsImprovementSummaryAlarmDrawable;

        /**
         * main hint label reference
         */
        private TextView hintTextView;
        /**
         * main hint description label reference
         */
        private TextView hintDescriptionTextView;


        DiagnosticsImprovementSummaryViewHolder(View v, Context context, OnItemClickListener listener) {
            super(v);

            // Each holder that is created writes its context into the adapter. Typefaces and
            // drawables are later resolved through that context.
            DiagnosticsImprovementSummaryListAdapter.this.setContext(context);
            statusImageView = v.findViewById(R.id.improve_diagnostics_summary_list_item_view);
            hintTextView = v.findViewById(R.id.improve_diagnostics_summary_list_item_view_hint_label);
            hintDescriptionTextView = v.findViewById(R.id.improve_diagnostics_summary_list_item_view_hint_description_label);

            v.setOnClickListener(this);

            // Writes back the adapter's own listener, which onCreateViewHolder passed in, so the
            // adapter's field keeps the same value.
            DiagnosticsImprovementSummaryListAdapter.this.listener = listener;
        }

        void bindData(int position) {
            // Looks up the model by adapter position and keeps it so that a later click reports
            // the same model.
            DiagnosticsImprovementSummaryListModel diagnosticsImprovementSummaryListModel = DiagnosticsImprovementSummaryListAdapter.this.getTotalItems().get(position);

            setModel(diagnosticsImprovementSummaryListModel);

            // Re-assigns the adapter's context to its own current value.
            setContext(DiagnosticsImprovementSummaryListAdapter.this.context);

            // Normal and Warning get their own images. Any other status, including Alarm or a null
            // status, falls through to the alarm image.
            if (diagnosticsImprovementSummaryListModel.getStatus() == DiagnosticsImprovementSummaryListModel.Status.Normal) {
                this.statusImageView.setImageResource(ITTPeripheral.getNormalDrawable());
            } else if (diagnosticsImprovementSummaryListModel.getStatus() == DiagnosticsImprovementSummaryListModel.Status.Warning) {
                this.statusImageView.setImageResource(ITTPeripheral.getWarningDrawable());
            } else {
                this.statusImageView.setImageResource(ITTPeripheral.getAlarmDrawable());
            }

            // Both texts come from the strings computed when the model was constructed. Nothing is
            // recomputed while binding.
            this.hintTextView.setText(diagnosticsImprovementSummaryListModel.getHintString());

            this.hintDescriptionTextView.setText(diagnosticsImprovementSummaryListModel.getHintDescriptionString());
        }

        @Override
        public void onClick(View v) {
            // Ignores clicks while the holder has no adapter position, for example during removal
            // or layout changes, and when no listener is set.
            if (listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                listener.onItemClick(itemView, getModel());
            }
        }

        /**
         * Loads the typeface from assets on first use and caches it for this holder. The bold
         * getter below works the same way.
         */
        private Typeface getmTypeFaceBook() {

            if (mTypeFaceBook == null) {
                mTypeFaceBook = Typeface.createFromAsset(getContext().getAssets(), "fonts/BlenderPro-Book.ttf");
            }

            return mTypeFaceBook;
        }
        private Typeface getmTypeFaceBookBold() {

            if (mTypeFaceBookBold == null) {
                mTypeFaceBookBold = Typeface.createFromAsset(getContext().getAssets(), "fonts/BlenderPro-Bold.ttf");
            }

            return mTypeFaceBookBold;
        }

        /**
         * Each status drawable is fetched from ITTPeripheral on first request and cached in this
         * holder.
         */
        private Drawable getDiagnosticsImprovementSummaryNormalDrawable() {
            if (diagnosticsImprovementSummaryNormalDrawable == null) {
                diagnosticsImprovementSummaryNormalDrawable = ITTPeripheral.getNormalDrawableAsDrawable();
            }

            return diagnosticsImprovementSummaryNormalDrawable;
        }

        public Drawable getDiagnosticsImprovementSummaryWarningDrawable() {
            if (diagnosticsImprovementSummaryWarningDrawable == null) {
                diagnosticsImprovementSummaryWarningDrawable = ITTPeripheral.getWarningDrawableAsDrawable();
            }

            return diagnosticsImprovementSummaryWarningDrawable;
        }

        private Drawable getDiagnosticsImprovementSummaryAlarmDrawable() {
            if (diagnosticsImprovementSummaryAlarmDrawable == null) {
                diagnosticsImprovementSummaryAlarmDrawable = ITTPeripheral.getAlarmDrawableAsDrawable();
            }

            return diagnosticsImprovementSummaryAlarmDrawable;
        }


        /**
         * Holds the model from the most recent bindData, which is null until the holder has been
         * bound once.
         */
        private DiagnosticsImprovementSummaryListModel getModel() {
            return model;
        }

        private void setModel(DiagnosticsImprovementSummaryListModel model) {
            this.model = model;
        }
    }
}
