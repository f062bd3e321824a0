/*
 * Sorts strings alphabetically without regard to case, so apple comes before Banana.
 */
package com.melvenia.charilaolaliotis.iAlert.diagnostics.models;

import java.util.Comparator;

public class ITTFieldDropDownsComparator implements Comparator<String> {

    @Override
    public int compare(String s1, String s2) {
        return s1.compareToIgnoreCase(s2);
    }
}
