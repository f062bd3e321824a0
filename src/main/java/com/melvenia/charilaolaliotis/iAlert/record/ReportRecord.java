/*
 * Holds one statistics report: min, max and median values per axis for VRMS and kurtosis, plus
 * temperature, each kept as a Quantile. A record is built either from a key/value row or from a
 * fixed 46-byte binary frame. For a row, createQuantile reads KEY_MAX, KEY_MIN and KEY_MEDIAN for
 * each quantity prefix. toJSON writes the values back out under the same key pattern.
 * getTimestampDate turns the timestamp/runtime counter pair into a wall-clock date relative to the
 * current date, and caches the result.
 */
package com.melvenia.charilaolaliotis.iAlert.record;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Defines a record of type report (per-axis statistics and temperature)
 */
public class ReportRecord extends Record {
    /**
     * Row keys for the counter values and the epoch-millisecond date; the HashMap constructor
     * requires all three to be present as Double.
     */
    static String TIMESTAMP_KEY = "RECORD_TS";
    static String RUNTIME_KEY = "RECORD_RUNTIME";
    static String CURRENT_DATE_KEY = "TIMESTAMP";

    static String TEMPERATURE_KEY = "TEMPERATURE";

    /**
     * Quantity prefixes; createQuantile appends _MAX, _MIN or _MEDIAN to these.
     */
    static String VRMS_Z_KEY = "Z_VRMS";
    static String VRMS_X_KEY = "X_VRMS";
    static String VRMS_Y_KEY = "Y_VRMS";

    static String GRMS_Z_KEY = "Z_GRMS";
    static String GRMS_X_KEY = "X_GRMS";
    static String GRMS_Y_KEY = "Y_GRMS";

    static String KURTOSIS_Z_KEY = "Z_KURTOSIS";
    static String KURTOSIS_X_KEY = "X_KURTOSIS";
    static String KURTOSIS_Y_KEY = "Y_KURTOSIS";

    /**
     * Starts every quantity at all-zero values, so toJSON can read avg, max and min without null
     * checks.
     */
    public ReportRecord() {
        super();
        this.vrmsX = new Quantile();
        this.vrmsY = new Quantile();
        this.vrmsZ = new Quantile();
        this.kurtosisX = new Quantile();
        this.kurtosisY = new Quantile();
        this.kurtosisZ = new Quantile();
        this.temperature = new Quantile();
    }

    Quantile vrmsX;
    Quantile vrmsY;
    Quantile vrmsZ;
    Quantile kurtosisX;
    Quantile kurtosisY;
    Quantile kurtosisZ;
    Quantile temperature;

    /**
     * Cached result of getTimestampDate; stays null until it is first computed.
     */
    Date timestampDate;

    /**
     * Serialises the records in list order; a null list throws NullPointerException when iterated.
     */
    public static JSONArray toJSONArray(ArrayList<ReportRecord> records) {
        JSONArray json = new JSONArray();
        for (ReportRecord record : records) {
            json.put(record.toJSON());
        }
        return json;
    }

    /**
     * Null or empty input yields an empty list, and null or empty rows are skipped, so the result
     * can be shorter than data.
     */
    public static ArrayList<ReportRecord> createReportRecords(ArrayList<HashMap> data) {
        ArrayList<ReportRecord> records = new ArrayList<>();
        if (data != null && !data.isEmpty()) {
            for (HashMap rowData : data) {
                if (rowData != null && !rowData.isEmpty()) {
                    records.add(new ReportRecord(rowData));
                }
            }
        }
        return records;
    }

    public ReportRecord(HashMap data) {
        setVrmsX(createQuantile(VRMS_X_KEY, data));
        setVrmsY(createQuantile(VRMS_Y_KEY, data));
        setVrmsZ(createQuantile(VRMS_Z_KEY, data));

        setKurtosisX(createQuantile(KURTOSIS_X_KEY, data));
        setKurtosisY(createQuantile(KURTOSIS_Y_KEY, data));
        setKurtosisZ(createQuantile(KURTOSIS_Z_KEY, data));

        setTemperature(createQuantile(TEMPERATURE_KEY, data));

        // Numeric values arrive as Double and intValue truncates them toward zero, so 12.9 becomes
        // 12. A missing key gives NullPointerException, and a non-Double value gives
        // ClassCastException.
        Integer timestamp = ((Double) data.get(TIMESTAMP_KEY)).intValue();
        setTimestamp(timestamp);

        Integer runtime = ((Double) data.get(RUNTIME_KEY)).intValue();
        setRuntime(runtime);

        // The value becomes epoch milliseconds through new Date(long), so it is read with
        // longValue; an int could not hold it.
        Date currentDate = new Date(((Double) data.get(CURRENT_DATE_KEY)).longValue());
        setCurrentDate(currentDate);
    }

