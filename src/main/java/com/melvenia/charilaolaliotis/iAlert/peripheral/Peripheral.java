/*
 * Holds the identity, tag, serial and motor fields of one sensor as plain get/set pairs, and
 * derives a short serial number from the JSON text in textSerialData.
 */
package com.melvenia.charilaolaliotis.iAlert.peripheral;

import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

public class Peripheral {



    private String bluetoothAddress;
    private String iAlertID;
    private String serialNumber;
    private String tag;
    private String userSerialNumber;
    private String textSerialData;
    private AdvertisingPacket advertisingPacket;
    private String motorRPM;
    private String motorHP;

    public String getMotorRPM() {
        return motorRPM;
    }

    public void setMotorRPM(String motorRPM) {
        this.motorRPM = motorRPM;
    }

    public String getiAlertID() {
        return iAlertID;
    }

    public void setiAlertID(String iAlertID) {
        this.iAlertID = iAlertID;
    }

    public String getMotorHP() {
        return motorHP;
    }

    public void setMotorHP(String motorHP) {
        this.motorHP = motorHP;
    }

    public String getTextSerialData() {
        return textSerialData;
    }

    public void setTextSerialData(String textSerialData) {
        this.textSerialData = textSerialData;
    }

    /**
     * Parses textSerialData as JSON and returns the SERIAL_NO_ACTUAL value up to its first dash,
     * skipping leading dashes; e.g. "-AB12-7" gives "AB12". Unparsable text or a missing key
     * returns a single space.
     */
    public String getActualSerianNo(){

        String ActulSerialNo = " ";
        JSONObject jObject = null;
        try {
            jObject = new JSONObject(textSerialData);
        } catch (JSONException e) {
            e.printStackTrace();
            return " ";
        }
        try {
            ActulSerialNo = ( jObject.getString("SERIAL_NO_ACTUAL")) ;
        } catch (JSONException e) {
            return  ActulSerialNo;
        }
        // An empty value, or one made only of dashes, has no token, so nextToken throws
        // NoSuchElementException.
        StringTokenizer st = new StringTokenizer(ActulSerialNo, "-");
        ActulSerialNo = st.nextToken();
        return ActulSerialNo;

    }




}
