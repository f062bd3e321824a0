/*
 * Same write-then-disconnect flow as RequestShortFFTCallback, but it sends the command string
 * "247" instead of "248".
 */
package com.melvenia.charilaolaliotis.iAlert.gattcallbacks;

public class RequestLongFFTCallback extends RequestShortFFTCallback {
    public RequestLongFFTCallback(BluetoothGattStatusUpdate statusDelegate) {
        super(statusDelegate);
    }

    @Override
    protected String getFFTCommand() {
        return "247";
    }
}
