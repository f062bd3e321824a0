/*
 * Adds the four oil-health readings to a trend record that wraps an ITTiAlert3OHSTrendRecord, held
 * in the inherited ittiAlert3TrendRecord field. Each getter reads its value from the wrapped
 * record on first use and then keeps it, while a setter overrides the stored value. Equality is
 * decided by the wrapped records alone.
 */
package com.melvenia.charilaolaliotis.iAlert.iAlert3.data;

import com.melvenia.ialert.sensor.model.ITTiAlert3OHSTrendRecord;

public class iAlert3OHSTrendRecord extends iAlert3TrendRecord {

    protected Double oilLevel;
    protected Double oilWaterContent;
    protected Double oilTemperature;
    protected Double oilDielectric;

    // Constructors

    public iAlert3OHSTrendRecord() {}

    public iAlert3OHSTrendRecord(ITTiAlert3OHSTrendRecord ittRecord) { super(ittRecord); }

    // Getters & Setters

    public Double getOilLevel() {

        // A null field triggers a read from the wrapped record. So after setOilLevel(null) the
        // next call fetches the wrapped value again, and a null there is re-read on every call.
        // The other three getters follow the same pattern.
        if (oilLevel == null) {
            oilLevel = ((ITTiAlert3OHSTrendRecord) ittiAlert3TrendRecord).getOilLevel();
        }

        return oilLevel;
    }

    public void setOilLevel(Double oilLevelValue) {
        oilLevel = oilLevelValue;
    }

    public Double getOilWaterContent() {

        if (oilWaterContent == null) {
            oilWaterContent = ((ITTiAlert3OHSTrendRecord) ittiAlert3TrendRecord).getOilWaterContent();
        }

        return oilWaterContent;
    }

    public void setOilWaterContent(Double oilWaterContent) {
        this.oilWaterContent = oilWaterContent;
    }

    public Double getOilTemperature() {

        if (oilTemperature == null) {
            oilTemperature = ((ITTiAlert3OHSTrendRecord) ittiAlert3TrendRecord).getOilTemperature();
        }

        return oilTemperature;
    }

    public void setOilTemperature(Double oilTemperatureValue) {
        oilTemperature = oilTemperatureValue;
    }

    public Double getOilDielectric() {

        if (oilDielectric == null) {
            oilDielectric = ((ITTiAlert3OHSTrendRecord) ittiAlert3TrendRecord).getOilDielectric();
        }

        return oilDielectric;
    }

    public void setOilDielectric(Double oilDielectricValue) {
        oilDielectric = oilDielectricValue;
    }

    // Overriding methods

    @Override
    public boolean equals(Object o) {

        if (this == o) return true;
        if (!(o instanceof iAlert3OHSTrendRecord)) return false;

        // Locally set values take no part in equality: two records wrapping equal ITT records
        // compare equal even if their setters stored different readings.
        return ((ITTiAlert3OHSTrendRecord) this.ittiAlert3TrendRecord).
            equals(((ITTiAlert3OHSTrendRecord) ((iAlert3OHSTrendRecord) o).ittiAlert3TrendRecord));
    }
}
