/*
 * Sorts fields by priority in ascending order, so a field with priority 1 comes before one with
 * priority 2.
 */
package com.melvenia.charilaolaliotis.iAlert.diagnostics.models;

import java.util.Comparator;

public class ITTFieldLevelAndOrderComparator implements Comparator<ITTField> {

    @Override
    public int compare(ITTField o1, ITTField o2) {
        if (o1.priority == o2.priority) {
            return 0;
        }
        if (o1.priority < o2.priority) {
            return -1;
        }
        return 1;
    }
}
