/*
 * Common contract for raw-byte packets and byte-less packet data: identity, device type, RSSI and
 * signal bars, a timestamp period, and cloning.
 */
package com.melvenia.ialert.sensor.model;

public interface ITTLEPacketInterface {

    enum RSSISignalStatus {
        Amazing,
        Very_Good,
        Okay,
        Compromised,
        Unstable,
        ConnectionLost,
        Unknown
    }

    String getiAlertID();
    int getDeviceType();
    int getHardwareSoftwareRevision();

    ITTLEPacket.SensorType getPeripheralType();

    Integer getSignalBarsFromRssiSignalStatus();
    void setRssi(Integer rssi);
    Integer getRssi();

    long secondsPerTimestamp();

    Object clone();
}
