package com.melvenia.charilaolaliotis.iAlert.record;

import android.util.Log;

import com.melvenia.App;
import com.melvenia.android.myapplication.shichartfragment.MyFragment;
import com.melvenia.charilaolaliotis.iAlert.dummy.CalendarUtils;
import com.melvenia.charilaolaliotis.iAlert.dummy.ExampleListItem;
import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;

import j$.util.DesugarTimeZone;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One FFT capture with X, Y and Z axes. It is either parsed from BLE bytes into float lists or
 * loaded from AWS into double lists. Whether the AWS X list is set decides isRecordFromBLE.
 */
public class FFTRecord extends Record implements iAlertFFTRecord {
    // The raw data starts with a 4 byte timestamp followed by 3 rows of floats.
    // The 3 rows are added in a row, so
    // first 2048 Floats(8192 Bytes) are data for X axis,
    // 2nd 2048 Floats(8192 Bytes) are data for Y axis,
    // 3rd 2048 Floats(8192 Bytes) are data for Z axis
    ArrayList<Float> datatY;
    ArrayList<Float> datatZ;
    ArrayList<Float> datatX;
    byte[] fftBytes;
    boolean alarm; //marks this FFT as an alarm graph
    String baselineId;
    private String assetId;

    /**
     * In case of parsing FFTs from AWS
     */
    ArrayList<Double> datatXFromAWS;
    ArrayList<Double> datatYFromAWS;
    ArrayList<Double> datatZFromAWS;
    Date timestampDate;

    public FFTRecord(ArrayList<Float> datatX, ArrayList<Float> datatY, ArrayList<Float> datatZ, int timestamp, int runtime, Date currentDate) {
        setTimestamp(timestamp);
        setDatatX(datatX);
        setDatatY(datatY);
        setDatatZ(datatZ);
        setRuntime(runtime);
        setCurrentDate(currentDate);
    }

    /**
     * Expects 24580 bytes: a 4-byte timestamp, then three 8192-byte axes of 2048 floats each.
     * Fewer than 16388 bytes throws, as copyOfRange rejects a start past the end. Between 16388
     * and 24580 bytes, the missing Z bytes are zero-filled and read as 0.0.
     */
    public FFTRecord(byte[] data, int aRuntime, Date aCurrentDate) {
        byte[] xArray = Arrays.copyOfRange(data, 4, 8196);
        byte[] yArray = Arrays.copyOfRange(data, 8196, 16388);
        byte[] zArray= Arrays.copyOfRange(data, 16388, 24580);
        int recordTimestamp = parseTimestamp(data);
        setTimestamp(recordTimestamp);
        setDatatX(parseFFTRow(xArray));
        setDatatY(parseFFTRow(yArray));
        setDatatZ(parseFFTRow(zArray));
        setRuntime(aRuntime);
        setCurrentDate(aCurrentDate);
        setFftBytes(data);
    }

    /**
     * Big-endian signed int from the first 4 bytes.
     */
    private static int parseTimestamp(byte[] data){
        byte[] timestampBytes = Arrays.copyOfRange(data, 0, 4);
        ByteBuffer buf = ByteBuffer.wrap(timestampBytes);
        return buf.getInt();
    }

    /**
     * Decodes consecutive 4-byte big-endian floats. Trailing bytes that do not fill a float are
     * skipped, so 8192 bytes give 2048 points.
     */
    private static ArrayList<Float> parseFFTRow(byte[] data){
        ArrayList<Float> dataList = new ArrayList<>();
        try{
            int pointSizeInBytes = 4;
            int counter = 0;

            while(counter < data.length - pointSizeInBytes + 1){
                byte[] floatValue = Arrays.copyOfRange(data,counter,counter + pointSizeInBytes); // Copy 4 bytes to a float
                ByteBuffer buf1 = ByteBuffer.wrap(floatValue);
                buf1.order(ByteOrder.BIG_ENDIAN);
                float curFloat = buf1.getFloat();
                counter += pointSizeInBytes; //next float position

                // NaN points are stored as 0; infinities are kept.
                if(Float.isNaN(curFloat)){
                    curFloat = 0;
                }

                dataList.add(curFloat);
            }
        }catch(Exception e){
            // On any exception the points decoded so far are returned, not an empty list.
            Log.w(e.toString(), "FFT parse error");
        }

        return dataList; //this dataList holds the points of a single axis
    }

