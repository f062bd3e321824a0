/*
 * Receives the message to show when an update stops; ITTOTAFUHandler_v1 always passes isFatal as
 * true.
 */
package com.melvenia.iAlertAndroidSDK.ITTSensorManager;

/**
 * Shows the user what stopped a firmware update.
 */
public interface ITTOTAFUHandlerCallback {
    void showErrorDialogMessage(String message, boolean isFatal);
}
