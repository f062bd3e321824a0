/*
 * Turns one raw trend sample into per-axis VRMS and kurtosis readings plus a temperature, keeping
 * the runtime and current date passed in alongside the timestamp read from the bytes; those three
 * go through Record's setters. getTimestampDate later combines them to place the sample in real
 * time, counting back from the current date in 5-minute steps, and caches the answer. getMap
 * flattens the readings into a map keyed by the public static names. equals and hashCode work on
 * the same six values, so records that match in them compare equal and hash alike.
 */
package com.melvenia.charilaolaliotis.iAlert.record;

import j$.util.Objects;

import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class TrendRecord extends Record implements iAlertTrendRecord {

    public static String currentDate = "currentDate";


    /**
     * Keys that getMap writes under; they are not final, so reassigning one changes the key used
     * by every later getMap call.
     */
    public static String stRuntime = "RECORD_RUNTIME";
    public static String sttimestamp = "RECORD_TS";
    public static String stvrmsX = "X_VRMS";
    public static String stvrmsY = "Y_VRMS";
    public static String stvrmsZ = "Z_VRMS";
    public static String stkurtosisX = "X_KURTOSIS";
    public static String stkurtosisY = "Y_KURTOSIS";
    public static String stkurtosisZ = "Z_KURTOSIS";
    public static String sttemperature = "TEMPERATURE";
    public static String stgrmsX = "X_GRMS";
    public static String stgrmsY = "Y_GRMS";
    public static String stgrmsZ = "Z_GRMS";

    /**
     * Raw decoded readings, filled by the byte constructor; the InIPS doubles below stay null
     * there and only their setters fill them.
     */
    Integer vrmsX;
    Integer vrmsY;
    Double vrmsXInIPS;
    Double vrmsYInIPS;
    Double vrmsZInIPS;
    Double kurtosisXInIPS;
    Double kurtosisYInIPS;
    Double kurtosisZInIPS;
    Integer vrmsZ;
    Integer kurtosisX;
    Integer kurtosisY;
    Integer kurtosisZ;
    Integer temperature;

    /**
     * The constructor never fills this; only setTrendBytes stores it, keeping the caller's array
     * itself rather than a copy.
     */
    byte[] trendBytes;

    /**
     * Cache for getTimestampDate; null means the date has not been derived yet.
     */
    Date timestampDate;

    /**
     * Leaves every field null, so timestamp, runtime and current date must be set before
     * getTimestampDate, and timestamp before getMap.
     */
    public TrendRecord() {

    }

    /**
     * Reads the listed layout in order from the start of the array in ByteBuffer's default
     * big-endian order, 18 bytes in all; a shorter array throws BufferUnderflowException and any
     * bytes past the 18th are ignored.
     */
    public TrendRecord(byte[] bytes, int runtime, Date currentDate) {
        ByteBuffer bb = ByteBuffer.wrap(bytes);

        // Trend Bytes Format
        // timeStamp : int; 4 bytes
        // temperature : short; 2 bytes
        // vRMSX : short; 2 bytes
        // vRMSY : short; 2 bytes
        // vRMSZ : short; 2 bytes
        // kurtosisX : short; 2 bytes
        // kurtosisY : short; 2 bytes
        // kurtosisZ : short; 2 bytes

        int timeStamp = bb.getInt();
        short crestFactorTemperature = bb.getShort();
        short vrmsx = bb.getShort();
        short vrmsy = bb.getShort();
        short vrmsz = bb.getShort();
        short kurtosisx = bb.getShort();
        short kurtosisy = bb.getShort();
        short kurtosisz = bb.getShort();

        // These Record setters must run before getTimestampDate, which reads all three values
        // back.
        setTimestamp(timeStamp);
        setRuntime(runtime);
        setCurrentDate(currentDate);
        // Widening a short to int keeps its sign, so a stored -2 becomes Integer -2, not 65534.
        setVrmsX((int)vrmsx);
        setVrmsY((int)vrmsy);
        setVrmsZ((int)vrmsz);
        setKurtosisX((int)kurtosisx);
        setKurtosisY((int)kurtosisy);
        setKurtosisZ((int)kurtosisz);
        setTemperature((int) crestFactorTemperature);


    }


    public Integer getVrmsX() {
        return vrmsX;
    }

    public void setVrmsX(Integer vrmsX) {
        this.vrmsX = vrmsX;
    }

    public Integer getVrmsY() {
        return vrmsY;
    }

    public void setVrmsY(Integer vrmsY) {
        this.vrmsY = vrmsY;
    }

    public Integer getVrmsZ() {
        return vrmsZ;
    }

    public void setVrmsZ(Integer vrmsZ) {
        this.vrmsZ = vrmsZ;
    }

    public Integer getKurtosisX() {
        return kurtosisX;
    }

    public void setKurtosisX(Integer kurtosisX) {
        this.kurtosisX = kurtosisX;
    }

    public Integer getKurtosisY() {
        return kurtosisY;
    }

    public void setKurtosisY(Integer kurtosisY) {
        this.kurtosisY = kurtosisY;
    }

    public Integer getKurtosisZ() {
        return kurtosisZ;
    }

    public void setKurtosisZ(Integer kurtosisZ) {
        this.kurtosisZ = kurtosisZ;
    }

    public Integer getTemperature() {
        return temperature;
    }

    public void setTemperature(Integer temperature) {
        this.temperature = temperature;
    }

    public void setTrendBytes(byte[] bytes) {
        trendBytes = bytes;
    }

    public byte[] getTrendBytes() {
        return trendBytes;
    }

    public Double getVrmsXInIPS() {
        return vrmsXInIPS;
    }

    public void setVrmsXInIPS(Double vrmsXInIPS) {
        this.vrmsXInIPS = vrmsXInIPS;
    }

    public Double getVrmsYInIPS() {
        return vrmsYInIPS;
    }

    public void setVrmsYInIPS(Double vrmsYInIPS) {
        this.vrmsYInIPS = vrmsYInIPS;
    }

    public Double getVrmsZInIPS() {
        return vrmsZInIPS;
    }

    public void setVrmsZInIPS(Double vrmsZInIPS) {
        this.vrmsZInIPS = vrmsZInIPS;
    }

    public Double getKurtosisXInIPS() {
        return kurtosisXInIPS;
    }

    public void setKurtosisXInIPS(Double kurtosisXInIPS) {
        this.kurtosisXInIPS = kurtosisXInIPS;
    }

    public Double getKurtosisYInIPS() {
        return kurtosisYInIPS;
    }

    public void setKurtosisYInIPS(Double kurtosisYInIPS) {
        this.kurtosisYInIPS = kurtosisYInIPS;
    }

    public Double getKurtosisZInIPS() {
        return kurtosisZInIPS;
    }

    public void setKurtosisZInIPS(Double kurtosisZInIPS) {
        this.kurtosisZInIPS = kurtosisZInIPS;
    }

    /**
     * Moves the current date back by (runtime - timestamp) steps of 5 minutes: runtime 10 and
     * timestamp 7 give -(3) * 5 * 60 = -900 seconds, so 15 minutes before currentDate; a timestamp
     * above runtime moves the date forward instead.
     */
    public Date getTimestampDate() {
        // Computed once; later changes to runtime, timestamp or current date leave the cached date
        // as it is unless setTimestampDate overwrites it.
        if (timestampDate == null) {
            Date currentDate = getCurrentDate();
            Integer runtime = getRuntime();
            Integer timestamp = getTimestamp().intValue();
            Calendar cal = Calendar.getInstance(); // creates calendar
            cal.setTime(currentDate);
            cal.add(Calendar.SECOND, -(runtime - timestamp) * 5 * 60);
            timestampDate = cal.getTime();
        }

        return timestampDate;
    }

    /**
     * Replaces the derived value with a time in milliseconds since the epoch, which
     * getTimestampDate then returns unchanged.
     */
    public void setTimestampDate(long time) {
        timestampDate = new Date(time);
    }

    /**
     * Returns 129600 (43200 * 3) for this class; TrendRecordV3 returns 43200.
     */
    public int discontinuousLimit(){
        return discontinuousLimit;
    }

    private static final int discontinuousLimit = 43200 * 3;

    /**
     * Two TrendRecords are equal whenever the fields listed in hashCode match. Only the fields
     * listed in hashCode take part.
     */
    @Override
    public boolean equals(Object other) {
        // Anything Record's equals accepts counts as equal before any field is checked.
        if (super.equals(other)) {
            return true;
        }
        // A null argument fails this test, while a TrendRecordV3 passes because it extends this
        // class.
        if (!(other instanceof TrendRecord)) {
            return false;
        }
        TrendRecord o = (TrendRecord) other;
        if (Objects.equals(getTimestamp(), o.getTimestamp()) && Objects.equals(vrmsX, o.vrmsX)
                && Objects.equals(vrmsY, o.vrmsY) && Objects.equals(vrmsZ, o.vrmsZ)
                && Objects.equals(temperature, o.temperature) && Objects.equals(kurtosisX, o.kurtosisX)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(getTimestamp(), vrmsX, vrmsY, vrmsZ, temperature, kurtosisX);
    }

    /**
     * Holds whichever map was produced by the last getMap call or given to setMydictionary.
     */
    private HashMap<String ,Integer> mydictionary;
    public HashMap<String, Integer> getMap(){
         // A new map replaces the field on every call, discarding any map passed to
         // setMydictionary.
         mydictionary = new HashMap<String, Integer>();

        this.mydictionary.put(TrendRecord.stvrmsX, this.getVrmsX());
        this.mydictionary.put(TrendRecord.stvrmsY, this.getVrmsY());
        this.mydictionary.put(TrendRecord.stvrmsZ, this.getVrmsZ());
        // The three GRMS keys are always written as 0, and readings that were never set go in as
        // null values.
        this.mydictionary.put(TrendRecord.stgrmsX, 0);
        this.mydictionary.put(TrendRecord.stgrmsY, 0);
        this.mydictionary.put(TrendRecord.stgrmsZ, 0);
        this.mydictionary.put(TrendRecord.stkurtosisX, this.getKurtosisX());
        this.mydictionary.put(TrendRecord.stkurtosisY, this.getKurtosisY());
        this.mydictionary.put(TrendRecord.stkurtosisZ, this.getKurtosisZ());
        this.mydictionary.put(TrendRecord.stRuntime,this.getRuntime());
        // getTimestamp() must be non-null here, or intValue throws NullPointerException.
        this.mydictionary.put(TrendRecord.sttimestamp, this.getTimestamp().intValue());
        this.mydictionary.put(TrendRecord.sttemperature, this.getTemperature());

        return  this.mydictionary;
    }

     public void setMydictionary(HashMap<String, Integer> mydictionary) {
        this.mydictionary = mydictionary;
    }



}
