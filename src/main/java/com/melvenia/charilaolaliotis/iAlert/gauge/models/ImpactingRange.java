/*
 * Holds one band of a value scale with its color string and localized label, and derives drawing
 * data from it: its share of a 180-degree arc, and its color, optionally with a replaced alpha.
 */
package com.melvenia.charilaolaliotis.iAlert.gauge.models;

import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

public class ImpactingRange {

    private double minimumValue;
    private double maximumValue;
    private String color;
    private String localizedLiteral;
    
    public ImpactingRange(double minimumValue, double maximumValue, String color, String localizedLiteral) {
        this.minimumValue = minimumValue;
        this.maximumValue = maximumValue;
        this.color = color;
        this.localizedLiteral = localizedLiteral;
    }

    


    public double getMinimumValue() {
        return this.minimumValue;
    }

    public double getMaximumValue() {
        return this.maximumValue;
    }

    public float getAngleForRange(double overallMinimum, double overallMaximum)
    {
        // The band's width over the overall width scales 180 degrees; for example, band 0–30
        // within 0–120 gives 30/120*180 = 45. Equal overall bounds yield an infinite or NaN angle.
        float angle = (float)((this.getMaximumValue()-this.getMinimumValue())/(overallMaximum-overallMinimum))*180.0f;
        return angle;
    }

    /**
     * Parses the stored string on every call; a string that Color.parseColor rejects is logged and
     * yields null instead of throwing, and getTranslucentColor passes that null on.
     */
    public Integer getColor() {
        Integer color = null;
        try {
            color = Color.parseColor(this.color);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        
        return color;
    }
    
    public Integer getTranslucentColor(int alpha)
    {
        Integer color = this.getColor();
        if (color == null) {
            return null;
        }
        return ColorUtils.setAlphaComponent(color, alpha);
    }

    public String getLocalizedLiteral() {
        return this.localizedLiteral;
    }
    
}
