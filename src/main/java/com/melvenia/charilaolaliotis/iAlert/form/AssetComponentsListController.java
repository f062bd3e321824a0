/*
 * Shows a form field that holds a horizontal, single-selection strip of asset tabs built on a
 * RecyclerView. It keeps the strip's list, its selected index and the form model in step. The
 * controller hands its own uiAssets object to the inner adapter, so insertions and removals made
 * here are what the adapter draws once notified. The adapter exists only after the view was
 * created with assets or the first asset was added to an empty list. Every selection change writes
 * the index to the model under the field name, and refresh() replays a stored index as a tap.
 */
package com.melvenia.charilaolaliotis.iAlert.form;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.AssetTrainScreenHelper;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData.GetAccountAssetsResponse;

import java.util.ArrayList;
import java.util.List;

public class AssetComponentsListController extends FieldController {

    private RecyclerView assetsList;
    /**
     * Null until a non-empty list is available. Its constructor needs at least one asset, because
     * it selects index 0.
     */
    private AssetsListAdapter assetsListAdapter;
    /**
     * Row that shows the peripheral marker, with -1 meaning none. It is kept here so that an
     * adapter created later starts with the same value.
     */
    private int selectedPeripheralAssetPosition = -1;
    /**
     * When null, taps on rows change nothing, since the row click handler returns early.
     */
    private OnItemClickListener listener;
    /**
     * A copy of the caller's list and the same object the adapter reads, so changes made here
     * reach the screen after a notify call.
     */
    private List<GetAccountAssetsResponse.Asset> uiAssets;

