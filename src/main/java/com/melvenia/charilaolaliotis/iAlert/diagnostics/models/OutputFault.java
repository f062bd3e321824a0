/*
 * Holds one diagnostic fault as a score, a severity label and a fault text, and derives from the
 * label an enum rank, a color and an icon. Callers fill the public fields and then call
 * setOtherProperties. Until then the derived fields stay unset, and OutputFaultComparator needs
 * the rank. Colors and icons are static and load through App.context when the class first
 * initializes, so that context must already be set.
 */
package com.melvenia.charilaolaliotis.iAlert.diagnostics.models;

import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.norreria.iAlert.R;
import com.melvenia.App;

public class OutputFault {

    /**
     * severityLevel has no setter, so it is assigned only through this public field.
     */
    public Double severityScore;
    public String severityLevel;
    public String fault;

    private SeverityValue severityValue;
    private int severityColor;
    /**
     * transient keeps the icon out of Java serialization, so after deserializing, call
     * setOtherProperties to set it again.
     */
    private transient Drawable severityDrawable;

    /**
     * Each icon is loaded once, so all faults at one level hold the same Drawable object, and a
     * change made through one fault shows in all of them.
     */
    public static final Drawable fault_drawable_5 = App.context.getDrawable(R.drawable.fault_level_5);
    public static final Drawable fault_drawable_4 = App.context.getDrawable(R.drawable.fault_level_4);
    public static final Drawable fault_drawable_3 = App.context.getDrawable(R.drawable.fault_level_3);
    public static final Drawable fault_drawable_2 = App.context.getDrawable(R.drawable.fault_level_2);
    public static final Drawable fault_drawable_1 = App.context.getDrawable(R.drawable.fault_level_1);

    public static final int fault_color_5 = ContextCompat.getColor(App.context, R.color.diagnostics_color_5);
    public static final int fault_color_4 = ContextCompat.getColor(App.context, R.color.diagnostics_color_4);
    public static final int fault_color_3 = ContextCompat.getColor(App.context, R.color.diagnostics_color_3);
    public static final int fault_color_2 = ContextCompat.getColor(App.context, R.color.diagnostics_color_2);
    public static final int fault_color_1 = ContextCompat.getColor(App.context, R.color.diagnostics_color_1);

    private static OutputFault defaultFault = new OutputFault();

    /**
     * Returns the same instance on each call, so a change such as clear() made by one caller is
     * seen by every caller.
     */
    public static OutputFault getDefaultFault() {
        return defaultFault;
    }

    static {
        // This block runs after the static colors and drawables, in textual order, so
        // setOtherProperties finds them set rather than 0 or null.
        defaultFault.severityScore = 0.0;
        defaultFault.severityLevel = "NO_FAULTS_DETECTED";
        defaultFault.fault = "NO_FAULTS_DETECTED";

        defaultFault.setOtherProperties();
    }

    /**
     * After this, getSeverityValue returns null and the color is 0 until setOtherProperties runs
     * again.
     */
    public void clear() {
        this.severityScore = null;
        this.severityLevel = null;
        this.fault = null;

        this.severityValue = null;
        this.severityColor = 0;
        this.severityDrawable = null;
    }

    public Double getSeverityScore() {
        return severityScore;
    }

    public void setSeverityScore(Double severityScore) {
        this.severityScore = severityScore;
    }

    public String getSeverityLevel() {
        return severityLevel;
    }

    public String getFault() {
        return fault;
    }

    public void setFault(String fault) {
        this.fault = fault;
    }

    /**
     * Rerun this whenever severityLevel changes, because nothing else updates the derived fields.
     */
    public void setOtherProperties() {
        setSeverityValue(this.severityLevel);
        setSeverityColor(this.severityLevel);
        setSeverityDrawable(this.severityLevel);
    }

    public SeverityValue getSeverityValue() { return this.severityValue; }

    /**
     * A String switch uses equals, so matching is case-sensitive: "MODERATE" gives MODERATE, while
     * null, "moderate" or any unknown label gives NO_FAULTS_DETECTED.
     */
    private void setSeverityValue(String severityLevel) {
        SeverityValue value;
        if (severityLevel == null) {
            value = SeverityValue.NO_FAULTS_DETECTED;
        } else {
            switch (severityLevel) {
                case "SLIGHT":
                    value = SeverityValue.SLIGHT;
                    break;
                case "MODERATE":
                    value = SeverityValue.MODERATE;
                    break;
                case "SERIOUS":
                    value = SeverityValue.SERIOUS;
                    break;
                case "EXTREME":
                    value = SeverityValue.EXTREME;
                    break;
                case "NO_FAULTS_DETECTED":
                default:
                    value = SeverityValue.NO_FAULTS_DETECTED;
                    break;
            }
        }
        this.severityValue = value;
    }


    public int getSeverityColor() {
        return severityColor;
    }

    /**
     * Maps labels to colors 1 to 5 by severity, e.g. "SERIOUS" gives fault_color_4, and null or an
     * unmatched label gives fault_color_1.
     */
    private void setSeverityColor(String severityLevel) {
        int color;
        if (severityLevel == null) {
            color = fault_color_1;
        } else {
            switch (severityLevel) {
                case "SLIGHT":
                    color = fault_color_2;
                    break;
                case "MODERATE":
                    color = fault_color_3;
                    break;
                case "SERIOUS":
                    color = fault_color_4;
                    break;
                case "EXTREME":
                    color = fault_color_5;
                    break;
                case "NO_FAULTS_DETECTED":
                default:
                    color = fault_color_1;
                    break;
            }
        }
        this.severityColor = color;
    }

    public Drawable getSeverityDrawable() {
        return this.severityDrawable;
    }

    /**
     * Uses the same mapping as the colors, e.g. "EXTREME" gives fault_drawable_5.
     */
    private void setSeverityDrawable(String severityLevel) {
        Drawable drawable;
        if (severityLevel == null) {
            drawable = fault_drawable_1;
        } else {
            switch (severityLevel) {
                case "SLIGHT":
                    drawable = fault_drawable_2;
                    break;
                case "MODERATE":
                    drawable = fault_drawable_3;
                    break;
                case "SERIOUS":
                    drawable = fault_drawable_4;
                    break;
                case "EXTREME":
                    drawable = fault_drawable_5;
                    break;
                case "NO_FAULTS_DETECTED":
                default:
                    drawable = fault_drawable_1;
                    break;
            }
        }
        this.severityDrawable = drawable;
    }

    /**
     * Declaration order is the ranking OutputFaultComparator reads through ordinal(), so
     * reordering the constants changes the sort order.
     */
    enum SeverityValue {
        NO_FAULTS_DETECTED,
        SLIGHT,
        MODERATE,
        SERIOUS,
        EXTREME
    }
}
