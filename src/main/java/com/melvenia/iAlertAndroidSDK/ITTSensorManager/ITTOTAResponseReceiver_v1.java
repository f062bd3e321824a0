/*
 * Runs for each broadcast: it ignores other actions, reads the step the handler stored last from
 * shared preferences, and passes that step with the broadcast's extras to processOTAStatus.
 */
package com.melvenia.iAlertAndroidSDK.ITTSensorManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.melvenia.ialert.sensor.model.ITTOTAConstants;

/**
 * Hands each bootloader response that the command broadcasts to the update handler, with the step
 * it answers.
 */
class ITTOTAResponseReceiver_v1 extends BroadcastReceiver {

    /**
     * Preferences are read through this stored context, not the one passed to onReceive.
     */
    private final Context context;
    private final ITTOTAFUHandler handler;
    private boolean disableLogs;

    ITTOTAResponseReceiver_v1(Context context, ITTOTAFUHandler handler) {
        this.context = context;
        this.handler = handler;
    }

    void setDisableLogs(boolean disableLogs) {
        this.disableLogs = disableLogs;
    }

    @Override
    public void onReceive(Context aContext, Intent intent) {
        if (!ITTiAlert3OTAFirmwareUpdateCommand.ACTION_OTA_DATA_AVAILABLE_V1.equals(intent.getAction())) {
            return;
        }
        // An intent without extras gets an empty bundle, so the handler finds neither an error nor
        // bytes and does nothing.
        Bundle bundle = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        String state = ITTOTAUtils.getStringSharedPreference(context, ITTOTAConstants.PREF_BOOTLOADER_STATE);
        if (!disableLogs) {
            Log.d("Bluetooth connection", "OTA response for " + state);
        }
        handler.processOTAStatus(state, bundle);
    }
}
