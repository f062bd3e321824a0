/*
 * Writes a new acquisition interval, given in minutes, to the acquisition rate characteristic of
 * the pressure data service. The minutes are checked to lie between 1 and 60 at construction and
 * again during validation. The value written is the minute count times 12, as two little-endian
 * bytes. Once the write succeeds, the delegate receives those same bytes, and the completion
 * callback receives the minute count. The status then moves to Disconnected and the connection is
 * closed.
 */
package com.melvenia.iAlertAndroidSDK.ITTSensorManager;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.melvenia.ialert.sensor.model.ITTLEPacket;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ITTPressureSetAcquisitionRateCommand extends ITTPressureCommand {

    private BluetoothGattCharacteristic acquisitionRateCharacteristic;
    /**
     * Always within 1 to 60, because the constructor rejects anything else.
     */
    private int acquisitionRateInMinutes;
    /**
     * Set when the value is written, so the write callback can pass the delegate the exact bytes
     * sent. It is null before then.
     */
    private byte[] acquisitionRateBytes;

    public ITTPressureSetAcquisitionRateCommand(int acquisitionRateInMinutes) {
        super();
        if (!isAcquisitionRateInMinutesValid(acquisitionRateInMinutes))
            throw new IllegalArgumentException("acquisitionRateInMinutes cannot be less than 1 minute or more than 60 minutes");
        this.acquisitionRateInMinutes = acquisitionRateInMinutes;
    }

    @Override
    boolean isCommandValidAndCompatibleWithPacket(List<ITTBLECommandExecutor.ITTBLECommandErrorStatus> errorStatus, ITTLEPacket packet) {
        boolean isValid = super.isCommandValidAndCompatibleWithPacket(errorStatus, packet);
        boolean isIntervalValid = isAcquisitionRateInMinutesValid(acquisitionRateInMinutes);
        if (!isIntervalValid) errorStatus.add(ITTBLECommandExecutor.ITTBLECommandErrorStatus.InvalidAcquisitionRate);
        return isValid && isIntervalValid;
    }

    @Override
    public boolean isCommandValidAndCompatibleWithPacket(ITTLEPacket packet) {
        boolean isValid = super.isCommandValidAndCompatibleWithPacket(packet);
        boolean isIntervalValid = isAcquisitionRateInMinutesValid(acquisitionRateInMinutes);
        return isValid && isIntervalValid;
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
            list.add(ITTUUID.itt_PressureSensorAcquisitionRate());
            return list;
        }
        return null;
    }

    @Override
    void didDiscoverCommandCharacteristic(BluetoothGattCharacteristic characteristic, BluetoothGattService service) {
        acquisitionRateCharacteristic = characteristic;
        // Write to the acquisition rate characteristic
        acquisitionRateCharacteristic.setValue(acquisitionRateToByteArray());
        mGatt.writeCharacteristic(acquisitionRateCharacteristic);
        mStatus = ITTBLECommandStatus.Sending;
        commandStatusDidUpdate(mStatus, "Sending", false);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (acquisitionRateCharacteristic != null && characteristic.getUuid().equals(acquisitionRateCharacteristic.getUuid())) {
                // The completion callback reports the rate in minutes, not the encoded value that
                // was written.
                iAlertResponse = Integer.valueOf(acquisitionRateInMinutes);
                notifyIoTDelegateWithData(getAcquisitionRateBytes());
                mStatus = ITTBLECommandStatus.Disconnected;
                commandStatusDidUpdate(mStatus, "Disconnected", false);
                runCompletionCallbackWithError(null, iAlertResponse);
                closeConnection();
            }
        }
    }


    private byte[] acquisitionRateToByteArray() {
        // Encodes minutes × 12 as a two-byte little-endian short. For example, 5 minutes gives 60,
        // sent as 3C 00. The 1 to 60 range keeps the value between 12 and 720, which fits in a
        // short.
        acquisitionRateBytes = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) getAcquisitionRate()).array();
        return acquisitionRateBytes;
    }

    private int getAcquisitionRate() {
        return acquisitionRateInMinutes * 12;
    }

    private byte[] getAcquisitionRateBytes() {
        return acquisitionRateBytes;
    }

    public int getAcquisitionRateInMinutes(){
        return acquisitionRateInMinutes;
    }

    /**
     * Inclusive range check shared by the constructor and both validation overrides. Being static,
     * it can be called before a command is constructed.
     */
    public static boolean isAcquisitionRateInMinutesValid(int acquisitionRateInMinutes) {
        return (acquisitionRateInMinutes >= 1 && acquisitionRateInMinutes <= 60);
    }

    @Override
    public boolean mustBeExecutedLast() {
        return true;
    }
}
