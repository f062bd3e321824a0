package com.melvenia.charilaolaliotis.iAlert.record;

import com.melvenia.charilaolaliotis.iAlert.charparser.ParserHelper;

import j$.util.Objects;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * One 9-byte trend sample: a 4-byte little-endian timestamp, a 3-byte pressure and a 2-byte
 * temperature.
 */
public class PressureTrendRecord extends Record {

    //region Constants
    private static final int RECORD_DATA_SIZE = 9;
    //endregion

    private Double pressure;
    private Double temperature;
    private byte[] bytes;

    public PressureTrendRecord() {
    }

    private PressureTrendRecord(byte[] data, int aRuntime, Date aCurrentDate) {
        // 0. Set up data
        bytes = data;
        setRuntime(aRuntime);
        setCurrentDate(aCurrentDate);
        ByteBuffer buf = ByteBuffer.wrap(bytes);

        // 1. timestamp
        byte[] dst = new byte[4];
        buf.get(dst, 0, 4);
        // The int cast keeps the low 32 bits, so a parsed 0xFFFFFFFF becomes -1, which
        // isRecordValid rejects.
        int timestampValue = (int)ParserHelper.parseLittleEndian32BitUInt(dst);
        setTimestamp(timestampValue);
        // 2. Pressure (24 bit value)
        byte[] pressureArray = new byte[3];
        buf.get(pressureArray, 0, 3);
        pressure = ParserHelper.decode24Bit(pressureArray);
        // 3. Temperature (16 bit value)
        byte[] temperatureArray = new byte[2];
        buf.get(temperatureArray, 0, 2);
        temperature = ParserHelper.decode16Bit(temperatureArray);
    }

    public static ArrayList<PressureTrendRecord> parseData(byte[] data, int aRuntime) {
        ArrayList<PressureTrendRecord> records = new ArrayList<>();
        // 0. All records share the same current date
        int recordDataSize = PressureTrendRecord.getRecordDataSize();
        // A length that is not an exact multiple of 9 yields an empty list, not the complete
        // records before the remainder.
        if (data == null || data.length == 0 || data.length % recordDataSize > 0){
            return records;
        }
        Date currentDate = new Date();

        for (int i = 0; i < data.length; i += recordDataSize){
            byte[] curRecordBytes = Arrays.copyOfRange(data, i, i + recordDataSize);
            PressureTrendRecord curRecord = new PressureTrendRecord(curRecordBytes, aRuntime, currentDate);
            // Records with timestamp -1 or beyond runtime are dropped without notice.
            if (curRecord.isRecordValid()){
                records.add(curRecord);
            }
        }

        return records;
    }

    /**
     * Check if timestamp is valid
     *
     * @return returns true if timestamp is within the limit
     */
    private boolean isRecordValid() {
        return getTimestamp() != -1 && getTimestamp() <= getRuntime();
    }

    @Override
    public Date getTimestampDate() {
        Date currentDate = getCurrentDate();
        Integer runtime = getRuntime();
        int deviceRecordTimestamp = getTimestamp().intValue();

        Calendar cal = Calendar.getInstance();
        cal.setTime(currentDate);
        // Units are 5 s, and the result is not cached. Runtime 1000 and timestamp 280 give 720 * 5
        // = 3600 s before the shared currentDate.
        cal.add(Calendar.SECOND, -(runtime - deviceRecordTimestamp) * 5);
        return cal.getTime();
    }

    /**
     * Method that returns the pressure value
     *
     * @return pressure value
     */
    public double getPressure() {
        // Unboxes, so this throws NullPointerException on a record from the empty constructor
        // until setPressure is called.
        return pressure;
    }

    /**
     * Method to set the pressure value
     *
     * @param pressure value
     */
    public void setPressure(Double pressure) {
        this.pressure = pressure;
    }

    /**
     * Method that returns the temperature value
     *
     * @return temperature value
     */
    public Double getTemperature() {
        return temperature;
    }

    /**
     * Method to set the temperature value
     *
     * @param temperature value
     */
    public void setTemperature(Double temperature) {
        this.temperature = temperature;
    }

    /**
     * Returns all the bytes of the pressure record including the temperature data
     *
     * @return all the bytes of the pressure record
     */
    public byte[] getBytes() {
        return bytes;
    }

    /**
     * Sets the bytes for pressure record
     *
     * @param bytes of the pressure record
     */
    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public boolean equals(Object obj) {
        // Record does not override equals, so this is the identity check.
        if(super.equals(obj)){
            return true;
        }

        if(!(obj instanceof PressureTrendRecord)){
            return false;
        }

        PressureTrendRecord otherRecord = (PressureTrendRecord) obj;
        // Only timestamp, pressure and temperature count; runtime, current date
        // and raw bytes are ignored.
        return Objects.equals(getTimestamp(), otherRecord.getTimestamp())
                && Objects.equals(pressure, otherRecord.pressure)
                && Objects.equals(temperature, otherRecord.temperature);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getTimestamp(), pressure, temperature);
    }

    public static int getRecordDataSize() {
        return RECORD_DATA_SIZE;
    }
}
