/*
 * Reuses the SleepCallback flow, changing only the characteristic it targets, given by
 * BASELINE_UUID, and the command name "Baseline".
 */
package com.melvenia.charilaolaliotis.iAlert.gattcallbacks;

import java.util.UUID;

public class BaselineCallback extends SleepCallback {

    public UUID BASELINE_UUID = UUID.fromString("8c3bff04-d143-40b5-85d2-86dda1e2cb28".toUpperCase());

    public BaselineCallback(BluetoothGattStatusUpdate statusUpdate) {
        super(statusUpdate);
    }

    @Override
    public UUID getCharacteristicUUID() {
        return BASELINE_UUID;
    }

    @Override
    protected String getCommandName() {
        return "Baseline";
    }

}
