/*
 * Reuses the SleepCallback flow unchanged, only pointing it at the RUNTIME_RESET characteristic
 * and naming the command "Runtime Reset".
 */
package com.melvenia.charilaolaliotis.iAlert.gattcallbacks;

import java.util.UUID;

public class RuntimeResetCallback extends SleepCallback {

    public UUID RUNTIME_RESET = UUID.fromString("8C3BFF03-D143-40B5-85D2-86DDA1E2CB28");

    public RuntimeResetCallback(BluetoothGattStatusUpdate delegate) {
        super(delegate);
    }

    public UUID getCharacteristicUUID() {
        return RUNTIME_RESET;
    }

    protected String getCommandName(){
        return "Runtime Reset";
    }
}
