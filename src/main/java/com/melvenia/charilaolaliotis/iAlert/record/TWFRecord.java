/*
 * Holds one time waveform as three per-axis sample lists. They are either decoded from a binary
 * BLE frame or supplied as prepared lists marked as coming from AWS. Whether the X AWS list is
 * null decides which source a record uses, and getData and getDataFromAWS pick the matching list
 * by series type. getTWFDataForDiagnosticsRequest combines these and applies UnitsManager
 * correction only to BLE data. getTimestampDate derives a date from the counters unless the AWS
 * constructor already set it.
 */
package com.melvenia.charilaolaliotis.iAlert.record;

import com.melvenia.App;
import com.melvenia.android.myapplication.shichartfragment.MyFragment;
import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Defines a record of type TWF
 */
public class TWFRecord extends Record implements iAlertTWFRecord {
    /**
     * Decoded samples from the binary frame or from the first list constructor; null on records
     * built by the AWS constructor.
     */
    ArrayList<Double> datatZ;
    ArrayList<Double> datatX;
    ArrayList<Double> datatY;

    /**
     * Samples given to the AWS constructor; a non-null X list marks the record as not from BLE.
     */
    ArrayList<Double> datatZFromAWS;
    ArrayList<Double> datatXFromAWS;
    ArrayList<Double> datatYFromAWS;

    /**
     * The whole source frame, stored as the reference passed in.
     */
    byte[] twfBytes;
    Date timestampDate;

    public TWFRecord(ArrayList<Double> datatX, ArrayList<Double> datatY, ArrayList<Double> datatZ,
                     int timestamp, int runtime, Date currentDate) {
        super();
        this.setTimestamp(timestamp);
        setDatatX(datatX);
        setDatatY(datatY);
        setDatatZ(datatZ);
        setRuntime(runtime);
        setCurrentDate(currentDate);
    }

    /**
     * Only the parameter types separate this overload from the one above. An int fifth argument
     * selects the runtime version, so a long must be passed to reach this one. timestampFromAws is
     * taken as epoch milliseconds and pre-fills the cached date, and runtime is left unset.
     */
    public TWFRecord(ArrayList<Double> datatX, ArrayList<Double> datatY, ArrayList<Double> datatZ,
                     int timestamp, long timestampFromAws, Date currentDate) {
        super();
        this.setTimestamp(timestamp);
        setDatatXFromAWS(datatX);
        setDatatYFromAWS(datatY);
        setDatatZFromAWS(datatZ);
        setTimestampDate(timestampFromAws);
        setCurrentDate(currentDate);
    }

    /**
     * Frame layout: a 4-byte big-endian timestamp followed by three 8192-byte blocks for X, Y and
     * Z, 24580 bytes in all. Each block decodes to 4096 samples.
     */
    public TWFRecord(byte[] bytes, int features, Date timestamp) {
        byte[] tempBlock;
        int block_size = 2048*4;
        int byteCounter = 0;
        int headerTimestampByteCounter = 4;

        int timestampInt = parseTimestamp(bytes);
        byteCounter += headerTimestampByteCounter;

        //Get X data
        tempBlock = Arrays.copyOfRange(bytes, byteCounter, byteCounter+block_size);
        byteCounter += block_size;
        ArrayList<Double> datatX = parseTWFRow(tempBlock);

        //GET Y data
        tempBlock = Arrays.copyOfRange(bytes, byteCounter, byteCounter+block_size);
        byteCounter += block_size;
        ArrayList<Double> datatY = parseTWFRow(tempBlock);

        //GET Z DATA
        tempBlock = Arrays.copyOfRange(bytes, byteCounter, byteCounter+block_size);
        ArrayList<Double> datatZ = parseTWFRow(tempBlock);

        this.setTimestamp(timestampInt);
        setDatatX(datatX);
        setDatatY(datatY);
        setDatatZ(datatZ);
        setRuntime(features);
        setCurrentDate(timestamp);
        setTwfBytes(bytes);
    }

    public static int parseTimestamp(byte[] bytes) {
        byte[] temp = Arrays.copyOfRange(bytes, 0,4);
        ByteBuffer wrapped = ByteBuffer.wrap(temp);
        return wrapped.getInt();
    }

    /**
     * Needs an even length, since each step reads bytes[counter+1]. Bytes 12 34 give 0x1234 =
     * 4660, and FF FF give 65535, unlike the signed reading in ReportRecord.Quantile.
     */
    private static ArrayList<Double> parseTWFRow(byte[] bytes) {
        ArrayList<Double> result = new ArrayList<>();
        int counter = 0;
        while(counter < bytes.length) {
            //Combine two bytes (big-endian) into an unsigned 16-bit sample.
            Double temp = (double)((0xff & bytes[counter]) << 8 | (0xff & bytes[counter+1]));
            result.add(temp);

            counter += 2;
        }
        return result;
    }

