/*
 * Extends Filter with a performFiltering that returns null and a publishResults with an empty
 * body.
 */
package com.melvenia.charilaolaliotis.iAlert;

import android.widget.Filter;

public class DeviceFilter extends Filter {

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        return null;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {

    }
}