    /**
     * Keys absent from the row leave the matching field at 0 from the Quantile constructor. The
     * _MEDIAN value is stored as avg, so for prefix X_VRMS the keys X_VRMS_MAX, X_VRMS_MIN and
     * X_VRMS_MEDIAN are read.
     */
    public Quantile createQuantile(String keyPrefix, HashMap data) {
        Quantile quantile = new Quantile();
        if (data.containsKey(keyPrefix + "_MAX")) {
            quantile.setMax(((Double) data.get(keyPrefix + "_MAX")).intValue());
        }
        if (data.containsKey(keyPrefix + "_MIN")) {
            quantile.setMin(((Double) data.get(keyPrefix + "_MIN")).intValue());
        }
        if (data.containsKey(keyPrefix + "_MEDIAN")) {
            quantile.setAvg(((Double) data.get(keyPrefix + "_MEDIAN")).intValue());
        }
        return quantile;
    }

    /**
     * Layout: a 4-byte big-endian int timestamp at offset 0, then seven 6-byte Quantile blocks
     * ending at offset 46. The blocks run X, Y, Z VRMS, then X, Y, Z kurtosis, then temperature.
     * The features argument is stored as the runtime, and timestamp is stored as the current date.
     */
    public ReportRecord(byte[] bytes, int features, Date timestamp) {
        //STATISTICS
        ByteBuffer wrapped = ByteBuffer.wrap(bytes);
        Integer timestampSeconds = wrapped.getInt();
        setTimestamp(timestampSeconds);
        setCurrentDate(timestamp);
        setRuntime(features);

        // copyOfRange pads with zeros when the frame is shorter than the end index, so a short
        // frame gives zero-valued trailing quantities; it throws if the start index is past the
        // end of the array.
        byte[] temp = Arrays.copyOfRange(bytes, 4, 10);
        this.vrmsX = new Quantile(temp);

        temp = Arrays.copyOfRange(bytes, 10, 16);
        this.vrmsY = new Quantile(temp);

        temp = Arrays.copyOfRange(bytes, 16, 22);
        this.vrmsZ = new Quantile(temp);

        temp = Arrays.copyOfRange(bytes, 22, 28);
        this.kurtosisX = new Quantile(temp);

        temp = Arrays.copyOfRange(bytes, 28, 34);
        this.kurtosisY = new Quantile(temp);

        temp = Arrays.copyOfRange(bytes, 34, 40);
        this.kurtosisZ = new Quantile(temp);

        temp = Arrays.copyOfRange(bytes, 40, 46);
        this.temperature = new Quantile(temp);
    }

    public Quantile getVrmsX() {
        return vrmsX;
    }

    public void setVrmsX(Quantile vrmsX) {
        this.vrmsX = vrmsX;
    }

    public Quantile getVrmsY() {
        return vrmsY;
    }

    public void setVrmsY(Quantile vrmsY) {
        this.vrmsY = vrmsY;
    }

    public Quantile getVrmsZ() {
        return vrmsZ;
    }

    public void setVrmsZ(Quantile vrmsZ) {
        this.vrmsZ = vrmsZ;
    }

    public Quantile getKurtosisX() {
        return kurtosisX;
    }

    public void setKurtosisX(Quantile kurtosisX) {
        this.kurtosisX = kurtosisX;
    }

    public Quantile getKurtosisY() {
        return kurtosisY;
    }

    public void setKurtosisY(Quantile kurtosisY) {
        this.kurtosisY = kurtosisY;
    }

    public Quantile getKurtosisZ() {
        return kurtosisZ;
    }

    public void setKurtosisZ(Quantile kurtosisZ) {
        this.kurtosisZ = kurtosisZ;
    }

    public Quantile getTemperature() {
        return temperature;
    }

    public void setTemperature(Quantile temperature) {
        this.temperature = temperature;
    }

    /**
     * Treats each unit of difference between runtime and timestamp as 300 seconds: with runtime 10
     * and timestamp 4, the result is currentDate minus 1800 seconds. The value is computed once
     * and cached, so later changes to runtime, timestamp or current date are not reflected.
     */
    @Override
    public Date getTimestampDate() {
        if (this.timestampDate == null) {

            Date currentDate = this.getCurrentDate();
            Integer runtime = this.getRuntime();

            Integer timestamp = this.getTimestamp().intValue();

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(currentDate);
            // Uses int arithmetic; the product is negative when timestamp exceeds runtime, which
            // moves the date forward.
            int secondsAgo = (runtime - timestamp) * 300;
            calendar.add(Calendar.SECOND, -secondsAgo);
            this.timestampDate = calendar.getTime();
        }
        return this.timestampDate;
    }

