/*
 * Holds one maintenance recommendation text and its priority label, and derives from the label an
 * enum rank, a color and an icon, as OutputFault does for severity. Callers set the public fields
 * and then call setOtherProperties. Until then the derived fields are unset and
 * OutputRecommendationComparator cannot rank the object. Icons and colors load once through
 * App.context at class initialization.
 */
package com.melvenia.charilaolaliotis.iAlert.diagnostics.models;

import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.norreria.iAlert.R;
import com.melvenia.App;

public class OutputRecommendation {
    public String recommendation;
    /**
     * No setter exists for priorityLevel, so it is assigned through this field.
     */
    public String priorityLevel;

    private PriorityValue priorityValue;
    private int priorityColor;
    /**
     * transient keeps the icon out of Java serialization, and setOtherProperties sets it again.
     */
    private transient Drawable priorityDrawable;

    /**
     * Only levels 1, 3, 4 and 5 are loaded: the three priorities use levels 3 to 5 and no
     * recommendation uses level 1. Each is one Drawable object shared by all instances.
     */
    public static final Drawable recommendation_drawable_5 = App.context.getDrawable(R.drawable.maintenance_level_5);
    public static final Drawable recommendation_drawable_4 = App.context.getDrawable(R.drawable.maintenance_level_4);
    public static final Drawable recommendation_drawable_3 = App.context.getDrawable(R.drawable.maintenance_level_3);
    public static final Drawable recommendation_drawable_1 = App.context.getDrawable(R.drawable.maintenance_level_1);

    /**
     * These use the same color resources as OutputFault, so a MANDATORY recommendation has the
     * same color as an EXTREME fault.
     */
    public static final int recommendation_color_5 = ContextCompat.getColor(App.context, R.color.diagnostics_color_5);
    public static final int recommendation_color_4 = ContextCompat.getColor(App.context, R.color.diagnostics_color_4);
    public static final int recommendation_color_3 = ContextCompat.getColor(App.context, R.color.diagnostics_color_3);
    public static final int recommendation_color_1 = ContextCompat.getColor(App.context, R.color.diagnostics_color_1);

    private static OutputRecommendation defaultRecommendation = new OutputRecommendation();
    /**
     * Returns the same instance on each call, so changes made by one caller reach all others.
     */
    public static OutputRecommendation getDefaultRecommendation() {
        return defaultRecommendation;
    }

    static {
        // This block runs after the static colors and drawables, in textual order, so
        // setOtherProperties finds them already loaded.
        defaultRecommendation.priorityLevel = "NO_RECOMMENDATION";
        defaultRecommendation.recommendation = "NO_RECOMMENDATION";

        defaultRecommendation.setOtherProperties();
    }

    /**
     * This leaves priorityValue null and the color 0 until setOtherProperties runs again.
     */
    public void clear() {
        this.priorityLevel = null;
        this.recommendation = null;

        this.priorityValue = null;
        this.priorityColor = 0;
        this.priorityDrawable = null;
    }

    public String getPriorityLevel() {
        return priorityLevel;
    }

    public String getRecommendation() {
        return recommendation;
    }

    public void setRecommendation(String recommendation) {
        this.recommendation = recommendation;
    }

    /**
     * Rerun this whenever priorityLevel changes, because nothing else refreshes the derived
     * fields.
     */
    public void setOtherProperties() {
        setPriorityValue(this.priorityLevel);
        setPriorityColor(this.priorityLevel);
        setPriorityDrawable(this.priorityLevel);
    }

    public PriorityValue getPriorityValue() {
        return this.priorityValue;
    }

    /**
     * Matching uses equals and is case-sensitive: "IMPORTANT" gives IMPORTANT, while null,
     * "important" or any other label gives NO_RECOMMENDATION.
     */
    private void setPriorityValue(String priorityLevel) {
        PriorityValue value;
        if (priorityLevel == null) {
            value = PriorityValue.NO_RECOMMENDATION;
        } else {
            switch (priorityLevel) {
                case "DESIRABLE":
                    value = PriorityValue.DESIRABLE;
                    break;
                case "IMPORTANT":
                    value = PriorityValue.IMPORTANT;
                    break;
                case "MANDATORY":
                    value = PriorityValue.MANDATORY;
                    break;
                case "NO_RECOMMENDATION":
                default:
                    value = PriorityValue.NO_RECOMMENDATION;
                    break;
            }
        }
        this.priorityValue = value;
    }

    public int getPriorityColor() {
        return priorityColor;
    }

    /**
     * For example, "DESIRABLE" gives color 3 and "MANDATORY" gives color 5, while null or an
     * unknown label gives color 1.
     */
    private void setPriorityColor(String priorityLevel) {
        int color;
        if (priorityLevel == null) {
            color = recommendation_color_1;
        } else {
            switch (priorityLevel) {
                case "DESIRABLE":
                    color = recommendation_color_3;
                    break;
                case "IMPORTANT":
                    color = recommendation_color_4;
                    break;
                case "MANDATORY":
                    color = recommendation_color_5;
                    break;
                case "NO_RECOMMENDATION":
                default:
                    color = recommendation_color_1;
                    break;
            }
        }
        this.priorityColor = color;
    }

    public Drawable getPriorityDrawable() {
        return this.priorityDrawable;
    }

    /**
     * Mirrors the color mapping, e.g. "IMPORTANT" gives recommendation_drawable_4.
     */
    private void setPriorityDrawable(String priorityLevel) {
        Drawable drawable;
        if (priorityLevel == null) {
            drawable = recommendation_drawable_1;
        } else {
            switch (priorityLevel) {
                case "DESIRABLE":
                    drawable = recommendation_drawable_3;
                    break;
                case "IMPORTANT":
                    drawable = recommendation_drawable_4;
                    break;
                case "MANDATORY":
                    drawable = recommendation_drawable_5;
                    break;
                case "NO_RECOMMENDATION":
                default:
                    drawable = recommendation_drawable_1;
                    break;
            }
        }
        this.priorityDrawable = drawable;
    }

    /**
     * Declaration order is the ranking that OutputRecommendationComparator reads through
     * ordinal().
     */
    enum PriorityValue {
        NO_RECOMMENDATION,
        DESIRABLE,
        IMPORTANT,
        MANDATORY
    }

}
