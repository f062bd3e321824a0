/*
 * Adds iAlert3-specific checks on top of the generic packet data, deriving the version string from
 * the hardware/software revision and the sensor variant from the device type and peripheral type.
 */
package com.melvenia.ialert.sensor.model;

public class ITTiAlert3AdvPacketDataImpl extends ITTLEPacketDataImpl implements ITTiAlert3AdvertisingPacketInterface {

    public ITTiAlert3AdvPacketDataImpl(String iAlertIdentifier, int rssi, int firmwareRevision) {
        super(iAlertIdentifier, rssi, firmwareRevision);
    }

    @Override
    public String getIAlert3Version() {
        // Revisions below 8 report V1 and 8 or higher report V2, e.g. 7 gives V1 and 8 gives V2.
        if (getHardwareSoftwareRevision() < 8) {
            return "V1";
        } else {
            return "V2";
        }
    }

    @Override
    public boolean isIAlert3WithFlux() {
        // Any device type other than 24 counts as having flux.
        return !isIAlert3WithoutFlux();
    }

    @Override
    public boolean isIAlert3WithDigitalAccelerometer() {
        // True for a digital peripheral or for an OHS unit; a null peripheral type falls through
        // to isIAlert3OHS, which also returns false for null.
        return ((getPeripheralType() != null) && (getPeripheralType().ordinal() == ITTLEPacket.SensorType.iAlert3Digital.ordinal())) || (isIAlert3OHS());
    }

    @Override
    public boolean isIAlert3WithoutFlux() {
        return (getDeviceType() == 24);
    }

    @Override
    public boolean isIAlert3Digital() {
        return (getPeripheralType() != null) && (getPeripheralType().ordinal() == ITTLEPacket.SensorType.iAlert3Digital.ordinal());
    }

    @Override
    public boolean isIAlert3OHS() {
        return (getPeripheralType() != null) && (getPeripheralType().ordinal() == ITTLEPacket.SensorType.OHS.ordinal());
    }

    @Override
    public int bulkDataHeaderLength() {
        return 8;
    }

    @Override
    public long secondsPerTimestamp() {
        return 1;
    }
}
