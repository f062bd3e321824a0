/*
 * Holds a session id, a peripheral and a callback fixed at construction, plus a separately
 * settable time interval. sendSyncRequestforSession hands name, serial and site to the
 * SoapCallManager singleton.
 */
package com.melvenia.userdetails;

import com.melvenia.charilaolaliotis.iAlert.SCallBacks;
import com.melvenia.charilaolaliotis.iAlert.peripheral.Peripheral;

public class ITTAlertGetData {


    private String sessionId;
    private Peripheral peripheral;
    /**
     * Stays 0 until setTimeInterval is called.
     */
    private long timeInterval;

    private SCallBacks mycallback;

    public ITTAlertGetData(String sessionId, Peripheral peripheral,SCallBacks callback) {
        super();
        this.sessionId = sessionId;
        this.peripheral = peripheral;
        this.mycallback=callback;

    }

    public long getTimeInterval() {
        return timeInterval;
    }

    public void setTimeInterval(long timeInterval) {
        this.timeInterval = timeInterval;
    }

    /**
     * Passes null as the last argument of sendRequest.
     */
    public void sendSyncRequestforSession(String name, String sessionID, String serial,String site){
        SoapCallManager.getInstance().sendRequest(name,   serial, site,null);

    }

    public void getIAlertData(){
        return;
    }
}