    /**
     * The runtime argument becomes the record timestamp, and the long timestamp is taken as epoch
     * milliseconds for timestampDate. The Record runtime stays null. Because timestampDate is set
     * here, getTimestampDate never derives it from runtime.
     */
    public FFTRecord(ArrayList<Double> datatX, ArrayList<Double> datatY, ArrayList<Double> datatZ,
                     int runtime, long timestamp, Date aCurrentDate){
        setTimestamp(runtime);
        // A null datatX here makes isRecordFromBLE return true for this record.
        setDatatXFromAWS(datatX);
        setDatatYFromAWS(datatY);
        setDatatZFromAWS(datatZ);
        setTimestampDate(timestamp);
        setCurrentDate(aCurrentDate);
    }

    /**
     * Removes all FFTS which have no valid TWFRecord with the same timestamp, and then all
     * TWFRecords which have no remaining FFT with the same timestamp
     * @param ffts the raw loaded FFTS
     * @param validTWFRecords the valid TWFRecords to be compared the ffts
     */
    public static void getAllValidAlarmFFTs(ArrayList<FFTRecord> ffts, ArrayList<TWFRecord> validTWFRecords) {

        // Both lists are changed in place. Afterwards every remaining FFT has a TWF with the same
        // timestamp, and vice versa. If either list starts empty, both end empty.
        int fftSize = ffts.size();
        int twfSize = validTWFRecords.size();

        if(fftSize != 0) {
            if(twfSize != 0) {

                List<Long> twfTimestamps = new ArrayList<>();
                ArrayList<FFTRecord> ffts2Remove = new ArrayList<>();

                for(int i = 0; i < twfSize; i++){
                    twfTimestamps.add(validTWFRecords.get(i).getTimestamp());
                }

                for (FFTRecord ffts2Remove1 : ffts) {
                    Long ttfTimestamp = ffts2Remove1.getTimestamp();
                    if (!twfTimestamps.contains(ttfTimestamp)) {
                        ffts2Remove.add(ffts2Remove1);
                    }
                }

                // Removal happens in a separate loop because removing inside the for-each above
                // would throw ConcurrentModificationException. remove matches by equals, which
                // neither FFTRecord nor Record overrides, so it matches by reference.
                if(!ffts2Remove.isEmpty()){
                    for (FFTRecord ffts2Remove1 : ffts2Remove) {
                        ffts.remove(ffts2Remove1);
                    }
                }

                // This second pass drops TWFs that had no FFT with their timestamp.
                if(!ffts.isEmpty()){
                    List<Long> fftTimestamps = new ArrayList<>();
                    ArrayList<TWFRecord> twfs2Remove = new ArrayList<>();

                    for(int i = 0; i < ffts.size(); i++){
                        fftTimestamps.add(ffts.get(i).getTimestamp());
                    }

                    for (TWFRecord twfRecord : validTWFRecords) {
                        Long twfTimestamp = twfRecord.getTimestamp();
                        if (!fftTimestamps.contains(twfTimestamp)) {
                            twfs2Remove.add(twfRecord);
                        }
                    }

                    if(!twfs2Remove.isEmpty()){
                        for (TWFRecord twfRecord : twfs2Remove) {
                            validTWFRecords.remove(twfRecord);
                        }
                    }
                }
                else{
                    validTWFRecords.clear();
                }
            }
            else{
                ffts.clear();
            }
        }
        else{
            if(twfSize != 0){
                validTWFRecords.clear();
            }
        }
    }

    /**
     * Retrieves the FFTRecord which has the specified timestamp
     * @param records the FFTRecords
     * @param timestamp the desired timestamp
     * @return the FFTRecord which has the specified timestamp
     */
    public static FFTRecord getFFTRecordByTimestamp(List<FFTRecord> records, long timestamp){
        // Returns the first match only, and null when none matches; the Long is unboxed for the
        // comparison.
        for(FFTRecord record: records){
            if(record.getTimestamp() == timestamp){
                return record;
            }
        }
        return null;
    }

    @Override
    public boolean isAlarm() {
        return alarm;
    }

    @Override
    public void setAlarm(boolean alarm) {
        this.alarm = alarm;
    }

    @Override
    public String getBaselineid() {
        return baselineId;
    }

    @Override
    public void setBaselineid(String baselineId) {
        this.baselineId=baselineId;
    }

    @Override
    public String getAssetID() {
        return assetId;
    }

