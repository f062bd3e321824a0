/*
 * Static, process-wide store of scan delegate names and of the latest advertising packet for each
 * MAC address. The getters return the live collections, so every caller shares and changes the
 * same state.
 */
package com.melvenia.iAlert.routes;

import com.melvenia.charilaolaliotis.iAlert.peripheral.AdvertisingPacket;

import java.util.HashMap;
import java.util.HashSet;

public class PeripheralInformation {

    private static HashSet<String> scanDelegates = new HashSet<>();
    private static HashMap<String,AdvertisingPacket> packetMap = new HashMap<>();

    public static HashSet<String> getScanDelegates() {
        return scanDelegates;
    }

    public static void setScanDelegates(HashSet<String> scanDelegates) {
        PeripheralInformation.scanDelegates = scanDelegates;
    }

    public static HashMap<String, AdvertisingPacket> getPacketMap() {
        return packetMap;
    }

    /**
     * A repeated address replaces its earlier packet.
     */
    public static void addScanPacket(String macAddress, AdvertisingPacket advertisingPacket) {
        PeripheralInformation.packetMap.put(macAddress,advertisingPacket);
    }



}
