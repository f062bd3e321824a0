/*
 * Callback contract for returning a peripheral's response bytes for an ITTBLECommand, optionally
 * tagged with an ITTIoTMessage type.
 */
package com.melvenia.iAlertAndroidSDK.ITTSensorManager;

interface ITTIoTSyncDelegate {

    void commandDidReceiveResponseFromPeripheral(ITTBLECommand command, byte[] fromPeripheral);

    void commandDidReceiveResponseFromPeripheral(ITTBLECommand command, byte[] fromPeripheral, ITTIoTMessage.ITTIoTMessageType messageType);

}
