/*
 * Reads the four pressure thresholds in a fixed chain: alarm high, then warning high, then warning
 * low, then alarm low. The base class locates only alarm high; this class looks up the other three
 * in the same service and starts by reading alarm high. Each successful read is validated and
 * stored in pressureThresholds before the next read is issued. After alarm low, a complete set
 * goes to the sync delegate and to the completion handler. A missing characteristic ends the chain
 * with OperationNotSupported, and invalid data end it with InvalidThreshold.
 */
package com.melvenia.iAlertAndroidSDK.ITTSensorManager;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.melvenia.ialert.sensor.model.ITTPressureSensorAdvertisingPacketInterface;
import com.melvenia.ialert.sensor.model.ITTPressureThreshold;
import com.melvenia.ialert.sensor.model.ITTPressureThresholds;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ITTPressureGetThresholdsCommand extends ITTPressureCommand {

    /**
     * Holds the values read so far. It is created in the constructor, so the getter never returns
     * null, though after a failure the set may be partial.
     */
    private ITTPressureThresholds pressureThresholds;
    /**
     * Each of these fields is null when the service lacks that characteristic. A null one is
     * detected only when the chain reaches it, through readNextOrStop.
     */
    BluetoothGattCharacteristic alarmHighCharacteristic;
    BluetoothGattCharacteristic warningHighCharacteristic;
    BluetoothGattCharacteristic warningLowCharacteristic;
    BluetoothGattCharacteristic alarmLowCharacteristic;

    public ITTPressureGetThresholdsCommand() {
        super();

        this.pressureThresholds = new ITTPressureThresholds();
    }

    @Override
    List<UUID> commandServicesUUIDs() {
        List<UUID> uuidArrayList = new ArrayList<>();
        uuidArrayList.add(ITTUUID.itt_PressureSensorDataService());
        return uuidArrayList;
    }

    @Override
    List<UUID> commandCharacteristicUUIDsForService(UUID serviceUUID) {
        if (serviceUUID != null && serviceUUID.equals(ITTUUID.itt_PressureSensorDataService())){
            List<UUID> characteristicUUIDsArrayList = new ArrayList<>();
            // Only alarm high is the command characteristic; the other three are fetched in
            // didDiscoverCommandCharacteristic.
            characteristicUUIDsArrayList.add(ITTUUID.itt_PressureSensorThresholdAlarmHigh());
            return characteristicUUIDsArrayList;
        }

        return null;
    }

    @Override
    void didDiscoverCommandCharacteristic(BluetoothGattCharacteristic commandCharacteristic, BluetoothGattService gattService) {
        this.alarmHighCharacteristic = commandCharacteristic;
        this.warningHighCharacteristic = gattService.getCharacteristic(ITTUUID.itt_PressureSensorThresholdWarningHigh());
        this.warningLowCharacteristic = gattService.getCharacteristic(ITTUUID.itt_PressureSensorThresholdWarningLow());
        this.alarmLowCharacteristic = gattService.getCharacteristic(ITTUUID.itt_PressureSensorThresholdAlarmLow());

        // Only the first read is started here. Each later read starts from the previous read's
        // callback, so only one read is outstanding at any time.
        mGatt.readCharacteristic(alarmHighCharacteristic);

        mStatus = ITTBLECommandStatus.Receiving;
        commandStatusDidUpdate(mStatus, "Receiving", false);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);

        // The sensor-time read handled by the base class matches none of these branches and is
        // ignored here. The null checks keep a missing characteristic from being compared.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (alarmHighCharacteristic != null && characteristic.getUuid().equals(alarmHighCharacteristic.getUuid())) {
                byte[] rawThresholdData = characteristic.getValue();

                // If the data fail validation, the chain stops at this step: no further read is
                // issued, the completion callback gets InvalidThreshold and the connection is
                // closed.
                if (ITTPressureThreshold.arePressureThresholdDataValid(rawThresholdData)) {
                    ITTPressureThreshold pressureThreshold = ITTPressureThreshold.recordWithData(rawThresholdData,
                            (ITTPressureSensorAdvertisingPacketInterface) packet);

                    pressureThresholds.setAlarmHighPressureThreshold(pressureThreshold);

                    // Example: if the service lacks warning high, alarm high is stored and then
                    // readNextOrStop ends the command with OperationNotSupported.
                    readNextOrStop(warningHighCharacteristic);
                } else {
                    stopReading(ITTBLECommandExecutor.ITTBLECommandErrorStatus.InvalidThreshold);
                }
            } else if (warningHighCharacteristic != null && characteristic.getUuid().equals(warningHighCharacteristic.getUuid())) {
                byte[] rawThresholdData = characteristic.getValue();

                if (ITTPressureThreshold.arePressureThresholdDataValid(rawThresholdData)) {
                    ITTPressureThreshold pressureThreshold = ITTPressureThreshold.recordWithData(rawThresholdData,
                            (ITTPressureSensorAdvertisingPacketInterface) packet);

                    pressureThresholds.setWarningHighPressureThreshold(pressureThreshold);

                    readNextOrStop(warningLowCharacteristic);
                } else {
                    stopReading(ITTBLECommandExecutor.ITTBLECommandErrorStatus.InvalidThreshold);
                }
            } else if (warningLowCharacteristic != null && characteristic.getUuid().equals(warningLowCharacteristic.getUuid())) {
                byte[] rawThresholdData = characteristic.getValue();

                if (ITTPressureThreshold.arePressureThresholdDataValid(rawThresholdData)) {
                    ITTPressureThreshold pressureThreshold = ITTPressureThreshold.recordWithData(rawThresholdData,
                            (ITTPressureSensorAdvertisingPacketInterface) packet);

                    pressureThresholds.setWarningLowPressureThreshold(pressureThreshold);

                    readNextOrStop(alarmLowCharacteristic);
                } else {
                    stopReading(ITTBLECommandExecutor.ITTBLECommandErrorStatus.InvalidThreshold);
                }
            } else if (alarmLowCharacteristic != null && characteristic.getUuid().equals(alarmLowCharacteristic.getUuid())) {
                byte[] rawThresholdData = characteristic.getValue();

                if (ITTPressureThreshold.arePressureThresholdDataValid(rawThresholdData)) {
                    ITTPressureThreshold pressureThreshold = ITTPressureThreshold.recordWithData(rawThresholdData,
                            (ITTPressureSensorAdvertisingPacketInterface) packet);

                    pressureThresholds.setAlarmLowPressureThreshold(pressureThreshold);

                    // Only a complete set finishes the command here.
                    if (pressureThresholds.isComplete()) {
                        notifyIoTDelegateWithData(pressureThresholds.getRecordData());

                        // Sets the base iAlertResponse, which is the response passed below.
                        this.iAlertResponse = this.pressureThresholds;

                        mStatus = ITTBLECommandStatus.Disconnected;
                        commandStatusDidUpdate(mStatus, "Disconnected", false);

                        runCompletionCallbackWithError(null, iAlertResponse);

                        closeConnection();
                    }
                } else {
                    stopReading(ITTBLECommandExecutor.ITTBLECommandErrorStatus.InvalidThreshold);
                }
            }
        }
    }

    /**
     * A null argument means the service lacks the next characteristic in the chain.
     */
    private void readNextOrStop(BluetoothGattCharacteristic nextCharacteristic) {
        if (nextCharacteristic != null) {
            mGatt.readCharacteristic(nextCharacteristic);
        } else {
            stopReading(ITTBLECommandExecutor.ITTBLECommandErrorStatus.OperationNotSupported);
        }
    }

    /**
     * Disconnect is false, so the completion handler receives the given error instead of mStatus,
     * with a null response. The connection is closed normally, not forced.
     */
    private void stopReading(ITTBLECommandExecutor.ITTBLECommandErrorStatus error) {
        mStatus = ITTBLECommandStatus.Disconnected;
        commandStatusDidUpdate(mStatus, "Disconnected", false);
        runCompletionCallbackWithError(error, null);
        closeConnection();
    }

    /**
     * After a failure the returned set may hold only the thresholds read before it.
     */
    public ITTPressureThresholds getPressureThresholds() {
        return pressureThresholds;
    }
}