    @Override
    public void setAssetID(String assetId) {
        // Blank or whitespace-only ids are stored as null, so getAssetID never returns a blank id.
        this.assetId=(assetId != null && assetId.trim().isEmpty())?null:assetId;
    }

    /**
     * Sets the Y axis data of the FFT
     * @param datatY The Y axis data of the FFT
     */
    public void setDatatY(ArrayList<Float> datatY) {
        this.datatY = datatY;
    }

    /**
     * Sets the Z axis data of the FFT
     * @param datatZ The Z axis data of the FFT
     */
    public void setDatatZ(ArrayList<Float> datatZ) {
        this.datatZ = datatZ;
    }

    /**
     * Sets the X axis data of the FFT
     * @param datatX The X axis data of the FFT
     */
    public void setDatatX(ArrayList<Float> datatX) {
        this.datatX = datatX;
    }


    /**
     * Sets the raw FFT data read from the iAlert
     * @param fftBytes the raw FFT data read from the iAlert
     */
    public void setFftBytes(byte[] fftBytes) {
        this.fftBytes = fftBytes;
    }

    /**
     * Returns the raw FFT data read from the iAlert
     * @return the raw FFT data read from the iAlert
     */
    public byte[] getFftBytes() {
        return fftBytes;
    }

    /**
     * Returns the Y axis data of the FFT
     * @return the Y axis data of the FFT
     */
    public ArrayList<Float> getDatatY() {
        return datatY;
    }

    /**
     * Returns the Z axis data of the FFT
     * @return the Z axis data of the FFT
     */
    public ArrayList<Float> getDatatZ() {
        return datatZ;
    }

    /**
     * Returns the X axis data of the FFT
     * @return the X axis data of the FFT
     */
    public ArrayList<Float> getDatatX() {
        return datatX;
    }

    /**
     * Returns `true` if this record was read over BLE or `false` if it was retrieved from AWS
     */
    @Override
    public boolean isRecordFromBLE(){
        // The BLE constructors never set the AWS lists.
        return getDatatXFromAWS() == null;
    }

    public ArrayList<Double> getDatatXFromAWS() {
        return datatXFromAWS;
    }

    public void setDatatXFromAWS(ArrayList<Double> datatXFromAWS) {
        this.datatXFromAWS = datatXFromAWS;
    }

    public ArrayList<Double> getDatatYFromAWS() {
        return datatYFromAWS;
    }

    public void setDatatYFromAWS(ArrayList<Double> datatYFromAWS) {
        this.datatYFromAWS = datatYFromAWS;
    }

    public ArrayList<Double> getDatatZFromAWS() {
        return datatZFromAWS;
    }

    public void setDatatZFromAWS(ArrayList<Double> datatZFromAWS) {
        this.datatZFromAWS = datatZFromAWS;
    }

    /**
     * Returns the corrected data for a specific serie
     * @param aSeriesType the specific series type
     * @return the corrected FFT data, or null if there is no data or the correction failed
     */
    @Override
    public ArrayList<Float> getData(MyFragment.SeriesType aSeriesType) {

        // Read the raw data
        ArrayList<Float> data;
        // An unknown series type gives null data, which is returned without correction.
        switch (aSeriesType){
            case FFT_TYPE_X :
                data = getDatatX();
                break;

            case FFT_TYPE_Y :
                data = getDatatY();
                break;

            case FFT_TYPE_Z :
                data = getDatatZ();
                break;
            default:
                data = null;
        }

        // Apply any corrections
        boolean isV3 = this instanceof FFTRecordV3;
        UnitsManager unitsManager = new UnitsManager(App.context);
        ArrayList<Float> correctedData;
        try {
            correctedData = data != null ? unitsManager.performFFTCorrection(data, aSeriesType, isV3) : data;
        } catch (IOException e) {
            correctedData = null;
        }

        return correctedData;
    }

    @Override
    public ArrayList<Double> getDataFromAWS(MyFragment.SeriesType aSeriesType) {
        ArrayList<Double> data;
        switch (aSeriesType){
            case FFT_TYPE_X :
                data = getDatatXFromAWS();
                break;

            case FFT_TYPE_Y :
                data = getDatatYFromAWS();
                break;

            case FFT_TYPE_Z :
                data = getDatatZFromAWS();
                break;
            default:
                data = null;
        }
        return data;
    }

