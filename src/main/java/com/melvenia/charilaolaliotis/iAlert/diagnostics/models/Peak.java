/*
 * Plain holder for one peak's values, with no logic: each public field has a matching getter and
 * setter, and both paths read and write the same storage. All numeric fields are boxed, so any of
 * them can be null when unset, and unboxing such a null, e.g. assigning getAmplitude() to a
 * double, throws NullPointerException.
 */
package com.melvenia.charilaolaliotis.iAlert.diagnostics.models;

public class Peak {
    public Double amplitude;
    public Double exceedance;
    public String unitLabel;
    public Double orders;
    public String shaftLabel;
    public String positionName;
    public Integer positionNumber;
    /**
     * axis and range are plain strings, and no values are checked here.
     */
    public String axis;
    public String range;

    public Double getAmplitude() {
        return amplitude;
    }

    public void setAmplitude(Double amplitude) {
        this.amplitude = amplitude;
    }

    public Double getExceedance() {
        return exceedance;
    }

    public void setExceedance(Double exceedance) {
        this.exceedance = exceedance;
    }

    public String getUnitLabel() {
        return unitLabel;
    }

    public void setUnitLabel(String unitLabel) {
        this.unitLabel = unitLabel;
    }

    public Double getOrders() {
        return orders;
    }

    public void setOrders(Double orders) {
        this.orders = orders;
    }

    public String getShaftLabel() {
        return shaftLabel;
    }

    public void setShaftLabel(String shaftLabel) {
        this.shaftLabel = shaftLabel;
    }

    public String getPositionName() {
        return positionName;
    }

    public void setPositionName(String positionName) {
        this.positionName = positionName;
    }

    public Integer getPositionNumber() {
        return positionNumber;
    }

    public void setPositionNumber(Integer positionNumber) {
        this.positionNumber = positionNumber;
    }

    public String getAxis() {
        return axis;
    }

    public void setAxis(String axis) {
        this.axis = axis;
    }

    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }
}
