package com.melvenia.charilaolaliotis.iAlert.iAlert3.delegates;

import android.os.Handler;
import android.os.Looper;

import com.melvenia.iAlert.routes.RouteStatusScreenArrayAdapter;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTBLECommand;

/**
 * Progress delegate that updates the route status list with the download percent complete
 */
public class iAlert3RouteDeviceProgressUpdate implements ITTBLECommand.ITTBLECommandProgress{

    private int initial = 0;
    private RouteStatusScreenArrayAdapter rAdapter;

    public iAlert3RouteDeviceProgressUpdate(RouteStatusScreenArrayAdapter rAdapter){
        this.rAdapter = rAdapter;
    }


    @Override
    public void onProgressUpdate(int progress) {
        // Scales the reported value by ten before it reaches the adapter, e.g. 7 becomes 70.
        int cent = (int)(10.0 * progress);
        onSmoothProgressUpdate(cent);
    }

    public void onSmoothProgressUpdate(final int progress) {
        // Create a new handler on the main thread to allow appropriate access to the UI from within worker thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                rAdapter.setConnecting(false);
                rAdapter.setDownloading(true);
                rAdapter.setDownloadProgress(progress);
                rAdapter.animateListItem(progress);
                // Only the first update calls notifyDataSetChanged to rebuild the list; later
                // updates rely on animateListItem. The counter is read and changed only on the
                // main thread.
                if(initial == 0)
                    rAdapter.notifyDataSetChanged();
                initial++;

            }
        });
    }
}
