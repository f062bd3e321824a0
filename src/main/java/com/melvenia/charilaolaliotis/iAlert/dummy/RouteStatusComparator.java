/*
 * Orders summaries by the ordinal of their checked status, so enum constants declared earlier sort
 * first. Equal statuses return 0, which lets a stable sort keep their input order.
 */
package com.melvenia.charilaolaliotis.iAlert.dummy;

import com.melvenia.iAlert.routes.RouteDeviceSummary;

import java.util.Comparator;

public class RouteStatusComparator implements Comparator<RouteDeviceSummary> {

    @Override
    public int compare(RouteDeviceSummary o, RouteDeviceSummary t1) {
        if(o.getCheckedStatus().ordinal() < t1.getCheckedStatus().ordinal()){
            return -1;
        } else if(o.getCheckedStatus().ordinal() > t1.getCheckedStatus().ordinal()){
            return 1;
        } else {
            return 0;
        }
    }
}