    /**
     * Returns this record formatted as a JSON object
     *
     * @return this record formatted as a JSON object
     */
    public JSONObject toJSON() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("RECORD_TS", getTimestamp());
        result.put("FFTDataZ", new JSONArray(getDatatZ()));
        result.put("RECORD_RUNTIME", getRuntime());
        result.put("FFTDataY", new JSONArray(getDatatY()));
        result.put("FFTDataX", new JSONArray(getDatatX()));

        return new JSONObject(result);
    }

    @Override
    public Date getTimestampDate() {
        // Computed once and cached; later changes to runtime or current date do not move it.
        if (timestampDate == null){
            Date currentDate = getCurrentDate();
            Integer runtime = getRuntime();
            int deviceRecordTimestamp = getTimestamp().intValue();

            Calendar cal = Calendar.getInstance();
            cal.setTime(currentDate);
            // Timestamp and runtime count 300-second units here. E.g. runtime 100 and timestamp 88
            // give 12 * 300 = 3600 s, placing the record one hour before currentDate. Runtime and
            // current date must be set, or unboxing or setTime throws NullPointerException.
            cal.add(Calendar.SECOND, -(runtime - deviceRecordTimestamp) * 300);
            timestampDate = cal.getTime();
        }

        return timestampDate;
    }

    public void setTimestampDate(long timestamp){
        timestampDate = new Date(timestamp);
    }

    @Override
    public String getTimestampDateAsString() {
        String pattern = "yyyy-MM-dd'T'HH:mm:ss'Z'";
        // SimpleDateFormat is not thread-safe, so a new one is made per call; output is UTC with a
        // literal 'Z'.
        SimpleDateFormat df = new SimpleDateFormat(pattern, Locale.US);
        df.setTimeZone(DesugarTimeZone.getTimeZone("UTC"));
        Date date = getTimestampDate();
        return df.format(date);
    }

    /**
     * Given a specific list of `iAlertFFTRecord` records, it returns the index of the first record
     * whose `timestampDate` is less than an hour away from the `timestampDate` of this record,
     * as measured by `CalendarUtils.timeIntervalBetweenDates`.
     * If there isn't any such record, or `records` is `null` or empty, -1 is returned.
     * @param records the records that will be searched
     * @return -1 if no such record exists, or the index of the first matching record
     */
    @Override
    public int getProximalFFTPosition(List<iAlertFFTRecord> records) {

        if(records == null || records.isEmpty()){
            return -1;
        }

        int recordsCount = records.size();
        for(int i = 0; i < recordsCount; i++){

            iAlertFFTRecord record = records.get(i);
            long timestampDifference = CalendarUtils.timeIntervalBetweenDates(
                    this.getTimestampDate(),
                    record.getTimestampDate());
            // The difference must be strictly below 60 * 60 = 3600. The first match wins even if a
            // later record is closer.
            if(timestampDifference < 60 * 60){
                return i;
            }
        }

        return -1;
    }

    @Override
    public Double getFFTBinSize() {
        return 1.0;
    }

    @Override
    public ArrayList<Double> getFFTDataForDiagnosticsRequest(ITTPeripheral iAlert, MyFragment.SeriesType aSeriesType) {

        // Read the data
        ArrayList<Double> aData = new ArrayList<>();

        // Throws ClassCastException unless iAlert is an ExampleListItem.
        boolean isV3 = ((ExampleListItem)iAlert).isiAlertV3();
        if(isRecordFromBLE()){
            ArrayList<Float> data = getData(aSeriesType);

            // Null when the series type is unknown or the unit correction failed.
            if(data == null){ return null; }

            // The first bins are zeroed: 10 for older iAlerts, 5 for V3
            for(int index = 0, iMax = data.size() - 1; index <= iMax; index++){
                // The output keeps the input length and only replaces leading values. E.g. 2048
                // points give 2048 values with indices 0-9, or 0-4 for V3, set to 0.0.
                if(!isV3){
                    if(index < 10){ aData.add(0.0); } else{ aData.add(data.get(index).doubleValue()); }
                }else{
                    if(index < 5){ aData.add(0.0); } else{ aData.add(data.get(index).doubleValue()); }
                }
            }
        }
        else{
            // AWS data is copied as is, with no bin zeroing or unit correction.
            ArrayList<Double> data = getDataFromAWS(aSeriesType);

            for(int index = 0, iMax = data.size() - 1; index <= iMax; index++){
                aData.add(data.get(index));
            }
        }

        return aData;
    }
}
