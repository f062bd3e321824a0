package com.melvenia.ialert.sensor.model;

/**
 * The packet contract of a pressure sensor, as its records use it to decode their data.
 */
public interface ITTPressureSensorAdvertisingPacketInterface extends ITTLEPacketInterface {
}