    public void setDatatY(ArrayList<Double> datatY) {
        this.datatY = datatY;
    }

    public void setDatatZ(ArrayList<Double> datatZ) {
        this.datatZ = datatZ;
    }

    public void setDatatX(ArrayList<Double> datatX) {
        this.datatX = datatX;
    }

    public void setTwfBytes(byte[] twfBytes) {
        this.twfBytes = twfBytes;
    }

    public byte[] getTwfBytes() {
        return twfBytes;
    }

    public ArrayList<Double> getDatatY() {
        return datatY;
    }

    public ArrayList<Double> getDatatZ() {
        return datatZ;
    }

    public ArrayList<Double> getDatatX() {
        return datatX;
    }


    /**
     * Only the X AWS list is checked; the Y and Z AWS lists play no part.
     */
    @Override
    public boolean isRecordFromBLE() {
        if (getDatatXFromAWS() == null) {
            return true;
        }
        return false;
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
     * Returns null for any series type other than the three TWF axes.
     */
    @Override
    public ArrayList<Double> getData(MyFragment.SeriesType seriesType) {
        ArrayList<Double> wanted = null;
        switch (seriesType) {
            case TWF_TYPE_X:
                wanted = getDatatX();
                break;
            case TWF_TYPE_Y:
                wanted = getDatatY();
                break;
            case TWF_TYPE_Z:
                wanted = getDatatZ();
                break;
        }
        return wanted;
    }

    @Override
    public ArrayList<Double> getDataFromAWS(MyFragment.SeriesType seriesType) {
        ArrayList<Double> wanted = null;
        switch (seriesType) {
            case TWF_TYPE_X:
                wanted = getDatatXFromAWS();
                break;
            case TWF_TYPE_Y:
                wanted = getDatatYFromAWS();
                break;
            case TWF_TYPE_Z:
                wanted = getDatatZFromAWS();
                break;
        }
        return wanted;
    }

    /**
     * Writes only the BLE-side lists; the AWS lists and the current date are not included.
     */
    public JSONObject toJSON() {
        HashMap myHashMap = new HashMap();

        myHashMap.put("RECORD_TS", this.getTimestamp());
        myHashMap.put("TimeDomainDataX", new JSONArray((Collection) this.getDatatX()));
        myHashMap.put("RECORD_RUNTIME", this.getRuntime());
        myHashMap.put("TimeDomainDataY", new JSONArray((Collection) this.getDatatY()));
        myHashMap.put("TimeDomainDataZ", new JSONArray((Collection) this.getDatatZ()));

        JSONObject json = new JSONObject(myHashMap);

        return json;
    }

    /**
     * Same rule as ReportRecord: each counter unit is 300 seconds, so runtime 10 and timestamp 4
     * give currentDate minus 1800 seconds. Records from the AWS constructor already hold a date,
     * so they skip this computation.
     */
    @Override
    public Date getTimestampDate() {
        if (this.timestampDate == null) {

            Date currentDate = this.getCurrentDate();
            Integer runtime = this.getRuntime();

            Integer timestamp = this.getTimestamp().intValue();

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(currentDate);
            int secondsAgo = (runtime - timestamp)*300;
            calendar.add(Calendar.SECOND, -secondsAgo);
            this.timestampDate = calendar.getTime();
        }
        return this.timestampDate;
    }

    public void setTimestampDate(long timestampFromAws) {
        this.timestampDate = new Date(timestampFromAws);
    }

    /**
     * Fixed value, independent of the number of decoded samples.
     */
    @Override
    public Double getTWFSampleDurationInSeconds() {
        return 0.5;
    }

    /**
     * BLE data passes through UnitsManager.performTWFCorrection for the series type, while AWS
     * data is used as stored. The samples are then copied element by element into a new list, so
     * changing the result does not change the list it was read from.
     */
    @Override
    public ArrayList<Double> getTWFDataForDiagnosticsRequest(ITTPeripheral peripheral, MyFragment.SeriesType seriesType) {
        ArrayList<Double> result = new ArrayList<>();
        ArrayList<Double> temp;
        UnitsManager unitsManager = new UnitsManager(App.context);
        if (this.isRecordFromBLE()) {
            temp = this.getData(seriesType);

            temp = unitsManager.performTWFCorrection(temp, seriesType);

        } else {
            temp = this.getDataFromAWS(seriesType);
        }


        for (int i = 0; i <= temp.size()-1; i++) {
            Double timeElement = temp.get(i);

            result.add(timeElement.doubleValue());
        }

        return result;
    }
}
