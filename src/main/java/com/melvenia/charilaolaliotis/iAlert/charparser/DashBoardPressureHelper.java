/*
 * Builds a pressure dashboard record for one device. Thresholds and sensor type come from the
 * database by device name. Pressure and temperature come from the latest packet of the currently
 * active peripheral, not from deviceName. When that packet is not a pressure advertising packet,
 * those two values keep the record's defaults.
 */
package com.melvenia.charilaolaliotis.iAlert.charparser;

import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;
import com.melvenia.charilaolaliotis.iAlert.peripheral.PressureAdvertisingPacket;

public class DashBoardPressureHelper {

    private DBHelper myhelper;
    private String deviceName;

    public DashBoardPressureHelper(DBHelper helper, String DeviceName) {
        this.myhelper = helper;
        this.deviceName = DeviceName;
    }

    public DashboardPressureRecord getDashboardPressureValues() {

        DashboardPressureRecord returndashbad = new DashboardPressureRecord();

        returndashbad.setThresholds(myhelper.getPressureSensorThresholds(deviceName));

        returndashbad.setType(myhelper.getPressureSensorType(deviceName));


        LEPacket packet = ScanScreenHelper.getActivePeripheral().getPacket();

        if (packet instanceof PressureAdvertisingPacket) {
            // data extraction

            PressureAdvertisingPacket pap = (PressureAdvertisingPacket) packet;

            returndashbad.setPressure(pap.getPressure());
            // Widened to double for the record's setter.
            returndashbad.setTemperature((double) pap.getTemperature());


        }


        return returndashbad;

    }


}
