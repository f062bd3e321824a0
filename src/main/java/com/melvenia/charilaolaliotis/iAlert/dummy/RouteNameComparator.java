/*
 * Sorts peripherals by route label and places the label given to `setMultiple` after all others.
 * Two peripherals that both carry that label are ordered by how many routes `routesForDevices`
 * lists for their item titles, fewer first. All other pairs are compared lexicographically by
 * label. Call both setters before sorting.
 */
package com.melvenia.charilaolaliotis.iAlert.dummy;

import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

public class RouteNameComparator implements Comparator<ITTPeripheral> {

    /**
     * Starts as the empty string, so empty labels sort last until `setMultiple` is called.
     */
    private String multiple="";

    private HashMap<String, ArrayList<Integer>> routesForDevices = new HashMap<>();

    @Override
    public int compare(ITTPeripheral o, ITTPeripheral t1) {
        String label1 = o.getRouteLabel();
        String label2 = t1.getRouteLabel();
        if(label1.equals(multiple) && !label1.equals(label2)){
            return 1;
        } else if(label2.equals(multiple) && !label1.equals(label2)){
            return -1;
        }else if(label1.equals(multiple) && label1.equals(label2)){
            // Both item titles must be keys in `routesForDevices`; otherwise get returns null and
            // the size call throws.
            return Integer.valueOf(routesForDevices.get(o.getItemTitle()).size())
                    .compareTo(Integer.valueOf(routesForDevices.get(t1.getItemTitle()).size()));
        } else {
            return label1.compareTo(label2);
        }
    }

    public void setMultiple(String label){
        multiple = label;
    }

    public void setRoutesForDevices(HashMap<String, ArrayList<Integer>> routesForDevices){
        this.routesForDevices = routesForDevices;
    }
}
