/*
 * Sorts peripherals by date ascending with `Long.compare`. A null first argument returns
 * `Integer.MAX_VALUE` and a null second argument returns `Integer.MIN_VALUE`.
 */
package com.melvenia.charilaolaliotis.iAlert.dummy;

import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;

import java.util.Comparator;

public class ScanDateComparator implements Comparator<ITTPeripheral> {
    @Override
    public int compare(ITTPeripheral o, ITTPeripheral t1) {

        // This check runs first, so when both arguments are null the result is
        // `Integer.MAX_VALUE`.
        if (o == null){
            return Integer.MAX_VALUE;
        }
        if (t1 == null){
            return Integer.MIN_VALUE;
        }

        return Long.compare(o.getDate(), t1.getDate());
    }
}
