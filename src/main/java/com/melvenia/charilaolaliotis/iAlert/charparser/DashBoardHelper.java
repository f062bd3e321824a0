package com.melvenia.charilaolaliotis.iAlert.charparser;

import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;

/**
 * Builds the dashboard values for one device. Stored counters are preferred, and advertising data
 * is the fallback.
 */
public class DashBoardHelper {

    private DBHelper myhelper;
    private String deviceName;
    private LEPacket packet;

    public DashBoardHelper(DBHelper helper, String DeviceName, LEPacket packet) {
        this.myhelper = helper;
        this.deviceName = DeviceName;
        this.packet = packet;
    }

    /**
     * Always returns a record. Thresholds are set first. The vrms and temperature fields stay 0
     * when neither counters nor advertising data are found.
     */
    public DashboardRecord getDashboardValues() {
        /*
         * We can either retrieve our counter as counterRecord
         * Or from our advertising packet as VrmsRecord
         * In any case we need to convert to the units 
         * that we want and then to the default units
         */

        // step 1 :) get our recotds from database

        DashboardRecord returndashbad = new DashboardRecord();

        // first set the threshold values instantly
        ThresholdLowRecord lowrecord = myhelper.getThresoldLow(deviceName, packet);
        ThresholdHighRecord highrecord = myhelper.getThresolHigh(deviceName, packet);

        returndashbad.setThresholdLowRecord(lowrecord);
        returndashbad.setThresholdHighRecord(highrecord);

        VrmsRecord vrms = myhelper.getCountersVrms(deviceName);

        /*
         * do we have any counters the latest will always be served we hope!
         * or do we have ads and they are not too old
         */
        boolean useAdvertisingPacket = true;
        if (vrms != null) {
            useAdvertisingPacket = false;
        }
        long hours = 1;
        // X1 is one hour in milliseconds: 1 * 60 * 60 * 1000 = 3,600,000.
        long X1 = hours * 60 * 60 * 1000;


        if (vrms != null) {
            // Math.abs means a timestamp more than an hour in the future also counts as stale.
            long thetimediff = Math.abs((vrms.getTimestamp() - System.currentTimeMillis()));

            if (thetimediff > X1) {
                useAdvertisingPacket = true;
            }
        }

        // if no counters are available or data is too old get the ad
        if (useAdvertisingPacket) {
            // This replaces the counters result even when it is null.
            vrms = myhelper.getAdvertisingPacketVrms(deviceName);
        }


        // i should never get a null here unless a device does not save counters
        // and has no recent ads for some reason(like connection problems or something
        // really unexpected
        if (vrms != null) {

            // The packet must be set before scaling. Each axis is scaled to IPS first and only
            // then converted to the default velocity. X and Y share one scaling, and Z uses its
            // own.
            UnitsManager manager = new UnitsManager();
            manager.setPacket(packet);
            // first we need to convert to IPS and then to the default velocity

            double xrms = manager.scaleVRMS_XYToIPSForDashboard(Double.valueOf(vrms.getVrmsX()));
            double yrms = manager.scaleVRMS_XYToIPSForDashboard(Double.valueOf(vrms.getVrmsY()));
            double zrms = manager.scaleVRMS_ZToIPSForDashboard(Double.valueOf(vrms.getVrmsZ()));

            double actualxrms = manager.convertToDefaultVelocity(xrms);
            double actualyrms = manager.convertToDefaultVelocity(yrms);
            double actualzrms = manager.convertToDefaultVelocity(zrms);

            returndashbad.setVrmsX(actualxrms);
            returndashbad.setVrmsY(actualyrms);
            returndashbad.setVrmsZ(actualzrms);


            // The temperature conversion also takes deviceName, unlike the velocity conversions.
            double temperature = manager.convertToDefaultTemperature(Double.valueOf(vrms.getTemperature()), deviceName);
            returndashbad.setTemperature(temperature);


            return returndashbad;


        } else {
            return returndashbad;

        }

    }


}
