/*
 * Backs a RecyclerView list of FFT records for one peripheral, optionally preceded by two header
 * rows for a new FFT and an alarm FFT. Row models are built from the record list; each record is
 * marked as a baseline and given its most important diagnostic recommendation by looking up the
 * peripheral's maps keyed by timestamp. The adapter tracks one checked row, changed by row clicks,
 * by the getItemPosition lookups and by addNewFFTRecord. In the headerless mode each of these also
 * reports the checked row's baseline flag to the FFT activity delegate, and row colors follow the
 * recommendation's priority color.
 */
package com.melvenia.charilaolaliotis.iAlert.diagnostics;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.models.DiagnosticsOutput;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.models.OutputRecommendation;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.record.iAlertFFTRecord;
import com.melvenia.charilaolaliotis.iAlert.record.iAlertUIFFTRecord;
import com.melvenia.iAlert.AWS.UIFFTRecordComparator;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class DiagnosticsScreenFFTListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type ids; with headers, only positions 0 and 1 use HEADER.
     */
    private final int HEADER = 0;
    private final int ITEM = 1;
    private final Typeface mTypeFaceBook;
    /**
     * Pattern comes from a string resource and formats each row's record date in bindData.
     */
    private final SimpleDateFormat format;
    private LayoutInflater inflater;
    /**
     * Same list the caller passed in; addNewFFTRecord inserts into it, so record index i is row i
     * + 2 when headers are shown and row i otherwise.
     */
    private List<iAlertUIFFTRecord> fftRecords;
    /**
     * Row models in display order: the two headers first when withHeaders, then one model per
     * record.
     */
    private ArrayList<DiagnosticsScreenFFTListModel> totalItems;
    private OnItemClickListener listener;
    private Drawable new_fft_drawable, alarm_drawable;
    private int no_diagnostics_color, selected_color, unselected_color,
            strokeWidth, strokeWidth2;
    /**
     * The single selected row model, or null; every path that selects a row clears the previous
     * one's selection first, except the getItemPosition lookups, which rely on a freshly built
     * list.
     */
    private DiagnosticsScreenFFTListModel checkedItem;
    private Context context;
    private boolean withHeaders;
    private ITTPeripheral peripheral;
    private String peripheralAssetID;
    /**
     * Both maps are keyed by record timestamp and may be null, which every lookup below checks.
     */
    private HashMap<Long, DiagnosticsOutput> allITTPeripheralDiagnostics;
    private HashMap<Long, ITTiAlertGetiAlertData.GetBaselineFFTsResponse.BaselineFFT> allITTPeripheralBaselines;
    /**
     * Only set in headerless mode, and every call to it in this class is guarded by !withHeaders.
     */
    private DiagnosticsScreenHelper.FFTActivityRefreshBaselineDelegate fftActivityRefreshBaselineDelegate;

    /**
     * setHasStableIds is called before the adapter can be attached, which RecyclerView requires;
     * the ids come from the models built by parseFftRecords.
     */
    DiagnosticsScreenFFTListAdapter(boolean withHeaders, Context context, List<iAlertUIFFTRecord> fftRecords, ITTPeripheral peripheral) {
        mTypeFaceBook = Typeface.createFromAsset(context.getAssets(), "fonts/BlenderPro-Book.ttf");
        format = new SimpleDateFormat(context.getResources().getString(R.string.diagnostics_date_format_fft));

        //noinspection ConstantConditions
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        new_fft_drawable = ContextCompat.getDrawable(context, R.drawable.diagnostics_new_fft);
        alarm_drawable = ContextCompat.getDrawable(context, R.drawable.diagnostics_alarm_fft);
        no_diagnostics_color = ContextCompat.getColor(context, R.color.default_value_desc_color);
        selected_color = ContextCompat.getColor(context, R.color.asset_screen_list_item_selected_color);
        unselected_color = ContextCompat.getColor(context, R.color.dark_pressed);
        // dp values become whole pixels by truncation; at density 2.0, 1.4dp gives 2.8 and becomes
        // 2px, and 5.3dp gives 10.6 and becomes 10px.
        strokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.4f, context.getResources().getDisplayMetrics());
        strokeWidth2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5.3f, context.getResources().getDisplayMetrics());
        this.context = context;
        this.withHeaders = withHeaders;
        if (!withHeaders) {
            fftActivityRefreshBaselineDelegate = DiagnosticsScreenHelper.getInstance().getFftActivityRefreshBaselineDelegate();
        }
        this.peripheral = peripheral;
        peripheralAssetID = peripheral.getAssetID();
        allITTPeripheralDiagnostics = peripheral.getAllITTPeripheralDiagnostics();
        allITTPeripheralBaselines = peripheral.getAllITTPeripheralBaselines();

        parseFftRecords(fftRecords);
        setHasStableIds(true);
    }

    /**
     * Rebuilds totalItems from scratch, so every call creates new models with new ids and no
     * selection.
     */
    private void parseFftRecords(List<iAlertUIFFTRecord> fftRecords) {
        this.fftRecords = fftRecords;
        totalItems = new ArrayList<>();
        int header = 0;
        if (withHeaders) {
            // Header models have a null record, ids 0 and 1, and the second one carries the alarm
            // flag.
            totalItems.add(new DiagnosticsScreenFFTListModel(null, false, header++));
            totalItems.add(new DiagnosticsScreenFFTListModel(null, true, header++));
        }
        // Re-read on each rebuild so an asset ID change on the peripheral is picked up.
        peripheralAssetID = peripheral.getAssetID();
        if (fftRecords != null) {
            for (iAlertUIFFTRecord record : fftRecords) {
                boolean isBaseline = false;
                String baselineID = null;

                boolean peripheralSelected = false;
                // A record counts as this peripheral's only when the peripheral has a non-empty
                // asset ID and the record's asset ID is null or equal to it.
                if (!peripheralAssetID.isEmpty()) {
                    if ((record.getAssetID() == null) || record.getAssetID().equals(peripheralAssetID))
                        peripheralSelected = true;
                }

                // A baseline stored under this timestamp is shown as this row's baseline only for
                // a matching asset ID, yet its record asset ID is always updated.
                ITTiAlertGetiAlertData.GetBaselineFFTsResponse.BaselineFFT baselineFFT = allITTPeripheralBaselines != null ? allITTPeripheralBaselines.get(record.getTimestamp()) : null;
                if (baselineFFT != null) {
                    if (peripheralSelected) {
                        baselineID = baselineFFT.getBaselineid();
                        isBaseline = true;
                    }
                    baselineFFT.setFftRecordAssetID(record.getAssetID());
                }
                // Clears the record's baseline id when the record does not qualify, so a stale id
                // from an earlier pass does not survive.
                record.setBaselineid(baselineID);

                // header continues counting from 2 when headers exist, so the count passed in is
                // the row's position.
                DiagnosticsScreenFFTListModel diagnosticsScreenFFTListModel = new DiagnosticsScreenFFTListModel(record, record.isAlarm(), header++);
                diagnosticsScreenFFTListModel.setBaseline(isBaseline);

                // Rows of other assets get no recommendation and are drawn in the default color.
                DiagnosticsOutput ittDiagnosticsOutput = allITTPeripheralDiagnostics != null ? allITTPeripheralDiagnostics.get(record.getTimestamp()) : null;
                if (peripheralSelected) {
                    diagnosticsScreenFFTListModel.setOutputRecommendation(ittDiagnosticsOutput != null ? ittDiagnosticsOutput.getMostImportantRecommendation() : null);
                } else {
                    diagnosticsScreenFFTListModel.setOutputRecommendation(null);
                }

                totalItems.add(diagnosticsScreenFFTListModel);
            }
        }
    }

    @Override
    public int getItemCount() {
        return totalItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (withHeaders) {
            return (position == 0 || position == 1) ? HEADER : ITEM;
        }
        return ITEM;
    }

    @Override
    public long getItemId(int position) {
        // Stable id of the model at this position, so the id follows the model when rows shift
        // after an insert.
        return totalItems.get(position).getId();
    }

    /**
     * Linear scan by model id; returns 0 when no model has that id.
     */
    private int getItemPosition(long diagnosticsScreenFFTListModelId) {
        for (int i = 0, itemsCount = totalItems.size(); i < itemsCount; i++) {
            DiagnosticsScreenFFTListModel diagnosticsScreenFFTListModel = totalItems.get(i);
            if (diagnosticsScreenFFTListModel.getId() == diagnosticsScreenFFTListModelId) {
                return i;
            }
        }
        return 0;
    }

    void refreshListItemsAfterFFTActivityExit() {
        //Reset the peripheral diagnostics list and the peripheral baselines list
        allITTPeripheralDiagnostics = peripheral.getAllITTPeripheralDiagnostics();
        allITTPeripheralBaselines = peripheral.getAllITTPeripheralBaselines();

        // Reuses the current record list, including records added by addNewFFTRecord, with the
        // refreshed maps.
        parseFftRecords(fftRecords);
        // The rebuilt rows are new models; the caller selects the record chosen in the FFT
        // activity through getItemPosition.
        checkedItem = null;
        // A full reload is needed because every model, and so every stable id, was replaced.
        notifyDataSetChanged();
    }

    /**
     * Matches by timestamp, marks that row selected and checked, and returns its position, or 0
     * when nothing matches. It does not deselect an earlier checked row, so it suits a list just
     * rebuilt, where no row is selected.
     */
    int getItemPosition(iAlertFFTRecord fftRecord) {
        for (int i = 0, itemsCount = totalItems.size(); i < itemsCount; i++) {
            DiagnosticsScreenFFTListModel diagnosticsScreenFFTListModel = totalItems.get(i);
            iAlertUIFFTRecord record = diagnosticsScreenFFTListModel.getFftRecord();
            if (record != null && record.getTimestamp().equals(fftRecord.getTimestamp())) {
                diagnosticsScreenFFTListModel.setSelection(true);
                checkedItem = diagnosticsScreenFFTListModel;
                notifyItemChanged(i);
                if (!withHeaders) {
                    fftActivityRefreshBaselineDelegate.refreshFFTActivityBaseline(diagnosticsScreenFFTListModel.isBaseline());
                }
                return i;
            }
        }
        return 0;
    }

    /**
     * Same as the timestamp lookup above, but also overwrites the row's baseline flag with the
     * given value before it is reported to the delegate.
     */
    int getItemPositionAndUpdateBaselineStatus(iAlertFFTRecord fftRecord, boolean isBaseline) {
        for (int i = 0, itemsCount = totalItems.size(); i < itemsCount; i++) {
            DiagnosticsScreenFFTListModel diagnosticsScreenFFTListModel = totalItems.get(i);
            iAlertUIFFTRecord record = diagnosticsScreenFFTListModel.getFftRecord();
            if (record != null && record.getTimestamp().equals(fftRecord.getTimestamp())) {
                diagnosticsScreenFFTListModel.setSelection(true);
                diagnosticsScreenFFTListModel.setBaseline(isBaseline);
                checkedItem = diagnosticsScreenFFTListModel;
                notifyItemChanged(i);
                if (!withHeaders) {
                    fftActivityRefreshBaselineDelegate.refreshFFTActivityBaseline(diagnosticsScreenFFTListModel.isBaseline());
                }
                return i;
            }
        }
        return 0;
    }

    /**
     * Both checks return false when no row is checked.
     */
    boolean isCheckedItemBaseline() {
        if (checkedItem != null)
            return checkedItem.isBaseline();
        return false;
    }

    boolean isCheckedItemAlarm() {
        if (checkedItem != null)
            return checkedItem.isAlarm();
        return false;
    }

    /**
     * Inserts the record in sorted order, or reuses its row if already present, then makes it the
     * single checked row and returns its position. Needs fftRecords non-null, mutable and sorted
     * in the comparator's order.
     */
    int addNewFFTRecord(boolean isAlarm, iAlertFFTRecord fftRecord) {
        int itemPosition;
        boolean itemFound = false;
        // Shifts record indexes past the two header rows.
        int offset = withHeaders ? 2 : 0;

        UIFFTRecordComparator comparator = new UIFFTRecordComparator();
        // A negative result encodes the insertion point as -(point) - 1.
        int index = Collections.binarySearch(fftRecords, fftRecord, comparator);
        if (index < 0) {
            // For example, index -4 gives insertion point 3, so with headers the row goes to
            // position 5 and the record to index 3 of fftRecords.
            itemPosition = offset + (-index - 1);
        } else {
            itemPosition = offset + index;
            itemFound = true;
        }

        DiagnosticsScreenFFTListModel diagnosticsScreenFFTListModel;
        if (!itemFound) {
            boolean isBaseline = false;
            String baselineID = null;

            ITTiAlertGetiAlertData.GetBaselineFFTsResponse.BaselineFFT baselineFFT = allITTPeripheralBaselines != null ? allITTPeripheralBaselines.get(fftRecord.getTimestamp()) : null;
            // Same ownership rule as in parseFftRecords, applied to the single new record.
            if (baselineFFT != null && !peripheralAssetID.isEmpty() && ((fftRecord.getAssetID() == null) || fftRecord.getAssetID().equals(peripheralAssetID))) {
                isBaseline = true;
                baselineID = baselineFFT.getBaselineid();
            }
            if (baselineFFT != null) {
                baselineFFT.setFftRecordAssetID(fftRecord.getAssetID());
            }
            fftRecord.setBaselineid(baselineID);

            // Keeps fftRecords in step with totalItems by undoing the header offset.
            fftRecords.add(withHeaders ? itemPosition - 2 : itemPosition, fftRecord);

            // The position is passed as count, giving the new model a fresh random id.
            diagnosticsScreenFFTListModel = new DiagnosticsScreenFFTListModel(fftRecord, isAlarm, itemPosition);
            diagnosticsScreenFFTListModel.setBaseline(isBaseline);
            totalItems.add(itemPosition, diagnosticsScreenFFTListModel);

        } else {
            // An existing record keeps its row, baseline flag and recommendation.
            diagnosticsScreenFFTListModel = totalItems.get(itemPosition);
        }

        // Selection is set before notifying so the rebind draws the row as selected.
        diagnosticsScreenFFTListModel.setSelection(true);


        if (!itemFound) {
            notifyItemInserted(itemPosition);
        } else {
            notifyItemChanged(itemPosition);
        }

        // The previous checked row is found by id because the insert may have shifted its
        // position.
        if (checkedItem != null && checkedItem != diagnosticsScreenFFTListModel) {
            checkedItem.setSelection(false);
            notifyItemChanged(getItemPosition(checkedItem.getId()));
        }
        checkedItem = diagnosticsScreenFFTListModel;
        // Reports the new checked row's baseline flag to the FFT activity in headerless mode.
        if (!withHeaders) {
            fftActivityRefreshBaselineDelegate.refreshFFTActivityBaseline(diagnosticsScreenFFTListModel.isBaseline());
        }
        return itemPosition;
    }

    /**
     * Applies the recommendation to the checked row, not to the row of the passed record, so a row
     * must be checked before this is called.
     */
    void addNewDiagnosticsForFFTRecord(DiagnosticsOutput ittDiagnosticsOutput, iAlertFFTRecord fftRecord) {
        int itemPosition = getItemPosition(checkedItem.getId());
        totalItems.get(itemPosition).setOutputRecommendation(ittDiagnosticsOutput != null ? ittDiagnosticsOutput.getMostImportantRecommendation() : null);
        notifyItemChanged(itemPosition);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        View view;
        // getItemViewType only returns HEADER or ITEM; the default branch falls back to the header
        // layout.
        switch (viewType) {
            case HEADER:
                view = inflater.inflate(R.layout.diagnostics_screen_fft_list_header, parent, false);
                viewHolder = new HeaderViewHolder(view);
                break;
            case ITEM:
                view = inflater.inflate(R.layout.diagnostics_screen_fft_list_item, parent, false);
                viewHolder = new ItemViewHolder(view);
                break;
            default:
                view = inflater.inflate(R.layout.diagnostics_screen_fft_list_header, parent, false);
                viewHolder = new HeaderViewHolder(view);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Dispatches on the holder's own view type, which matches the type it was created with.
        int viewType = holder.getItemViewType();
        switch (viewType) {
            case HEADER:
                HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
                headerViewHolder.bindData(position);
                break;
            case ITEM:
                ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
                itemViewHolder.bindData(position);
                break;
            default:
                HeaderViewHolder defaultViewHolder = (HeaderViewHolder) holder;
                defaultViewHolder.bindData(position);
                break;
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Receives the clicked view and its model; for header rows the model's record is null.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, DiagnosticsScreenFFTListModel diagnosticsScreenFFTListModel);
    }

    /**
     * One row's state; a null record means a header row.
     */
    static class DiagnosticsScreenFFTListModel {
        /**
         * 2^30, the range of the random part of item ids.
         */
        private static long factor = (long) Math.pow(2, 30);
        private long id;
        private iAlertUIFFTRecord fftRecord;
        private boolean selection, isAlarm, isBaseline;
        private DiagnosticsOutput diagnosticsOutput;
        private OutputRecommendation outputRecommendation;

        private DiagnosticsScreenFFTListModel(iAlertUIFFTRecord fftRecord, boolean isAlarm, int count) {
            this.fftRecord = fftRecord;
            this.isAlarm = isAlarm;
            setId(count);
            this.selection = false;
        }

        iAlertUIFFTRecord getFftRecord() {
            return fftRecord;
        }

        boolean isHeader() {
            return fftRecord == null;
        }

        boolean isAlarm() {
            return isAlarm;
        }

        boolean isBaseline() {
            return isBaseline;
        }

        void setBaseline(boolean baseline) {
            isBaseline = baseline;
        }

        DiagnosticsOutput getDiagnosticsOutput() {
            return diagnosticsOutput;
        }

        void setDiagnosticsOutput(DiagnosticsOutput diagnosticsOutput) {
            this.diagnosticsOutput = diagnosticsOutput;
        }

        OutputRecommendation getOutputRecommendation() {
            return outputRecommendation;
        }

        void setOutputRecommendation(OutputRecommendation outputRecommendation) {
            this.outputRecommendation = outputRecommendation;
        }

        private long getId() {
            return id;
        }

        private void setId(int count) {
            if (fftRecord != null) {
                // Random part plus 10, the count and the timestamp; with random 0.5, count 5 and
                // timestamp T the id is 536870912 + 15 + T. The 10 keeps item ids above the header
                // ids 0 and 1 whenever the timestamp is not negative.
                this.id = (long) (factor * Math.random()) + 10 + count + fftRecord.getTimestamp();
            } else {
                // Header ids are their positions, 0 and 1.
                this.id = count;
            }
        }

        boolean getSelection() {
            return this.selection;
        }

        /**
         * Private, but the enclosing adapter calls it because nested class members are reachable
         * from the outer class.
         */
        private void setSelection(boolean selection) {
            this.selection = selection;
        }
    }

    /**
     * Item row holder; each holder owns its own copy of the selector drawable so coloring one row
     * does not recolor others.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView recordDateView;
        private ImageView fftItemBaselineView;
        private RelativeLayout fftItemViewRootContainer;
        private StateListDrawable stateListDrawable;
        private GradientDrawable gradientDrawable, shapeDrawable0, shapeDrawable1;

        ItemViewHolder(View itemView) {
            super(itemView);
            fftItemViewRootContainer = itemView.findViewById(R.id.fft_list_item_view_root_container);
            // mutate makes this drawable stop sharing state with other instances from the same
            // resource, so the color changes below stay local.
            stateListDrawable = (StateListDrawable) ContextCompat.getDrawable(context, R.drawable.fft_list_item_selector);
            stateListDrawable.mutate();
            //noinspection ConstantConditions
            DrawableContainer.DrawableContainerState draw = (DrawableContainer.DrawableContainerState) stateListDrawable.getConstantState();
            // Children 0 and 1 are plain shapes and child 2 is a layer list whose first layer gets
            // the wider stroke; the casts depend on the selector resource having this structure.
            shapeDrawable0 = (GradientDrawable) draw.getChild(0);
            shapeDrawable1 = (GradientDrawable) draw.getChild(1);
            gradientDrawable = (GradientDrawable) (((LayerDrawable) draw.getChild(2))).getDrawable(0);
            fftItemBaselineView = itemView.findViewById(R.id.fft_list_item_baseline_view);
            recordDateView = itemView.findViewById(R.id.fft_list_item_view_label);
            recordDateView.setTypeface(mTypeFaceBook);
            itemView.setOnClickListener(this);
        }

        /**
         * Colors the background with the recommendation's priority color, or the default color
         * when there is none, then shows the baseline icon, the date and the selection state.
         */
        void bindData(int position) {
            DiagnosticsScreenFFTListModel diagnosticsScreenFFTListModel = totalItems.get(position);
            int color = diagnosticsScreenFFTListModel.getOutputRecommendation() != null ? diagnosticsScreenFFTListModel.getOutputRecommendation().getPriorityColor() : no_diagnostics_color;

            shapeDrawable0.setColor(color);
            shapeDrawable0.setStroke(strokeWidth, color);
            shapeDrawable1.setColor(color);
            shapeDrawable1.setStroke(strokeWidth, color);
            gradientDrawable.setStroke(strokeWidth2, color);
            // Reassigned on every bind so the recolored drawable is redrawn.
            fftItemViewRootContainer.setBackground(stateListDrawable);
            if (diagnosticsScreenFFTListModel.isBaseline()) {
                fftItemBaselineView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the icon's space, so the date stays aligned in every row.
                fftItemBaselineView.setVisibility(View.INVISIBLE);
            }
            // Only reached for item rows, whose models always have a record.
            recordDateView.setText(format.format(diagnosticsScreenFFTListModel.getFftRecord().getTimestampDate()));
            // The selected state drives the selector drawable; the text color is set to match.
            if (diagnosticsScreenFFTListModel.getSelection()) {
                fftItemViewRootContainer.setSelected(true);
                recordDateView.setTextColor(selected_color);
            } else {
                fftItemViewRootContainer.setSelected(false);
                recordDateView.setTextColor(unselected_color);
            }
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                int position = getAdapterPosition();
                // Skips clicks while the holder has no adapter position, such as during a pending
                // layout.
                if (position != RecyclerView.NO_POSITION) {
                    DiagnosticsScreenFFTListModel diagnosticsScreenFFTListModel = totalItems.get(position);
                    if (withHeaders) {
                        if (!diagnosticsScreenFFTListModel.getSelection()) {
                            diagnosticsScreenFFTListModel.setSelection(!diagnosticsScreenFFTListModel.getSelection());
                            if (checkedItem != null) {
                                checkedItem.setSelection(false);
                                // The old checked row is located by id because positions may have
                                // changed since it was checked.
                                notifyItemChanged(getItemPosition(checkedItem.getId()));
                            }
                            checkedItem = diagnosticsScreenFFTListModel;
                            notifyItemChanged(position);
                            listener.onItemClick(itemView, diagnosticsScreenFFTListModel);
                        }
                    } else {
                        if (!diagnosticsScreenFFTListModel.getSelection()) {
                            diagnosticsScreenFFTListModel.setSelection(!diagnosticsScreenFFTListModel.getSelection());
                            if (checkedItem != null) {
                                checkedItem.setSelection(false);
                                notifyItemChanged(getItemPosition(checkedItem.getId()));
                            }
                            checkedItem = diagnosticsScreenFFTListModel;
                            notifyItemChanged(position);
                            // Headerless mode also pushes the baseline flag to the FFT activity
                            // before notifying the listener.
                            fftActivityRefreshBaselineDelegate.refreshFFTActivityBaseline(diagnosticsScreenFFTListModel.isBaseline());
                            listener.onItemClick(itemView, diagnosticsScreenFFTListModel);
                        }
                    }
                }
            }
        }
    }

    /**
     * Header row holder for the two fixed rows shown when withHeaders is set.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView fftHeaderView;
        private TextView recordDateView;

        HeaderViewHolder(View itemView) {
            super(itemView);
            fftHeaderView = itemView.findViewById(R.id.fft_list_header_view);
            recordDateView = itemView.findViewById(R.id.fft_list_header_view_label);
            recordDateView.setTypeface(mTypeFaceBook);
            itemView.setOnClickListener(this);
        }

        void bindData(int position) {
            // Position 0 is the new FFT header and position 1 is the alarm FFT header.
            if (position == 0) {
                fftHeaderView.setImageDrawable(new_fft_drawable);
                recordDateView.setText(R.string.diagnostics_new_fft);
            } else {
                fftHeaderView.setImageDrawable(alarm_drawable);
                recordDateView.setText(R.string.diagnostics_alarm_fft);
            }
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    DiagnosticsScreenFFTListModel diagnosticsScreenFFTListModel = totalItems.get(position);
                    listener.onItemClick(itemView, diagnosticsScreenFFTListModel);
                }
            }
        }
    }
}
