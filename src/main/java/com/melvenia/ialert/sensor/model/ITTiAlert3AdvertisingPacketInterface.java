/*
 * Declares what an iAlert3 advertising packet must answer beyond the base packet interface:
 * version string, sensor variant flags and bulk data header length.
 */
package com.melvenia.ialert.sensor.model;

public interface ITTiAlert3AdvertisingPacketInterface extends ITTLEPacketInterface {
    enum AdvertisingPacketMode {
        SyncIdleMode,
        ActiveMode,
        BatteryAlarmIdleMode
    }

    String getIAlert3Version();
    boolean isIAlert3WithFlux();
    boolean isIAlert3WithDigitalAccelerometer();
    boolean isIAlert3WithoutFlux();
    boolean isIAlert3Digital();
    boolean isIAlert3OHS();

    int bulkDataHeaderLength();
}
