/*
 * Runs the parent's bulk download, overriding it only to send command "248" and to do nothing on
 * completion.
 */
package com.melvenia.charilaolaliotis.iAlert.gattcallbacks;

public class LongBulkDownloadCallback extends ShortBulkDownloadCallback {


    public LongBulkDownloadCallback(BluetoothGattStatusUpdate statusDelegate, BulkGattProgressUpdate progressDelegate) {
        super(statusDelegate, progressDelegate);
    }

    @Override
    public String getCommand() {
        return "248";
    }

    @Override
    public void completionHandler(Object object) {

    }
}
