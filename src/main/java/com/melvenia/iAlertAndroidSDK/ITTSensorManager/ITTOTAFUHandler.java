/*
 * Contract between the response receiver and an update driver: prepareFileWrite sends the first
 * command, and processOTAStatus is then called once for each response.
 */
package com.melvenia.iAlertAndroidSDK.ITTSensorManager;

import android.os.Bundle;

/**
 * Drives one firmware update: it starts the bootloader conversation and moves it on with each
 * response the sensor sends.
 */
interface ITTOTAFUHandler {

    void prepareFileWrite() throws Exception;

    void setProgressBarPosition(int position);

    /**
     * bootloaderState is the step whose response the bundle holds.
     */
    void processOTAStatus(String bootloaderState, Bundle bundle);
}
