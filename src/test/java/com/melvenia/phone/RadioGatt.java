/*
 * Shadows BluetoothGatt so that disconnect() hands Robolectric's own disconnect to a later
 * main-looper task instead of running it at once.
 */
package com.melvenia.phone;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * The radio of the phone that Robolectric plays (registered in robolectric.properties for the start and every
 * test): as on a phone, disconnect() only asks for the link to go down, and the disconnection is reported later
 * (here from the main looper), once; a link closed before then reports nothing, as close() drops the callback.
 */
@Implements(BluetoothGatt.class)
public class RadioGatt extends ShadowBluetoothGatt {

    private boolean disconnecting;

    @Implementation
    @Override
    protected void disconnect() {
        // A repeat call while a report is pending, or a call on a link that is not connected,
        // posts nothing; so two calls give one report.
        if (disconnecting || !isConnected()) {
            return;
        }
        disconnecting = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            disconnecting = false;
            super.disconnect();
        });
    }
}
