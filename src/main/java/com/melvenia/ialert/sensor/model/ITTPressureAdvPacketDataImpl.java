/*
 * Packet data that passes its name, RSSI and transmit power to ITTLEPacketDataImpl and reports a
 * fixed 5 seconds per timestamp.
 */
package com.melvenia.ialert.sensor.model;

public class ITTPressureAdvPacketDataImpl extends ITTLEPacketDataImpl implements ITTPressureSensorAdvertisingPacketInterface {

    public ITTPressureAdvPacketDataImpl(String name, int rssi, int txPower) {
        super(name, rssi, txPower);
    }

    @Override
    public long secondsPerTimestamp() {
        return 5L;
    }
}
