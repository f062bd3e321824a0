/*
 * A plain holder with no logic: each getter returns what its setter last stored, and nothing
 * checks or converts the values.
 */
package com.melvenia.charilaolaliotis.iAlert.charparser;

import com.melvenia.charilaolaliotis.iAlert.models.ITTPressureSensor;

/**
 * Dashboard values for one pressure sensor. Pressure and temperature default to 0, thresholds and
 * type to null until set.
 */
public class DashboardPressureRecord {

    /**
     * Stores the reference it is given, so later changes to that object show through here.
     */
    private PressureSensorThresholds thresholds;
    private ITTPressureSensor.ITTPressureSensorType type;
    /**
     * Boxed Doubles, so a caller may store null and readers must allow for it.
     */
    private Double pressure = 0.0;
    private Double temperature = 0.0;

    public PressureSensorThresholds getThresholds() {
        return thresholds;
    }

    public void setThresholds(PressureSensorThresholds thresholds) {
        this.thresholds = thresholds;
    }

    public ITTPressureSensor.ITTPressureSensorType getType() {
        return type;
    }

    public void setType(ITTPressureSensor.ITTPressureSensorType type) {
        this.type = type;
    }

    public Double getPressure() {
        return pressure;
    }

    public void setPressure(Double pressure) {
        this.pressure = pressure;
    }

    public Double getTemperature() {
        return temperature;
    }

    public void setTemperature(Double temperature) {
        this.temperature = temperature;
    }
}
