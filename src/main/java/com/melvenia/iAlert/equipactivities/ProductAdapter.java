/*
 * Renders Product rows in a list and tracks which rows the user picked. getView shows the
 * zero-based position, the item, and the material and part only when they are non-empty. It
 * highlights rows whose positions are in selectedIds. toggleSelected flips a position in or out of
 * that list, and getSelectedProducts turns it into a text block. The other overrides pass straight
 * to ArrayAdapter.
 */
package com.melvenia.iAlert.equipactivities;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norreria.iAlert.R;

import java.util.ArrayList;
import java.util.Comparator;

public class ProductAdapter extends ArrayAdapter<Product> {
    /**
     * Holds the part subtitle view of the first row bound with a non-empty part, set once per
     * adapter. Because rows are recycled, that view may later show another product.
     */
    public TextView tutText;
    private boolean first = true;
    /**
     * Holds list positions, not product ids, in the order they were toggled. Each must stay below
     * getCount() for getSelectedProducts to look it up.
     */
    public ArrayList<Integer> selectedIds = new ArrayList<Integer>();

    public ProductAdapter(Context context, ArrayList<Product> productList) {
        // The resource is 0 because getView inflates R.layout.productrow itself.
        super(context, 0, productList);
    }

    @Override
    public void add(@Nullable Product object) {
        super.add(object);
    }

    @Override
    public void insert(@Nullable Product object, int index) {
        super.insert(object, index);
    }

    @Override
    public void remove(@Nullable Product object) {
        super.remove(object);
    }

    @Override
    public void clear() {
        super.clear();
    }

    @Override
    public void sort(@NonNull Comparator<? super Product> comparator) {
        super.sort(comparator);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public void setNotifyOnChange(boolean notifyOnChange) {
        super.setNotifyOnChange(notifyOnChange);
    }

    @NonNull
    @Override
    public Context getContext() {
        return super.getContext();
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Nullable
    @Override
    public Product getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public int getPosition(@Nullable Product item) {
        return super.getPosition(item);
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // Get the data item for this position
        Product product = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            // attachToRoot is false because the ListView attaches the row itself; the parent is
            // still used to build its layout params.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.productrow, parent, false);
        }

        // Both typefaces are created from assets on every getView call.
        final Typeface boldFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/BlenderPro-Bold.ttf");
        final Typeface lightFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/BlenderPro-Book.ttf");
        // lookup view for data population
        TextView productRow = convertView.findViewById(R.id.producthearow);
        TextView title1 = convertView.findViewById(R.id.producttextView1);
        TextView subtitle1 = convertView.findViewById(R.id.producttextView2);
        TextView title2 = convertView.findViewById(R.id.producttextView3);
        TextView subtitle2 = convertView.findViewById(R.id.producttextView4);
        TextView title3 = convertView.findViewById(R.id.producttextView5);
        TextView subtitle3 = convertView.findViewById(R.id.producttextView6);

        title1.setTypeface(lightFont);
        title2.setTypeface(lightFont);
        title3.setTypeface(lightFont);
        productRow.setTypeface(boldFont);
        subtitle1.setTypeface(boldFont);
        subtitle2.setTypeface(boldFont);
        subtitle3.setTypeface(boldFont);
        // The header shows the zero-based list position, not a field of the product.
        productRow.setText(String.valueOf(position));
        title1.setText(getContext().getResources().getString(R.string.item_number));
        subtitle1.setText(product.getItem());
        // Visibility is set in both branches because a recycled row may arrive with these views
        // hidden or shown by an earlier product.
        if (product.getMaterial().length() > 0) {
            title2.setVisibility(View.VISIBLE);
            subtitle2.setVisibility(View.VISIBLE);
            title2.setText(getContext().getResources().getString(R.string.mat_desc));

            subtitle2.setText((product.getMaterial()));
        } else {
            title2.setVisibility(View.GONE);
            subtitle2.setVisibility(View.GONE);
        }
        if (product.getPart().length() > 0) {
            title3.setVisibility(View.VISIBLE);
            title3.setText(getContext().getResources().getString(R.string.part_desc));
            subtitle3.setVisibility(View.VISIBLE);
            subtitle3.setText((product.getPart()));
            // Only the first row with a non-empty part is captured, as flipped by first.
            if (first) {
                tutText = subtitle3;
                first = false;
            }
        } else {
            // The text is still set while hidden, so a recycled view does not keep an earlier
            // product's part.
            title3.setVisibility(View.GONE);
            title3.setText(getContext().getResources().getString(R.string.part_desc));
            subtitle3.setVisibility(View.GONE);
            subtitle3.setText((product.getPart()));
        }
        // The position is autoboxed, so contains compares values. A selected row gets
        // product_color at half opacity; otherwise the default look is restored, clearing any
        // highlight a recycled view carried.
        if (selectedIds.contains(position)) {
            convertView.setSelected(true);
            convertView.setPressed(true);
            convertView.setBackgroundColor(getContext().getResources().getColor(R.color.product_color));
            convertView.setAlpha(.5f);

        } else {
            convertView.setSelected(false);
            convertView.setPressed(false);
            convertView.setBackgroundColor(getContext().getResources().getColor(androidx.appcompat.R.color.primary_material_light));
            convertView.setAlpha(1);

        }
        // Return the completed view to render on screen
        return convertView;
    }

    @Override
    public void setDropDownViewResource(int resource) {
        super.setDropDownViewResource(resource);
    }

    @Nullable
    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        return super.getDropDownView(position, convertView, parent);
    }

    @Nullable
    @Override
    public Filter getFilter() {
        return super.getFilter();
    }

    /**
     * Check if the id is already selected
     * based on this, remove the id or add id to the list of selected ids
     *
     * @param id id to be toggled
     */
    public void toggleSelected(Integer id) {
        // Taking Integer rather than int makes remove pick remove(Object), which removes the
        // value, not the element at that index. For example, with [5, 2], toggleSelected(2) leaves
        // [5].
        if (selectedIds.contains(id)) {
            selectedIds.remove(id);
        } else {
            selectedIds.add(id);
        }
    }

    /**
     * Gets list of all selected products.
     *
     * @return string list of selected products
     */
    public String getSelectedProducts() {
        // Entries follow toggle order, not list order. With nothing selected the result is an
        // empty string.
        StringBuilder selected = new StringBuilder("");
        for (int i = 0; i < selectedIds.size(); i++) {
            // Unboxes the stored position to index the adapter's current items.
            Product product = getItem(selectedIds.get(i));
            selected.append(getContext().getResources().getString(R.string.item_number))
                    .append(": ")
                    .append(product.getItem())
                    .append("\n")
                    .append(getContext().getResources().getString(R.string.mat_desc))
                    .append(": ")
                    .append(product.getMaterial())
                    .append("\n")
                    .append(getContext().getResources().getString(R.string.part_desc))
                    .append(": ")
                    .append(product.getPart())
                    .append("\n")
                    .append("------\n");
        }

        return selected.toString();
    }
}
