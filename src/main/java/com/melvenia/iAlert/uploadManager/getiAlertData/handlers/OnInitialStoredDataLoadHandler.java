/*
 * Interface notified after stored data loads. It passes peripheral lists grouped under string
 * keys, and one LEPacket per string key, held in a second map.
 */
package com.melvenia.iAlert.uploadManager.getiAlertData.handlers;

import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;

import java.util.HashMap;
import java.util.List;

public interface OnInitialStoredDataLoadHandler {

    void onInitialStoredDataLoaded(HashMap<String, List<ITTPeripheral>> peripheralsHashMap,
                                   HashMap<String, LEPacket> leadingPerAssetPacket);
}
