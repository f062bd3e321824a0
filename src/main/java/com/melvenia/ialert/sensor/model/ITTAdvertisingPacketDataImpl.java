/*
 * Gives packets built from a tag, firmware revision and battery impedance the same version logic
 * and timestamp step as ITTAdvertisingPacket. It does this by reading that class's package-level
 * thresholds and labels.
 */
package com.melvenia.ialert.sensor.model;

public class ITTAdvertisingPacketDataImpl extends ITTLEPacketDataImpl implements ITTAdvertisingPacketInterface {
    public ITTAdvertisingPacketDataImpl(String tag, int firmwareRevision, int batteryImpedance) {
        super(tag, firmwareRevision, batteryImpedance);
    }


    //=================================== ITTAdvertisingPacketInterface ============================================

    public String getIAlertVersion() {
        int hwRev = this.getHardwareSoftwareRevision();
        // Example: revision 20 is V2, 24 is V3.0 and 40 is V3.1.
        if (hwRev < ITTAdvertisingPacket.iAlertV3HwSwRevisionLimit) {
            return ITTAdvertisingPacket.V2Version;
        } else if (hwRev < ITTAdvertisingPacket.iAlertV31HwSwRevisionLimit) {
            return ITTAdvertisingPacket.V30Version;
        } else {
            return ITTAdvertisingPacket.V31Version;
        }
    }

    public boolean isiAlertV3() {
        return (this.getHardwareSoftwareRevision() >= ITTAdvertisingPacket.getiAlertV3HwSwRevisionLimit());

    }

    //=================================== ITTLEPacketInterface ======================================
    public long secondsPerTimestamp() {
        // Non-V3 revisions use 300-second timestamp steps and V3 uses 1 second.
        if (!this.isiAlertV3()) {
            return 300;
        } else {
            return 1;
        }
    }




}
