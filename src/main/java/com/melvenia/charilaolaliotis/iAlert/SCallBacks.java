/*
 * Both methods take nothing and return nothing, so all state lives in the implementer.
 */
package com.melvenia.charilaolaliotis.iAlert;

/**
 * Callbacks of the screen that an ITTAlertGetData request is made for: turn its FFT controls off
 * and on.
 */
public interface SCallBacks {

    void disablefft();

    void enablefft();
}
