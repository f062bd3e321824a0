/*
 * Passes bulk GATT download progress to the route status list adapter, always on the main thread.
 * onProgressUpdate does nothing with its value. Each onSmoothProgressUpdate call posts a runnable
 * that switches the adapter from connecting to downloading, stores and animates the progress, and
 * redraws the whole list only on the first run.
 */
package com.melvenia.iAlert.routes;

import android.os.Handler;
import android.os.Looper;

import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.BulkGattCallback;

public class RouteDeviceProgressUpdate implements BulkGattCallback.BulkGattProgressUpdate {

    private RouteStatusScreenArrayAdapter rAdapter;
    /**
     * Counts runnables that have run on the main thread; only while it is 0 does a run call
     * notifyDataSetChanged, so later runs only animate.
     */
    private int initial = 0;

    public RouteDeviceProgressUpdate(RouteStatusScreenArrayAdapter rAdapter){
        this.rAdapter = rAdapter;
    }

    @Override
    public void onProgressUpdate(final int progress) {

    }

    public void onSmoothProgressUpdate(final int progress) {
        // The adapter is changed inside a posted runnable on the main looper, so this method can
        // be called from a Bluetooth callback thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                rAdapter.setConnecting(false);
                rAdapter.setDownloading(true);
                rAdapter.setDownloadProgress(progress);
                rAdapter.animateListItem(progress);
                if(initial == 0)
                    rAdapter.notifyDataSetChanged();
                initial++;
            }
        };
        mainHandler.post(myRunnable);
    }
}