    /**
     * Called after a tap has moved the selection and written the new index to the model.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, GetAccountAssetsResponse.Asset item, int position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public AssetComponentsListController(Context context, String label, String name, List<GetAccountAssetsResponse.Asset> assets) {
        super(context, label, name, false);
        AssetTrainScreenHelper.getInstance();
        this.uiAssets = new ArrayList<>(assets);
    }

    /**
     * Stores the marker row. When an adapter exists, every row is redrawn, because both the old
     * and the new marker row must change.
     */
    public void setSelectedPeripheralAssetPosition(int selectedPeripheralAssetPosition) {
        this.selectedPeripheralAssetPosition = selectedPeripheralAssetPosition;
        if (assetsListAdapter != null) {
            assetsListAdapter.setSelectedPeripheralAssetPosition(selectedPeripheralAssetPosition);
            assetsListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Moves the selection in code. Unlike a tap, it does not call the listener, though
     * setSelectedPosition still writes the index to the model. The position must lie inside the
     * list.
     */
    public void selectAssetAtPosition(int position) {
        assetsListAdapter.setSelectedPosition(position);
        assetsListAdapter.notifyDataSetChanged();
        assetsList.scrollToPosition(position);
    }

    /**
     * Rebinds one row so that bindData re-reads that asset's tab name and colour.
     */
    public void refreshAssetDescription(int position) {
        assetsListAdapter.notifyItemChanged(position);
    }

    /**
     * Redraws all rows so each tab colour is re-read. Does nothing before an adapter exists.
     */
    public void refreshAssetTabColor() {
        if (assetsListAdapter != null) {
            assetsListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Removes one asset and returns the index left selected, or -1 when the list becomes empty. An
     * earlier removal shifts the selection left: with four assets and 2 selected, removing 0 gives
     * 1. Removing the selected asset keeps its index, which now holds the next asset, unless it
     * was last: with four assets and 3 selected, removing 3 selects 2.
     */
    public int removeAssetFromUiList(int assetPosition) {
        int selectedPosition = assetsListAdapter.getSelectedPosition();
        uiAssets.remove(assetPosition);
        int newSize = uiAssets.size();
        if (newSize > 0) {
            if (assetPosition < selectedPosition) {
                selectedPosition -= 1;
            } else if (assetPosition == selectedPosition) {
                selectedPosition = assetPosition == newSize ? newSize - 1 : selectedPosition;
            }
            assetsListAdapter.setSelectedPosition(selectedPosition);
            assetsListAdapter.notifyDataSetChanged();
            assetsList.scrollToPosition(selectedPosition);
        } else {
            assetsListAdapter.notifyDataSetChanged();
            selectedPosition = -1;
        }
        return selectedPosition;
    }

    /**
     * Uses the same selection rules as removeAssetFromUiList. An earlier removal shifts the
     * selection left, removing the selected last asset selects the new last one, and an empty list
     * returns -1.
     */
    public int removeFixedAssetFromUiList(int assetPosition) {
        int selectedPosition = assetsListAdapter.getSelectedPosition();
        uiAssets.remove(assetPosition);
        int newSize = uiAssets.size();
        if (newSize > 0) {
            if (assetPosition < selectedPosition) {
                selectedPosition -= 1;
            } else if (assetPosition == selectedPosition) {
                selectedPosition = assetPosition == newSize ? newSize - 1 : selectedPosition;
            }
            assetsListAdapter.setSelectedPosition(selectedPosition);
            assetsListAdapter.notifyDataSetChanged();
            assetsList.scrollToPosition(selectedPosition);
        } else {
            assetsListAdapter.notifyDataSetChanged();
            selectedPosition = -1;
        }
        return selectedPosition;
    }

    /**
     * Inserts the asset according to its role, selects it and returns its index.
     */
    public int addAssetInUiList(GetAccountAssetsResponse.Asset newAsset) {
        int position;
        if (!uiAssets.isEmpty()) {
            position = addAssetInAnIntelligentWay(newAsset);
            assetsListAdapter.setSelectedPosition(position);
            assetsListAdapter.notifyDataSetChanged();
            assetsList.scrollToPosition(position);
        } else {
            position = addAssetInAnIntelligentWay(newAsset);
            assetsListAdapter = new AssetsListAdapter(getContext(), uiAssets);
            assetsListAdapter.setSelectedPeripheralAssetPosition(selectedPeripheralAssetPosition);
            assetsList.setHasFixedSize(true);
            assetsList.setAdapter(assetsListAdapter);
            assetsList.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
            assetsListAdapter.notifyDataSetChanged();
            assetsList.scrollToPosition(assetsListAdapter.getSelectedPosition());
            refresh(assetsList);
        }
        return position;
    }

    /**
     * Places driver and intermediate assets right after the last intermediate asset, or after the
     * first driven asset when there is no intermediate. Driven assets go right before the first
     * intermediate asset, or else before the first driver. With no anchor the asset is appended.
     * Example: with [driven, intermediate, driver], a new intermediate or driver goes to index 2
     * and a new driven asset to index 1.
     */
    private int addAssetInAnIntelligentWay(GetAccountAssetsResponse.Asset newAsset) {
        GetAccountAssetsResponse.Asset firstDrivenAsset = this.firstDrivenAssetInAssets(uiAssets);
        GetAccountAssetsResponse.Asset firstDriverAsset = this.firstDriverAssetInAssets(uiAssets);
        GetAccountAssetsResponse.Asset firstIntermediateAsset = this.firstIntermediateAssetInAssets(uiAssets);
        GetAccountAssetsResponse.Asset lastIntermediateAsset = this.lastIntermediateAssetInAssets(uiAssets);
        GetAccountAssetsResponse.Asset insertBeforeAsset = null;
        GetAccountAssetsResponse.Asset insertAfterAsset = null;
        if (newAsset.isDriver()) {
            insertAfterAsset = lastIntermediateAsset != null ? lastIntermediateAsset : firstDrivenAsset;
        } else if (newAsset.isIntermediate()) {
            insertAfterAsset = lastIntermediateAsset != null ? lastIntermediateAsset : firstDrivenAsset;
        } else if (newAsset.isDriven()) {
            insertBeforeAsset = firstIntermediateAsset != null ? firstIntermediateAsset : (firstDriverAsset != null ? firstDriverAsset : null);
        }
        // The before-anchor wins. The after-anchor, which may be the first driven asset rather
        // than an intermediate one, is used only when there is no before-anchor.
        int index = insertBeforeAsset != null ? uiAssets.indexOf(insertBeforeAsset) : -1;
        int lastIntermediateIndex = insertAfterAsset != null ? uiAssets.indexOf(insertAfterAsset) : -1;
        if (index != -1) {
            uiAssets.add(index, newAsset);
        } else if (lastIntermediateIndex != -1) {
            index = lastIntermediateIndex + 1;
            uiAssets.add(index, newAsset);
        } else {
            uiAssets.add(newAsset);
            index = uiAssets.size() - 1;
        }
        return index;
    }

    /**
     * Linear scan that returns the first asset reporting isDriven(), or null for a null list or no
     * match.
     */
    private GetAccountAssetsResponse.Asset firstDrivenAssetInAssets(List<GetAccountAssetsResponse.Asset> assets) {
        if (assets != null) {
            for (GetAccountAssetsResponse.Asset asset : assets) {
                if (asset.isDriven()) {
                    return asset;
                }
            }
        }
        return null;
    }

    private GetAccountAssetsResponse.Asset firstDriverAssetInAssets(List<GetAccountAssetsResponse.Asset> assets) {
        if (assets != null) {
            for (GetAccountAssetsResponse.Asset asset : assets) {
                if (asset.isDriver()) {
                    return asset;
                }
            }
        }
        return null;
    }

    private GetAccountAssetsResponse.Asset firstIntermediateAssetInAssets(List<GetAccountAssetsResponse.Asset> assets) {
        if (assets != null) {
            for (GetAccountAssetsResponse.Asset asset : assets) {
                if (asset.isIntermediate()) {
                    return asset;
                }
            }
        }
        return null;
    }

    /**
     * Walks the whole list and overwrites on each match, so the last intermediate asset is
     * returned. Returns null when there is none.
     */
    private GetAccountAssetsResponse.Asset lastIntermediateAssetInAssets(List<GetAccountAssetsResponse.Asset> assets) {
        GetAccountAssetsResponse.Asset lastIntermediateAssetInAssets = null;
        if (assets != null) {
            for (GetAccountAssetsResponse.Asset asset : assets) {
                if (asset.isIntermediate()) {
                    lastIntermediateAssetInAssets = asset;
                }
            }
        }
        return lastIntermediateAssetInAssets;
    }

    /**
     * Inserts a fixed asset in its role slot but, unlike addAssetInUiList, keeps the same asset
     * selected. Returns the new asset's index, looked up with indexOf after the insertion.
     */
    public int addFixedAssetInUiList(GetAccountAssetsResponse.Asset newAsset) {
        int position;
        if (!uiAssets.isEmpty()) {
            // The selected asset object is captured first, because its index may shift. With [A,
            // B, C] and B selected, a driven asset goes to index 0, so B moves to 2 and the
            // selection follows it.
            GetAccountAssetsResponse.Asset prevSelectedAsset = uiAssets.get(assetsListAdapter.getSelectedPosition());
            this.addFixedAssetInUiListProperly(newAsset);
            position = uiAssets.indexOf(newAsset);
            int prevSelectedAssetIndex = uiAssets.indexOf(prevSelectedAsset);
            assetsListAdapter.setSelectedPosition(prevSelectedAssetIndex);
            assetsListAdapter.notifyDataSetChanged();
            assetsList.scrollToPosition(prevSelectedAssetIndex);
        } else {
            // Empty list: the asset is inserted first, then the adapter is built, since its
            // constructor reads and selects index 0.
            this.addFixedAssetInUiListProperly(newAsset);
            position = uiAssets.indexOf(newAsset);
            assetsListAdapter = new AssetsListAdapter(getContext(), uiAssets);
            assetsListAdapter.setSelectedPeripheralAssetPosition(selectedPeripheralAssetPosition);
            assetsList.setHasFixedSize(true);
            assetsList.setAdapter(assetsListAdapter);
            assetsList.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
            assetsListAdapter.notifyDataSetChanged();
            assetsList.scrollToPosition(assetsListAdapter.getSelectedPosition());
            refresh(assetsList);
        }
        return position;
    }

    /**
     * Keeps the order driven, driven connection, other assets, driver connection, driver. A driven
     * connection goes after a leading driven asset, else first. A driver connection goes before a
     * trailing driver, else last.
     */
    private void addFixedAssetInUiListProperly(GetAccountAssetsResponse.Asset newAsset) {
        if (newAsset.isDriven()) {
            uiAssets.add(0, newAsset);
        } else if (newAsset.isDriver()) {
            uiAssets.add(newAsset);
        } else if (newAsset.isDrivenConnection()) {
            int count = uiAssets.size();
            if (count == 0) {
                uiAssets.add(newAsset);
            } else if (uiAssets.get(0).isDriven()) {
                uiAssets.add(1, newAsset);
            } else {
                uiAssets.add(0, newAsset);
            }
        } else if (newAsset.isDriverConnection()) {
            int count = uiAssets.size();
            if (count == 0) {
                uiAssets.add(newAsset);
            } else if (uiAssets.get(count - 1).isDriver()) {
                uiAssets.add(count - 1, newAsset);
            } else {
                uiAssets.add(newAsset);
            }
        } else {
            int count = uiAssets.size();
            if (count == 0) {
                uiAssets.add(newAsset);
            } else if (uiAssets.get(0).isDriven()) {
                // A lone driven asset means the new one is appended at index 1.
                if (count == 1) {
                    uiAssets.add(newAsset);
                } else {
                    boolean is1stAssetDrivenConnection = uiAssets.get(1).isDrivenConnection();
                    if (is1stAssetDrivenConnection) {
                        uiAssets.add(2, newAsset);
                    } else {
                        uiAssets.add(1, newAsset);
                    }
                }
            } else if (uiAssets.get(0).isDrivenConnection()) {
                uiAssets.add(1, newAsset);
            } else {
                uiAssets.add(0, newAsset);
            }
        }
    }

    /**
     * Replaces the asset at a position without moving the selection, and does nothing on an empty
     * list. Calling setSelectedPosition again refreshes the adapter's checked asset in case the
     * replaced one was selected.
     */
    public void setFixedAssetInUiList(int position, GetAccountAssetsResponse.Asset newAsset) {
        if (!uiAssets.isEmpty()) {
            int prevSelectedAssetIndex = assetsListAdapter.getSelectedPosition();
            uiAssets.set(position, newAsset);
            assetsListAdapter.setSelectedPosition(prevSelectedAssetIndex);
            assetsListAdapter.notifyDataSetChanged();
            assetsList.scrollToPosition(prevSelectedAssetIndex);
        }
    }

    public int getSelectedPosition() {
        return assetsListAdapter.getSelectedPosition();
    }

    /**
     * Swaps in a copy of the new list and gives the adapter that same copy, because the adapter
     * holds its own reference. The adapter keeps its selected index, so the new list must be
     * longer than that index.
     */
    public void resetWithList(List<GetAccountAssetsResponse.Asset> assets) {
        uiAssets = new ArrayList<>(assets);
        assetsListAdapter.resetWithList(uiAssets);
        assetsListAdapter.notifyDataSetChanged();
    }

    /**
     * Builds the adapter and the horizontal layout only when assets exist. An empty field gets
     * just the RecyclerView, and the first add call builds the adapter later.
     */
    @Override
    protected View createFieldView() {
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.asset_components_section_list_row, null);
        if (!uiAssets.isEmpty()) {
            assetsListAdapter = new AssetsListAdapter(getContext(), uiAssets);
            assetsListAdapter.setSelectedPeripheralAssetPosition(selectedPeripheralAssetPosition);
            assetsList = rootView.findViewById(R.id.assets_list);
            assetsList.setHasFixedSize(true);
            assetsList.setAdapter(assetsListAdapter);
            assetsList.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
            // A new adapter selects index 0, so this scrolls to the start. refresh then replays
            // any different index stored in the model.
            assetsList.scrollToPosition(assetsListAdapter.getSelectedPosition());
            refresh(assetsList);
        } else {
            assetsList = rootView.findViewById(R.id.assets_list);
            assetsList.setHasFixedSize(true);
        }
        return rootView;
    }

    @SuppressLint("InflateParams")
    @Override
    protected View createView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View listContainer = inflater.inflate(R.layout.form_row_list, null);
        FrameLayout fieldContainer = listContainer.findViewById(R.id.field_container_list);
        fieldContainer.addView(getFieldView());
        return listContainer;
    }

    /**
     * Reads the index stored under this field name, treating null as 0; a stored value must be an
     * Integer. When it differs from the adapter's selection, the visible row at that index is
     * clicked, so onClick updates the selection, the model and the listener together. An
     * off-screen row has no holder, and then nothing happens.
     */
    private void refresh(RecyclerView mList) {
        Object VALUE = getModel().getValue(getName());
        int currentSelectedItemPosition = VALUE != null ? ((int) VALUE) : 0;
        if ((assetsListAdapter != null) && (currentSelectedItemPosition != assetsListAdapter.getSelectedPosition())) {
            AssetsListAdapter.ViewHolder itemViewHolder = (AssetsListAdapter.ViewHolder) mList.findViewHolderForAdapterPosition(currentSelectedItemPosition);
            if (itemViewHolder != null) {
                itemViewHolder.itemView.performClick();
            }
        }
    }

    private RecyclerView getAssetsList() {
        return assetsList;
    }

    @Override
    public void refresh() {
        refresh(getAssetsList());
    }

    /**
     * Draws each asset as a tab and tracks one selected position plus the asset at it. That asset
     * is used to find the old row to redraw after a tap.
     */
    private class AssetsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private Context context;
        private LayoutInflater inflater;
        private int selectedPosition;
        /**
         * The asset at selectedPosition. It is kept so the previously selected row can be located
         * by id even after positions change.
         */
        private GetAccountAssetsResponse.Asset checkedItem;
        private List<GetAccountAssetsResponse.Asset> assets;
        private int selectedPeripheralAssetPosition = -1;

        /**
         * Requires a non-empty list, because it selects index 0 and writes 0 to the model.
         */
        private AssetsListAdapter(Context context, List<GetAccountAssetsResponse.Asset> assets) {
            this.context = context;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.assets = assets;
            selectedPosition = 0;
            checkedItem = assets.get(selectedPosition);
            setHasStableIds(true);
            getModel().setValue(getName(), selectedPosition);
        }

        @Override
        public int getItemCount() {
            return assets.size();
        }

        /**
         * The hash of the id string identifies the row, so an asset keeps the same id as it moves
         * in the list.
         */
        @Override
        public long getItemId(int position) {
            GetAccountAssetsResponse.Asset item = assets.get(position);
            return item.id.hashCode();
        }

        /**
         * Linear search for the row whose id hash matches. Returns 0 when no row matches.
         */
        private int getItemPosition(long itemId) {
            int position = 0;
            int count = assets.size();
            for (int i = 0; i < count; i++) {
                GetAccountAssetsResponse.Asset item = assets.get(i);
                if (item.id.hashCode() == itemId) {
                    position = i;
                    break;
                }
            }
            return position;
        }

        private int getSelectedPosition() {
            return selectedPosition;
        }

        /**
         * The index must lie within the list, since the asset there becomes the checked item. The
         * model gets the same index.
         */
        private void setSelectedPosition(int selectedPosition) {
            this.selectedPosition = selectedPosition;
            checkedItem = assets.get(this.selectedPosition);
            getModel().setValue(getName(), selectedPosition);
        }

        private int getSelectedPeripheralAssetPosition() {
            return selectedPeripheralAssetPosition;
        }

        private void setSelectedPeripheralAssetPosition(int selectedPeripheralAssetPosition) {
            this.selectedPeripheralAssetPosition = selectedPeripheralAssetPosition;
        }

        /**
         * Keeps the selected index and re-reads the checked asset from the new list at that index.
         */
        private void resetWithList(List<GetAccountAssetsResponse.Asset> assets) {
            this.assets = assets;
            this.checkedItem = assets.get(selectedPosition);
        }

        /**
         * Every position maps to type 0, so all rows share one layout and one holder class.
         */
        @Override
        public int getItemViewType(int position) {
            int viewType;
            switch (position) {
                case 0:
                    viewType = 0;
                    break;

                default:
                    viewType = 0;
                    break;
            }
            return viewType;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder = null;
            View view;
            switch (viewType) {
                case 0: {
                    view = inflater.inflate(R.layout.asset_components_section_list_row_item, parent, false);
                    viewHolder = new ViewHolder(view);
                    break;
                }
                default: {
                    view = inflater.inflate(R.layout.asset_components_section_list_row_item, parent, false);
                    viewHolder = new ViewHolder(view);
                    break;
                }
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            switch (holder.getItemViewType()) {
                case 0: {
                    ((ViewHolder) holder).bindData(position);
                    break;
                }

                default: {
                    ((ViewHolder) holder).bindData(position);
                    break;
                }
            }
        }

        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private TextView componentTypeView;
            private ImageView peripheralAssetView;
            private RelativeLayout componentsSectionRowItemViewRootContainer;

            ViewHolder(View itemView) {
                super(itemView);
                componentsSectionRowItemViewRootContainer = itemView.findViewById(R.id.components_section_list_row_item_view_root_container);
                componentTypeView = itemView.findViewById(R.id.asset_item_component_type);
                componentTypeView.setTypeface(fontRegular);
                peripheralAssetView = itemView.findViewById(R.id.peripheral_asset_view);
                itemView.setOnClickListener(this);
            }

            /**
             * Shows the tab name, shows the peripheral marker only on the marker row, and marks
             * the selected row. A tab colour of -1 means the asset has none, so the selected or
             * unselected default is used. Any other colour is applied whether or not the row is
             * selected.
             */
            void bindData(int position) {
                GetAccountAssetsResponse.Asset data = assets.get(position);
                componentTypeView.setText(data.getAssetTabName());
                int assetTabColor = data.getAssetTabNameColor();
                if (selectedPeripheralAssetPosition == position) {
                    peripheralAssetView.setVisibility(View.VISIBLE);
                } else {
                    peripheralAssetView.setVisibility(View.GONE);
                }
                if (selectedPosition == position) {
                    componentsSectionRowItemViewRootContainer.setSelected(true);
                    if(assetTabColor == -1) {
                        componentTypeView.setTextColor(selected_color);
                    } else {
                        componentTypeView.setTextColor(assetTabColor);
                    }
                } else {
                    componentsSectionRowItemViewRootContainer.setSelected(false);
                    if(assetTabColor == -1) {
                        componentTypeView.setTextColor(unselected_color);
                    } else {
                        componentTypeView.setTextColor(assetTabColor);
                    }
                }
            }

            /**
             * Ignores taps when there is no listener, when the holder has no adapter position, or
             * when the row is already selected.
             */
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION && position != selectedPosition) {
                        // The new index is stored first, so the old row, found through the checked
                        // asset's id and rebound next, draws as unselected.
                        selectedPosition = position;
                        notifyItemChanged(getItemPosition(checkedItem.id.hashCode()));
                        GetAccountAssetsResponse.Asset item = assets.get(position);
                        checkedItem = item;
                        notifyItemChanged(position);
                        getModel().setValue(getName(), selectedPosition);
                        listener.onItemClick(itemView, item, position);
                    }
                }
            }
        }
    }
}
