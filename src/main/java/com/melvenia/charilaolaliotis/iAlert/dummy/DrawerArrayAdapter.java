/*
 * Builds each drawer row from the shared row layout: the title from the string array in the row's
 * font, the icon from the TypedArray entry at the same position, and a background that marks the
 * stored selected position. getView reuses a recycled row when the list passes one and resets
 * every part of it, so no earlier title, icon or highlight survives. The selection is read only in
 * getView, so a change made through makeselection shows only when rows are drawn again.
 */
package com.melvenia.charilaolaliotis.iAlert.dummy;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.norreria.iAlert.R;

/**
 * Rows of the side drawer: each menu title with the icon at the same index of the images array.
 * The row chosen with makeselection is drawn highlighted; the activity redraws the list after
 * changing it.
 */
public class DrawerArrayAdapter extends ArrayAdapter<String> {

    /**
     * Held, not copied, and read on every getView call, so it must stay unrecycled for as long as
     * the list can draw rows.
     */
    private final TypedArray menuImages;
    private final Typeface typeface;
    /**
     * Starts at 0, so the first row is highlighted before any call to makeselection; a position
     * outside the list highlights no row.
     */
    private int selecteditem = 0;

    public DrawerArrayAdapter(Context context, String[] items, TypedArray menuImages) {
        super(context, R.layout.drawer_list_item, items);
        this.menuImages = menuImages;
        // The typeface is created once here and shared by every row that getView draws.
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/BlenderPro-Book.ttf");
    }

    public void makeselection(int position) {
        selecteditem = position;
    }

    public int getSelecteditem() {
        return selecteditem;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.drawer_list_item, parent, false);
        }
        TextView title = convertView.findViewById(R.id.drawer_item_title);
        ImageView icon = convertView.findViewById(R.id.drawer_item_icon);

        title.setTypeface(typeface);
        title.setText(getItem(position));
        // A menu with fewer images than titles leaves the extra rows without an icon.
        int imageId = position < menuImages.length() ? menuImages.getResourceId(position, 0) : 0;
        if (imageId != 0) {
            icon.setImageResource(imageId);
        } else {
            // Without this a recycled row would keep the icon of the row it showed before.
            icon.setImageDrawable(null);
        }

        // Recycled rows are reset, so only the selected position stays highlighted.
        boolean selected = position == selecteditem;
        convertView.setSelected(selected);
        convertView.setBackgroundColor(selected
                ? ContextCompat.getColor(getContext(), R.color.product_color) : Color.TRANSPARENT);
        return convertView;
    }
}
