/*
 * Holds an optional reading for each of three axes and checks such triples against each other and
 * against bounds. checkValidityForHigherThanOtherAxialValues sends every comparison through
 * ITTNumberUtils.isValueHigherThanOtherValue. It gathers one message for each failing axis and, at
 * the end, throws a single IllegalArgumentException that lists them all. equals, toString and
 * toMap treat the three axes alike, and each keeps a null axis as null rather than replacing it.
 */
package com.melvenia.ialert.sensor.model;

import j$.util.Objects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ITTAxialValues {
    /**
     * Axes are boxed, so any of them may be null; nothing in this class substitutes a default for
     * a missing axis.
     */
    private Double x;
    private Double y;
    private Double z;

    public ITTAxialValues(Double x, Double y, Double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Double getX() {
        return this.x;
    }

    public Double getY() {
        return this.y;
    }

    public Double getZ() {
        return this.z;
    }

    /**
     * Prints one indented line per axis and writes null out explicitly: x 1.5, y null and z 2.0
     * give the lines "  x:1.5", "  y:null" and "  z:2.0", each ending in a newline.
     */
    public String toString() {
        return "  x:" + (this.getX() != null ? this.getX() : "null") + "\n" +
               "  y:" + (this.getY() != null ? this.getY() : "null") + "\n" +
               "  z:" + (this.getZ() != null ? this.getZ() : "null") + "\n";
    }

    /**
     * Two instances are equal only when they have the same runtime class and each axis matches,
     * where two null axes count as equal.
     */
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        ITTAxialValues that = (ITTAxialValues) obj;
        return Objects.equals(x, that.x) &&
                Objects.equals(y, that.y) &&
                Objects.equals(z, that.z);
    }

    /**
     * Validates this triple, and optionally a second one, in up to five groups of per-axis
     * comparisons. First this triple is compared axis by axis with the other. Then higherThanValue
     * is compared with each axis of this triple and of the other. Last, each axis of both triples
     * is compared with smallerThanValue. No failure stops the later checks, so the thrown message
     * can hold up to fifteen lines (3 + 3 + 3 + 3 + 3). When every comparison passes, the method
     * returns normally.
     */
    void checkValidityForHigherThanOtherAxialValues(ITTAxialValues otherAxialValues,
                                                    String thisAxialValuesName,
                                                    String otherAxialValuesName,
                                                    boolean allowsNullOrEmpty,
                                                    Double higherThanValue,
                                                    Double smallerThanValue) throws IllegalArgumentException {
        // Build error messages array
        List<String> errorMessagesArray = new ArrayList<>();

        // The axis-by-axis group is skipped when no other triple is given; this axis is passed
        // first and the matching other axis second, with false as the last argument, unlike every
        // later group.
        if (otherAxialValues != null) {
            // Higher than the other values
            boolean isXHigherThan = ITTNumberUtils.isValueHigherThanOtherValue(this.getX(), otherAxialValues.getX(), allowsNullOrEmpty, false);
            boolean isYHigherThan = ITTNumberUtils.isValueHigherThanOtherValue(this.getY(), otherAxialValues.getY(), allowsNullOrEmpty, false);
            boolean isZHigherThan = ITTNumberUtils.isValueHigherThanOtherValue(this.getZ(), otherAxialValues.getZ(), allowsNullOrEmpty, false);

            // The wording adds "(or empty)" when allowsNullOrEmpty is set, so the message matches
            // the flag passed to the comparisons above.
            String higherErrorMessage = "Axis " + thisAxialValuesName + " Value should be Higher" + (allowsNullOrEmpty ? " (or empty) " : " ") + "comparing to the respective " + otherAxialValuesName + " Value";;

            if (!isXHigherThan) {
                errorMessagesArray.add("x " + higherErrorMessage);
            }
            if (!isYHigherThan) {
                errorMessagesArray.add("y " + higherErrorMessage);
            }
            if (!isZHigherThan) {
                errorMessagesArray.add("z " + higherErrorMessage);
            }
        }

        // Smaller values
        boolean shouldAllowEqual = allowsNullOrEmpty || (higherThanValue == null);

        // Here higherThanValue is passed first and the axis second, so it acts as the upper bound
        // named in the message. The third argument is true when allowsNullOrEmpty is set or
        // higherThanValue is null: allowsNullOrEmpty false with a bound of 10.0 passes false,
        // while a null bound passes true.
        boolean isXSmallerThan = ITTNumberUtils.isValueHigherThanOtherValue(higherThanValue, this.getX(), shouldAllowEqual, true);
        boolean isYSmallerThan = ITTNumberUtils.isValueHigherThanOtherValue(higherThanValue, this.getY(), shouldAllowEqual, true);
        boolean isZSmallerThan = ITTNumberUtils.isValueHigherThanOtherValue(higherThanValue, this.getZ(), shouldAllowEqual, true);

        String smallerErrorMessage = thisAxialValuesName + "Axis Value should be Less than: " + higherThanValue;

        if (!isXSmallerThan) {
            errorMessagesArray.add("x " + smallerErrorMessage);
        }
        if (!isYSmallerThan) {
            errorMessagesArray.add("y " + smallerErrorMessage);
        }
        if (!isZSmallerThan) {
            errorMessagesArray.add("z " + smallerErrorMessage);
        }

        // Repeats the upper-bound check for the other triple when one is given, with messages that
        // name otherAxialValuesName.
        if (otherAxialValues != null) {
            boolean isXOtherSmallerThan = ITTNumberUtils.isValueHigherThanOtherValue(higherThanValue, otherAxialValues.getX(), shouldAllowEqual, true);
            boolean isYOtherSmallerThan = ITTNumberUtils.isValueHigherThanOtherValue(higherThanValue, otherAxialValues.getY(), shouldAllowEqual, true);
            boolean isZOtherSmallerThan = ITTNumberUtils.isValueHigherThanOtherValue(higherThanValue, otherAxialValues.getZ(), shouldAllowEqual, true);

            String smallerOtherErrorMessage = otherAxialValuesName + "Axis Value should be Less than: " + higherThanValue;

            if (!isXOtherSmallerThan) {
                errorMessagesArray.add("x " + smallerOtherErrorMessage);
            }
            if (!isYOtherSmallerThan) {
                errorMessagesArray.add("y " + smallerOtherErrorMessage);
            }
            if (!isZOtherSmallerThan) {
                errorMessagesArray.add("z " + smallerOtherErrorMessage);
            }
        }

        // Higher values
        boolean shouldAllowEqual2 = allowsNullOrEmpty || (smallerThanValue == null);

        // The order flips here: the axis comes first and smallerThanValue second, so
        // smallerThanValue acts as the lower bound named in the message. Its third argument
        // follows the same rule as above but depends on smallerThanValue being null.
        boolean isXHigherThan = ITTNumberUtils.isValueHigherThanOtherValue(this.getX(), smallerThanValue, shouldAllowEqual2, true);
        boolean isYHigherThan = ITTNumberUtils.isValueHigherThanOtherValue(this.getY(), smallerThanValue, shouldAllowEqual2, true);
        boolean isZHigherThan = ITTNumberUtils.isValueHigherThanOtherValue(this.getZ(), smallerThanValue, shouldAllowEqual2, true);

        String higherErrorMessage = thisAxialValuesName + " Axis Value should be Greater than: " + smallerThanValue;

        if (!isXHigherThan) {
            errorMessagesArray.add("x " + higherErrorMessage);
        }
        if (!isYHigherThan) {
            errorMessagesArray.add("y " + higherErrorMessage);
        }
        if (!isZHigherThan) {
            errorMessagesArray.add("z " + higherErrorMessage);
        }

        // Lower-bound check for the other triple, skipped when none is given.
        if (otherAxialValues != null) {
            boolean isXOtherHigherThan = ITTNumberUtils.isValueHigherThanOtherValue(otherAxialValues.getX(), smallerThanValue, shouldAllowEqual2, true);
            boolean isYOtherHigherThan = ITTNumberUtils.isValueHigherThanOtherValue(otherAxialValues.getY(), smallerThanValue, shouldAllowEqual2, true);
            boolean isZOtherHigherThan = ITTNumberUtils.isValueHigherThanOtherValue(otherAxialValues.getZ(), smallerThanValue, shouldAllowEqual2, true);

            String higherOtherErrorMessage = otherAxialValuesName + " Axis Value should be Greater than: " + smallerThanValue;

            if (!isXOtherHigherThan) {
                errorMessagesArray.add("x " + higherOtherErrorMessage);
            }
            if (!isYOtherHigherThan) {
                errorMessagesArray.add("y " + higherOtherErrorMessage);
            }
            if (!isZOtherHigherThan) {
                errorMessagesArray.add("z " + higherOtherErrorMessage);
            }
        }

        // Throw exception if any error occurred
        if (!errorMessagesArray.isEmpty()) {
            // All collected messages go out together, one per line, in the order the groups ran,
            // so a caller sees every failing axis at once.
            throw new IllegalArgumentException(ITTStringUtils.joinStringList("\n", errorMessagesArray));
        }
    }

    /**
     * Returns a new HashMap keyed "x", "y" and "z"; a null axis is stored as a null value rather
     * than left out, so the map always holds those three keys.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("x", this.getX());
        values.put("y", this.getY());
        values.put("z", this.getZ());
        return values;
    }
}
