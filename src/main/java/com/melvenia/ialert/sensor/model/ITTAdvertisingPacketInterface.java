/*
 * Adds a version label and a V3 check to the packet interface.
 */
package com.melvenia.ialert.sensor.model;

public interface ITTAdvertisingPacketInterface extends ITTLEPacketInterface {
    String getIAlertVersion();
    boolean isiAlertV3();
}
