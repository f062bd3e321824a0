/*
 * Holds device facts without raw packet bytes: an ID, a revision and a device type code given at
 * construction, plus an optional RSSI. The static generatePacketDataImpl picks the concrete
 * subclass from the device type code. clone goes back through that factory and copies only the
 * RSSI afterwards. Signal status and peripheral type are recomputed on every call rather than
 * cached.
 */
package com.melvenia.ialert.sensor.model;

public abstract class ITTLEPacketDataImpl implements ITTLEPacketInterface {

    /**
     * Device types 0, 3, 4 and 5 map to ITTAdvertisingPacketDataImpl; 8, 9 and 25 share
     * ITTiAlert3AdvPacketDataImpl; 16 maps to the pressure class. Any other code returns null.
     */
    public static ITTLEPacketDataImpl generatePacketDataImpl(String iAlertID, int hardwareSoftwareRevision, int deviceType) {
        ITTLEPacketDataImpl impl = null;
        switch (deviceType) {
            case 0:
            case 3:
            case 4:
            case 5:
                impl = new ITTAdvertisingPacketDataImpl(iAlertID, hardwareSoftwareRevision, deviceType);
                break;
            case 9:
            case 8:
                impl = new ITTiAlert3AdvPacketDataImpl(iAlertID, hardwareSoftwareRevision, deviceType);
                break;
            case 16:
                impl = new ITTPressureAdvPacketDataImpl(iAlertID, hardwareSoftwareRevision, deviceType);
                break;
            case 25:
                impl = new ITTiAlert3AdvPacketDataImpl(iAlertID, hardwareSoftwareRevision, deviceType);
                break;
        }
        return impl;
    }

    ITTLEPacketDataImpl(String iAlertID, int hardwareSoftwareRevision, int deviceType) {
        this.iAlertID = iAlertID;
        this.hardwareSoftwareRevision = hardwareSoftwareRevision;
        this.deviceType = deviceType;
    }

    String iAlertID;
    int hardwareSoftwareRevision;
    int deviceType;

    // used for some kind of connection strength
    Integer rssi;

    @Override
    public String getiAlertID() {
        return iAlertID;
    }

    public int getHardwareSoftwareRevision() {
        return hardwareSoftwareRevision;
    }

    public int getDeviceType() {
        return deviceType;
    }

    @Override
    public Integer getRssi() {
        return rssi;
    }

    @Override
    public void setRssi(Integer rssi) {
        this.rssi = rssi;
    }

    /**
     * Bars run from 5 for Amazing down to 0 for ConnectionLost; without an RSSI the status is
     * Unknown and the result is null.
     */
    @Override
    public Integer getSignalBarsFromRssiSignalStatus() {
        RSSISignalStatus status = getRssiSignalStatus();
        switch (status) {
            case Amazing:
                return 5;
            case Very_Good:
                return 4;
            case Okay:
                return 3;
            case Compromised:
                return 2;
            case Unstable:
                return 1;
            case ConnectionLost:
                return 0;

            default:
                return null;
        }
    }

    /**
     * Uses the same strict thresholds as ITTLEPacket but without caching, so a later setRssi
     * changes the result. Example: -90 is not above -87 but is above -93, giving Compromised.
     */
    private RSSISignalStatus getRssiSignalStatus() {
        if (rssi != null) {
            if (rssi > -70) {
                return RSSISignalStatus.Amazing;
            } else if (rssi > -80) {
                return RSSISignalStatus.Very_Good;
            } else if (rssi > -87) {
                return RSSISignalStatus.Okay;
            } else if (rssi > -93) {
                return RSSISignalStatus.Compromised;
            } else if (rssi > -100) {
                return RSSISignalStatus.Unstable;
            } else {
                return RSSISignalStatus.ConnectionLost;
            }
        }
        return RSSISignalStatus.Unknown;
    }

    /**
     * Uses the same code-to-type table as ITTLEPacket, except that an unlisted code returns null
     * rather than SensorType.Unknown.
     */
    @Override
    public ITTLEPacket.SensorType getPeripheralType() {
        int deviceType = getDeviceType();
        switch (deviceType) {
            case 0:
                return ITTLEPacket.SensorType.iAlert2;
            case 3:
                return ITTLEPacket.SensorType.iAlert2;
            case 4:
                return ITTLEPacket.SensorType.iAlert2;
            case 5:
                return ITTLEPacket.SensorType.iAlert2;
            case 8:
                return ITTLEPacket.SensorType.iAlert3;
            case 9:
                return ITTLEPacket.SensorType.iAlert3Digital;
            case 16:
                return ITTLEPacket.SensorType.PressureSensor;
            case 25:
                return ITTLEPacket.SensorType.OHS;
            default:
                return null;
        }
    }

    /**
     * Needs generatePacketDataImpl to return an object, so deviceType must be one of the factory's
     * listed codes.
     */
    public Object clone() {
        ITTLEPacketDataImpl packetClone = generatePacketDataImpl(iAlertID, hardwareSoftwareRevision, deviceType);
        packetClone.setRssi(getRssi());
        return packetClone;
    }
}