    /**
     * Builds a map with median, max and min per quantity from the Quantile fields; the TOP_Q and
     * BOTTOM_Q entries and every GRMS entry are constant zeros. The current date is not written,
     * only runtime and timestamp.
     */
    public JSONObject toJSON() {
        HashMap myHashMap = new HashMap();

        myHashMap.put("Z_KURTOSIS_TOP_Q", 0);
        myHashMap.put("Z_KURTOSIS_BOTTOM_Q", 0);
        myHashMap.put("Z_KURTOSIS_MEDIAN", kurtosisZ.avg);
        myHashMap.put("Z_KURTOSIS_MAX", kurtosisZ.max);
        myHashMap.put("Z_KURTOSIS_MIN", kurtosisZ.min);

        myHashMap.put("Y_KURTOSIS_TOP_Q", 0);
        myHashMap.put("Y_KURTOSIS_BOTTOM_Q", 0);
        myHashMap.put("Y_KURTOSIS_MEDIAN", kurtosisY.avg);
        myHashMap.put("Y_KURTOSIS_MAX", kurtosisY.max);
        myHashMap.put("Y_KURTOSIS_MIN", kurtosisY.min);

        myHashMap.put("X_KURTOSIS_TOP_Q", 0);
        myHashMap.put("X_KURTOSIS_BOTTOM_Q", 0);
        myHashMap.put("X_KURTOSIS_MEDIAN", kurtosisX.avg);
        myHashMap.put("X_KURTOSIS_MAX", kurtosisX.max);
        myHashMap.put("X_KURTOSIS_MIN", kurtosisX.min);

        myHashMap.put("Z_VRMS_TOP_Q", 0);
        myHashMap.put("Z_VRMS_BOTTOM_Q", 0);
        myHashMap.put("Z_VRMS_MEDIAN", vrmsZ.avg);
        myHashMap.put("Z_VRMS_MAX", vrmsZ.max);
        myHashMap.put("Z_VRMS_MIN", vrmsZ.min);

        myHashMap.put("Y_VRMS_TOP_Q", 0);
        myHashMap.put("Y_VRMS_BOTTOM_Q", 0);
        myHashMap.put("Y_VRMS_MEDIAN", vrmsY.avg);
        myHashMap.put("Y_VRMS_MAX", vrmsY.max);
        myHashMap.put("Y_VRMS_MIN", vrmsY.min);

        myHashMap.put("X_VRMS_TOP_Q", 0);
        myHashMap.put("X_VRMS_BOTTOM_Q", 0);
        myHashMap.put("X_VRMS_MEDIAN", vrmsX.avg);
        myHashMap.put("X_VRMS_MAX", vrmsX.max);
        myHashMap.put("X_VRMS_MIN", vrmsX.min);

        myHashMap.put("Z_GRMS_TOP_Q", 0);
        myHashMap.put("Z_GRMS_BOTTOM_Q", 0);
        myHashMap.put("Z_GRMS_MEDIAN", 0);
        myHashMap.put("Z_GRMS_MAX", 0);
        myHashMap.put("Z_GRMS_MIN", 0);

        myHashMap.put("Y_GRMS_TOP_Q", 0);
        myHashMap.put("Y_GRMS_BOTTOM_Q", 0);
        myHashMap.put("Y_GRMS_MEDIAN", 0);
        myHashMap.put("Y_GRMS_MAX", 0);
        myHashMap.put("Y_GRMS_MIN", 0);

        myHashMap.put("X_GRMS_TOP_Q", 0);
        myHashMap.put("X_GRMS_BOTTOM_Q", 0);
        myHashMap.put("X_GRMS_MEDIAN", 0);
        myHashMap.put("X_GRMS_MAX", 0);
        myHashMap.put("X_GRMS_MIN", 0);

        myHashMap.put("TEMPERATURE_TOP_Q", 0);
        myHashMap.put("TEMPERATURE_BOTTOM_Q", 0);
        myHashMap.put("TEMPERATURE_MEDIAN", temperature.avg);
        myHashMap.put("TEMPERATURE_MAX", temperature.max);
        myHashMap.put("TEMPERATURE_MIN", temperature.min);


        myHashMap.put(RUNTIME_KEY, this.getRuntime());
        myHashMap.put(TIMESTAMP_KEY, this.getTimestamp());


        JSONObject json = new JSONObject(myHashMap);
        return json;
    }


    /**
     * Three integer statistics for one quantity; avg is the value read from and written to the
     * MEDIAN key.
     */
    public static class Quantile {
        private Integer min;
        private Integer max;
        private Integer avg;

        public Quantile() {
            this.min = this.max = this.avg = 0;
        }

        public Quantile(Integer avg, Integer max, Integer min) {
            this.avg = avg;
            this.max = max;
            this.min = min;
        }

        /**
         * Reads three big-endian signed shorts in the order min, max, avg, so the array needs at
         * least 6 bytes. Values range from -32768 to 32767, and bytes FF FF read as -1.
         */
        public Quantile(byte[] details) {

            ByteBuffer wrapped = ByteBuffer.wrap(details); // big-endian by default

            this.min = Integer.valueOf(wrapped.getShort());
            this.max = Integer.valueOf(wrapped.getShort());
            this.avg = Integer.valueOf(wrapped.getShort());
        }

        public Integer getMin() {
            return min;
        }

        public void setMin(Integer min) {
            this.min = min;
        }

        public Integer getMax() {
            return max;
        }

        public void setMax(Integer max) {
            this.max = max;
        }

        public Integer getAvg() {
            return avg;
        }

        public void setAvg(Integer avg) {
            this.avg = avg;
        }
    }

}
