/*
 * Orders peripherals by the natural `compareTo` order of their tags, so a null tag on the first
 * argument throws.
 */
package com.melvenia.charilaolaliotis.iAlert.dummy;

import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;

import java.util.Comparator;

public class ScanItemNameComparator implements Comparator<ITTPeripheral> {
    @Override
    public int compare(ITTPeripheral o, ITTPeripheral t1) {
        return o.getTag().compareTo(t1.getTag());
    }
}
