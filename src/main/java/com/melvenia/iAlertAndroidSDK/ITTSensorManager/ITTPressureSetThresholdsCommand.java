/*
 * Writes one pressure threshold, picked by the subclass through getThresholdUUID, and then reads
 * back the other three thresholds so all four are known. didDiscoverCommandCharacteristic lists
 * the three other characteristics and issues the write. onCharacteristicWrite records the written
 * value and starts the first read. Each onCharacteristicRead records a value and issues the next
 * read. After the last read, the four thresholds go to the delegate, the completion callback gets
 * the written threshold, and the connection closes. Because of this call order, each read depends
 * on the previous callback having run.
 */
package com.melvenia.iAlertAndroidSDK.ITTSensorManager;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.melvenia.ialert.sensor.model.ITTLEPacket;
import com.melvenia.ialert.sensor.model.ITTPressureMutableThreshold;
import com.melvenia.ialert.sensor.model.ITTPressureSensorAdvertisingPacketInterface;
import com.melvenia.ialert.sensor.model.ITTPressureThreshold;
import com.melvenia.ialert.sensor.model.ITTPressureThresholds;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public abstract class ITTPressureSetThresholdsCommand extends ITTPressureCommand {
    /**
     * Validated at construction and checked again by both validation overrides. It is both the
     * value written and the value reported to the completion callback.
     */
    private ITTPressureMutableThreshold threshold;
    /**
     * The three threshold characteristics other than the one being written, in the order of
     * thresholdCharacteristicsUUIDs. They are read one after another.
     */
    private List<BluetoothGattCharacteristic> remainingThresholdCharacteristics;
    BluetoothGattCharacteristic thresholdCharacteristic;
    /**
     * Fixed order: alarm high, warning high, warning low, alarm low. setPressureThreshold maps
     * positions 0 to 3 onto this order, so reordering the list would store thresholds in the wrong
     * slots.
     */
    private static List<UUID> thresholdCharacteristicsUUIDs = new ArrayList<>();
    /**
     * Collects all four thresholds: the written one plus the three read back. It is sent to the
     * delegate only when isComplete reports true.
     */
    private ITTPressureThresholds pressureThresholds;

    static {
        thresholdCharacteristicsUUIDs.add(ITTUUID.itt_PressureSensorThresholdAlarmHigh());
        thresholdCharacteristicsUUIDs.add(ITTUUID.itt_PressureSensorThresholdWarningHigh());
        thresholdCharacteristicsUUIDs.add(ITTUUID.itt_PressureSensorThresholdWarningLow());
        thresholdCharacteristicsUUIDs.add(ITTUUID.itt_PressureSensorThresholdAlarmLow());
    }


    public ITTPressureSetThresholdsCommand(ITTPressureMutableThreshold threshold) {
        super();
        if (threshold == null)
            throw new IllegalArgumentException("Threshold cannot be null");
        // Rejecting bad data here means every command object holds a threshold that passed the
        // raw-data check before anything is sent.
        if (!ITTPressureThreshold.arePressureThresholdDataValid(threshold.getRecordData()))
            throw new IllegalArgumentException("Threshold contains invalid raw data");

        this.threshold = threshold;
        remainingThresholdCharacteristics = new ArrayList<>();
        pressureThresholds = new ITTPressureThresholds();
    }

    @Override
    boolean isCommandValidAndCompatibleWithPacket(List<ITTBLECommandExecutor.ITTBLECommandErrorStatus> errorStatus, ITTLEPacket packet) {
        // Both checks always run, so InvalidThreshold is added alongside any errors the base check
        // records.
        boolean isValid = super.isCommandValidAndCompatibleWithPacket(errorStatus, packet);
        boolean isThresholdValid = (threshold != null && ITTPressureThreshold.arePressureThresholdDataValid(threshold.getRecordData()));
        if (!isThresholdValid) errorStatus.add(ITTBLECommandExecutor.ITTBLECommandErrorStatus.InvalidThreshold);
        return isValid && isThresholdValid;
    }

    @Override
    public boolean isCommandValidAndCompatibleWithPacket(ITTLEPacket packet) {
        boolean isValid = super.isCommandValidAndCompatibleWithPacket(packet);
        boolean isThresholdValid = (threshold != null && ITTPressureThreshold.arePressureThresholdDataValid(threshold.getRecordData()));
        return isValid && isThresholdValid;
    }

    @Override
    List<UUID> commandServicesUUIDs() {
        List<UUID> list = new ArrayList<UUID>();
        list.add(ITTUUID.itt_PressureSensorDataService());
        return list;
    }

    @Override
    List<UUID> commandCharacteristicUUIDsForService(UUID serviceUUID) {
        if (serviceUUID != null && serviceUUID.equals(ITTUUID.itt_PressureSensorDataService())) {
            List<UUID> list = new ArrayList<UUID>();
            list.add(getThresholdUUID());
            return list;
        }
        return null;
    }

    @Override
    void didDiscoverCommandCharacteristic(BluetoothGattCharacteristic characteristic, BluetoothGattService service) {
        thresholdCharacteristic = characteristic;
        UUID characteristicToRead;
        // For example, writing warning high leaves alarm high, warning low and alarm low to read
        // back, in that order.
        for (int i = 0; i < thresholdCharacteristicsUUIDs.size(); i++) {
            characteristicToRead = thresholdCharacteristicsUUIDs.get(i);
            if (!characteristicToRead.equals(getThresholdUUID()))
                remainingThresholdCharacteristics.add(service.getCharacteristic(characteristicToRead));
        }
        // Write to the threshold characteristic
        thresholdCharacteristic.setValue(threshold.getRecordData());
        mGatt.writeCharacteristic(thresholdCharacteristic);
        mStatus = ITTBLECommandStatus.Sending;
        commandStatusDidUpdate(mStatus, "Sending", false);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (thresholdCharacteristic != null && characteristic.getUuid().equals(thresholdCharacteristic.getUuid())) {
                if (!disableLogs)
                    Log.d("Bluetooth connection", "Did Write ThresholdHigh data: ");
                // The written value is stored directly rather than read back. Reading then starts
                // at the first remaining characteristic, and onCharacteristicRead continues the
                // chain.
                setPressureThreshold(thresholdCharacteristic.getUuid(), threshold);
                // Read back the other thresholds one after another
                mGatt.readCharacteristic(remainingThresholdCharacteristics.get(0));
            }
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // A read whose value fails the threshold data check stores nothing and issues no
            // further read.
            if (characteristic != null && ITTPressureThreshold.arePressureThresholdDataValid(characteristic.getValue())) {
                // This local shadows the field of the same name, which is why the field is reached
                // through this.threshold below.
                ITTPressureThreshold threshold = ITTPressureThreshold.recordWithData(characteristic.getValue(), (ITTPressureSensorAdvertisingPacketInterface) this.packet);
                setPressureThreshold(characteristic.getUuid(), threshold);
                // Adding one to the position of the characteristic just read gives the next one to
                // read. A characteristic not in the list gives -1, which restarts at position 0.
                // After the entry at position 2 the value is 3, and the chain ends.
                int indexRemainingCharacteristicsList = remainingThresholdCharacteristics.indexOf(characteristic) + 1;
                if (indexRemainingCharacteristicsList < 3) {
                    mGatt.readCharacteristic(remainingThresholdCharacteristics.get(indexRemainingCharacteristicsList));
                } else {
                    // When a threshold is still missing at this point, no notification, callback
                    // or close follows.
                    if (pressureThresholds.isComplete()) {
                        notifyIoTDelegateWithData(pressureThresholds.getRecordData());
                        // Completion reports the threshold that was written, while the four
                        // collected thresholds go to the delegate.
                        iAlertResponse = this.threshold;
                        mStatus = ITTBLECommandStatus.Disconnected;
                        commandStatusDidUpdate(mStatus, "Disconnected", false);
                        runCompletionCallbackWithError(null, iAlertResponse);
                        closeConnection();
                    }
                }
            }
        }
    }

    private void setPressureThreshold(UUID uuidThreshold, ITTPressureThreshold threshold) {
        // A UUID outside the four known thresholds gives -1 and changes nothing.
        int thresholdIndex = thresholdCharacteristicsUUIDs.indexOf(uuidThreshold);
        if (thresholdIndex == 0)
            pressureThresholds.setAlarmHighPressureThreshold(threshold);
        else if (thresholdIndex == 1)
            pressureThresholds.setWarningHighPressureThreshold(threshold);
        else if (thresholdIndex == 2)
            pressureThresholds.setWarningLowPressureThreshold(threshold);
        else if (thresholdIndex == 3)
            pressureThresholds.setAlarmLowPressureThreshold(threshold);
    }

    /**
     * Each subclass names the one characteristic that is both requested from the data service and
     * written.
     */
    abstract UUID getThresholdUUID();

    public ITTPressureMutableThreshold getThreshold() {
        return threshold;
    }
}
