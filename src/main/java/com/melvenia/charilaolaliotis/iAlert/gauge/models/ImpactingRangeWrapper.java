/*
 * A snapshot of one ImpactingRange for the gauge, holding its color, its literal and the angle
 * from getAngleForRange with bounds 0 and 100, all taken once when it is built.
 */
package com.melvenia.charilaolaliotis.iAlert.gauge.models;

public class ImpactingRangeWrapper {
    private float angle;
    private int originalColor;
    private String localizedLiteral;

    public ImpactingRangeWrapper(ImpactingRange range) {
        this.angle = range.getAngleForRange(0, 100);
        this.originalColor = range.getColor();
        this.localizedLiteral = range.getLocalizedLiteral();
    }

    public float getAngle() {
        return angle;
    }

    public int getOriginalColor() {
        return originalColor;
    }

    public String getLocalizedLiteral() {
        return localizedLiteral;
    }
}
