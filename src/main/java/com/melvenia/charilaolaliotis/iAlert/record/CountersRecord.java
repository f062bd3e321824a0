package com.melvenia.charilaolaliotis.iAlert.record;

import com.melvenia.charilaolaliotis.iAlert.charparser.ParserHelper;

import java.nio.ByteBuffer;

/**
 * Class that contains the data provided from the 'Counters' characteristic
 */

public class CountersRecord {

    /**
     * The id of the iAlert who produced this Record
     */
    private String iAlertName;

    /**
     * Total time (hours) in Running state. A Running state is a state when the sensor detects
     * vibration over threshold. Set to 0 at power-up.
     */
    private Integer running;

    /**
     * Total time (hours) in Idle state. An Idle state is a state when the sensor is powered, but no
     * vibration is detected over the vibration threshold. Set to 0 at power-up.
     */
    private Integer idle;

    /**
     * Total time (hours) the sensor's accelerometer detected vibration over the vibration alarm
     * threshold. Set to 0 at power-up
     */
    private Integer inVib;

    /**
     * Total time (hours) the sensor overheated and is not working correctly. Set to 0 at power-up
     */
    private Integer inAlarm;

    /**
     * Total time (hours) the sensor is powered. Set to 0 at power-up
     */
    private Integer timestamp;

    /**
     * Return a defaul CountersRecord
     *
     * @return a CountersRecord object
     */
    public static CountersRecord defaultRecord(String iAlertId){
        // Every counter starts at 0 except timestamp, which starts at 1; toJsonString reports that
        // value as TOTAL_RUNTIME.
        CountersRecord countersRecord = new CountersRecord();
        countersRecord.setiAlertName(iAlertId);
        countersRecord.setIdle(0);
        countersRecord.setInAlarm(0);
        countersRecord.setInVib(0);
        countersRecord.setRunning(0);
        countersRecord.setTimestamp(1);

        return countersRecord;
    }

    /**
     * Empty constructor
     */
    public CountersRecord(){

    }

    /**
     * Creation of a CountersRecord instance from the data read from the 'Counters' characteristic
     * @param data the data read from the 'Counters' characteristic
     */
    public CountersRecord(byte[] data) {
        // Expects at least 12 bytes: four 2-byte counters then a 4-byte powered time. A shorter
        // array throws BufferUnderflowException from ByteBuffer.get.
        ByteBuffer buf = ByteBuffer.wrap(data);
        // The 2-byte buffer is reused for every counter, so each value must be parsed before the
        // next get overwrites it.
        byte[] dst = new byte[2];
        // Order in the data is running, idle, in-vibration, in-alarm, then the powered time.
        buf.get(dst, 0, 2);
        int newRunning = ParserHelper.parseUnsignedShort(dst);
        buf.get(dst, 0, 2);
        int newIdle = ParserHelper.parseUnsignedShort(dst);
        buf.get(dst, 0, 2);
        int newInVib = ParserHelper.parseUnsignedShort(dst);
        buf.get(dst, 0, 2);
        int newInAlarm = ParserHelper.parseUnsignedShort(dst);
        // getInt reads big-endian, the ByteBuffer default, as a signed int.
        int newTimestamp = buf.getInt();

        // This constructor leaves iAlertName null, so toJsonString prints "null" for IALERTID
        // until setiAlertName is called.
        setRunning(newRunning);
        setIdle(newIdle);
        setInVib(newInVib);
        setInAlarm(newInAlarm);
        setTimestamp(newTimestamp);
    }

    /**
     * Returns this CountersRecord object as a '#KEY;value' formatted string
     * @return this CountersRecord as a '#KEY;value' formatted string
     */
    public String toJsonString(){
        // Keys come out in this fixed order, each as '#KEY;value', with nothing after the last
        // value; a null field prints as the text "null".
        String json = "#HOURS_IN_TEMP;" + inAlarm +
                "#HOURS_IN_VIB;" + inVib +
                "#HOURS_IDLE;" + idle +
                "#TOTAL_RUNTIME;" + timestamp +
                "#HOURS_RUNNING;" + running +
                "#IALERTID;" + iAlertName;

        return json;
    }

    /**
     * Set the id of the iAlert who produced this Record
     * @param iAlertName the iAlert's id
     */
    public void setiAlertName(String iAlertName) {
        this.iAlertName = iAlertName;
    }

    /**
     * Return the id of the iAlert who produced this Record
     * @return the iAlert's id
     */
    public String getiAlertName() {
        return iAlertName;
    }

    /**
     * Returns the total time (hours) in Running state.
     * @return the total time (hours) in Running state.
     */
    public Integer getRunning() {
        return running;
    }

    /**
     * Sets the total time (hours) in Running state
     * @param running the total time (hours) in Running state
     */
    public void setRunning(Integer running) {
        this.running = running;
    }

    /**
     * Returns the total time (hours) in Idle state.
     * @return the total time (hours) in Idle state
     */
    public Integer getIdle() {
        return idle;
    }

    /**
     * Sets the total time (hours) in Idle state
     * @param idle the total time (hours) in Idle state
     */
    public void setIdle(Integer idle) {
        this.idle = idle;
    }

    /**
     * Returns the total time (hours) in Vibration state
     * @return the total time (hours) in Vibration state
     */
    public Integer getInVib() {
        return inVib;
    }

    /**
     * Sets the total time (hours) in  Vibration state
     * @param inVib the total time (hours) in  Vibration state
     */
    public void setInVib(Integer inVib) {
        this.inVib = inVib;
    }

    /**
     * Returns the total time (hours) the sensor is in Alarm state
     * @return the total time (hours) the sensor is in Alarm state
     */
    public Integer getInAlarm() {
        return inAlarm;
    }

    /**
     * Sets the total time (hours) the sensor is in Alarm state
     * @param inAlarm the total time (hours) the sensor is in Alarm state
     */
    public void setInAlarm(Integer inAlarm) {
        this.inAlarm = inAlarm;
    }

    /**
     * Returns the total time (hours) the sensor is powered
     * @return the total time (hours) the sensor is powered
     */
    public Integer getTimestamp() {
        return timestamp;
    }

    /**
     * Set the total time (hours) the sensor is powered
     * @param timestamp the total time (hours) the sensor is powered
     */
    public void setTimestamp(Integer timestamp) {
        this.timestamp = timestamp;
    }
}
