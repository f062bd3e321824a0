/*
 * Builds the request body for an impacting-score call from a list of trend records, with one entry
 * per record. The static factory first hands the packet to a UnitsManager. For each record it then
 * either scales the raw readings through that manager or takes the record's stored IPS values. It
 * turns the six numbers into strings and stamps every entry with the same date. The nested record
 * class only holds those strings.
 */
package com.melvenia.charilaolaliotis.iAlert.gauge.models;

import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;
import com.melvenia.charilaolaliotis.iAlert.record.TrendRecord;

import java.util.ArrayList;
import java.util.List;

public class ImpactingScoreRequestBody {

    /**
     * One entry per input trend record, in the same order as the list passed to the factory; empty
     * when that list is empty.
     */
    public List<ImpactingScoreRequestBodyRecord> historicalScoreCardsInput;

    /**
     * Private, so instances come only from the factory below.
     */
    private ImpactingScoreRequestBody(List<ImpactingScoreRequestBodyRecord> historicalScoreCardsInput) {
        this.historicalScoreCardsInput = historicalScoreCardsInput;
    }

    /**
     * Package-private; trendRecords must not be null, since the for-each loop dereferences it.
     */
    static ImpactingScoreRequestBody generateRequestBodyFromTrendRecords(LEPacket packet, List<TrendRecord> trendRecords, String date) {
        UnitsManager manager = new UnitsManager();
        // The packet is set before any scale call, and the same manager serves every record of the
        // list.
        manager.setPacket(packet);

        List<ImpactingScoreRequestBodyRecord> historicalScoreCardsInput = new ArrayList<>();

        for (TrendRecord record : trendRecords) {
            ImpactingScoreRequestBodyRecord entry;
            // Only the X velocity decides the branch: a null there means the record still carries
            // raw readings, which are converted; otherwise all six stored IPS values are used as
            // they are.
            if (record.getVrmsXInIPS() == null) {
                // intValue() makes each raw reading whole before it is widened to double for
                // scaling; X and Y share the XY scalers while Z has its own, for both velocity and
                // kurtosis.
                double vrmsX = manager.scaleVRMS_XYToIPS((double) record.getVrmsX().intValue());
                double vrmsY = manager.scaleVRMS_XYToIPS((double) record.getVrmsY().intValue());
                double vrmsZ = manager.scaleVRMS_ZToIPS((double) record.getVrmsZ().intValue());
                double kurtosisX = manager.scaleKurtosisXY((double) record.getKurtosisX().intValue());
                double kurtosisY = manager.scaleKurtosisXY((double) record.getKurtosisY().intValue());
                double kurtosisZ = manager.scaleKurtosisZ((double) record.getKurtosisZ().intValue());
                // String.valueOf on a double gives its shortest decimal form, so a scaled 0.5 is
                // sent as "0.5" and 2.0 as "2.0".
                entry = new ImpactingScoreRequestBodyRecord(String.valueOf(vrmsX), String.valueOf(vrmsY), String.valueOf(vrmsZ), String.valueOf(kurtosisX), String.valueOf(kurtosisY), String.valueOf(kurtosisZ), date);
            } else {
                // Auto-unboxing of the stored values; these are copied without any scaling.
                double vrmsX = record.getVrmsXInIPS();
                double vrmsY = record.getVrmsYInIPS();
                double vrmsZ = record.getVrmsZInIPS();
                double kurtosisX = record.getKurtosisXInIPS();
                double kurtosisY = record.getKurtosisYInIPS();
                double kurtosisZ = record.getKurtosisZInIPS();
                entry = new ImpactingScoreRequestBodyRecord(String.valueOf(vrmsX), String.valueOf(vrmsY), String.valueOf(vrmsZ), String.valueOf(kurtosisX), String.valueOf(kurtosisY), String.valueOf(kurtosisZ), date);
            }
            historicalScoreCardsInput.add(entry);
        }
        return new ImpactingScoreRequestBody(historicalScoreCardsInput);
    }


    /**
     * Plain holder of one entry; every value, the date included, is kept as text.
     */
    public static class ImpactingScoreRequestBodyRecord {
        public String vrmsX, vrmsY, vrmsZ, kurtosisX, kurtosisY, kurtosisZ, date;

        public ImpactingScoreRequestBodyRecord(String vrmsX, String vrmsY, String vrmsZ, String kurtosisX, String kurtosisY, String kurtosisZ, String date) {
            this.vrmsX = vrmsX;
            this.vrmsY = vrmsY;
            this.vrmsZ = vrmsZ;
            this.kurtosisX = kurtosisX;
            this.kurtosisY = kurtosisY;
            this.kurtosisZ = kurtosisZ;
            this.date = date;
        }

        public String getVrmsX() {
            return vrmsX;
        }

        public void setVrmsX(String vrmsX) {
            this.vrmsX = vrmsX;
        }

        public String getVrmsY() {
            return vrmsY;
        }

        public void setVrmsY(String vRmsY) {
            this.vrmsY = vRmsY;
        }

        public String getVrmsZ() {
            return vrmsZ;
        }

        public void setVrmsZ(String vRmsZ) {
            this.vrmsZ = vRmsZ;
        }

        public String getKurtosisX() {
            return kurtosisX;
        }

        public void setKurtosisX(String kurtosisX) {
            this.kurtosisX = kurtosisX;
        }

        public String getKurtosisY() {
            return kurtosisY;
        }

        public void setKurtosisY(String kurtosisY) {
            this.kurtosisY = kurtosisY;
        }

        public String getKurtosisZ() {
            return kurtosisZ;
        }

        public void setKurtosisZ(String kurtosisZ) {
            this.kurtosisZ = kurtosisZ;
        }

        public String getDate() {
            return date;
        }

        public void setDate(String date) {
            this.date = date;
        }
    }


}
