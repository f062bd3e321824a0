/*
 * Orders route device summaries by the natural `compareTo` order of their location descriptions,
 * so a null description on the first argument throws.
 */
package com.melvenia.charilaolaliotis.iAlert.dummy;

import com.melvenia.iAlert.routes.RouteDeviceSummary;

import java.util.Comparator;

public class RouteLocationComparator implements Comparator<RouteDeviceSummary> {
    @Override
    public int compare(RouteDeviceSummary o, RouteDeviceSummary t1) {
        return o.getLocationDescription().compareTo(t1.getLocationDescription());
    }
}
