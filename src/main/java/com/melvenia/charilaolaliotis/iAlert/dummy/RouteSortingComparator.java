/*
 * Orders summaries by the position of their iAlert ID in the list passed to `setUnitIDs`.
 */
package com.melvenia.charilaolaliotis.iAlert.dummy;

import com.melvenia.iAlert.routes.RouteDeviceSummary;

import java.util.ArrayList;
import java.util.Comparator;

public class RouteSortingComparator implements Comparator<RouteDeviceSummary> {

    private ArrayList<String> unitIDs = new ArrayList<>();

    @Override
    public int compare(RouteDeviceSummary o, RouteDeviceSummary t1) {

        // `indexOf` returns -1 for an ID that is not in the list. Example: with the list [A, B], A
        // maps to 0 and B to 1, and an unknown C maps to -1, so C sorts before both and two
        // unknown IDs compare equal.
        int i= unitIDs.indexOf(o.getiAlertID());
        int j= unitIDs.indexOf(t1.getiAlertID());
        if(i < j){
            return -1;
        } else if(i == j){
            return 0;
        } else {
            return 1;
        }
    }

    public void setUnitIDs(ArrayList<String> unitIDs){
        this.unitIDs = unitIDs;
    }
}
