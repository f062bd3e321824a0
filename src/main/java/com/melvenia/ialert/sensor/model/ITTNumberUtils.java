/*
 * Compares two nullable Double values, with switches for null handling and for counting equality
 * as higher.
 */
package com.melvenia.ialert.sensor.model;

class ITTNumberUtils {

    static boolean isValueHigherThanOtherValue(Double value, Double otherValue, boolean allowNullOther, boolean allowEqualityInterpretedAsHigher) {
        boolean result = false;
        // A null on either side, not only otherValue, yields true when allowNullOther is set and
        // false otherwise; both 5.0 gives true only with equality allowed.
        if ((value == null || otherValue == null) && allowNullOther) {
            result = true;
        } else if (!(value == null || otherValue == null)) {
            if (allowEqualityInterpretedAsHigher) {
                result = value.doubleValue() >= otherValue.doubleValue();
            } else {
                result = value.doubleValue() > otherValue.doubleValue();
            }
        }
        return result;
    }
}
