/*
 * Mutable holder for a user ID, a serial, an ID, a trends payload kept as a JSON string, and a
 * timestamp string, each with a getter and setter. Every field starts as null and stays null until
 * set, so readers must allow for null.
 */
package com.melvenia.iAlert.uploadservice;

public class ITTAlertTrendPay {

    private String userID=null;
    private String serial=null;
    private String iAlertId=null;
    private String trendsJSON=null;
    private String timestamp=null;

    public String getUserID() {return userID;}
    public void setUserID(String userID) {this.userID = userID;}
    public String getSerial() { return serial; }
    public void setSerial(String serial) { this.serial = serial; }
    public String getiAlertId() { return iAlertId; }
    public void setiAlertId(String iAlertId) { this.iAlertId = iAlertId; }
    public String getTrendsJSON() { return trendsJSON;}
    public void setTrendsJSON(String trendsJSON) { this.trendsJSON = trendsJSON; }
    public String getTimestamp() {
        return timestamp;
    }
    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
