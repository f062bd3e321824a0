/*
 * Writes a new acquisition rate, given in minutes, to an iAlert sensor over Bluetooth LE. The
 * constructor and both validation methods bound the value to 1–60 minutes. The command asks for
 * the acquisition-rate characteristic of the primary service and writes a 5-byte payload to it
 * once it is discovered. It finishes when the matching write confirmation arrives: the status
 * becomes Disconnected, the success callback gets the minutes, and the connection is closed.
 */
package com.melvenia.iAlertAndroidSDK.ITTSensorManager;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;

import com.melvenia.ialert.sensor.model.ITTLEPacket;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class ITTAcquisitionRateWriteCommand extends ITTiAlertCommand {

    private android.bluetooth.BluetoothGattCharacteristic genericCharacteristic;

    private int acquisitionRateInMinutes;

    /**
     * Throws IllegalArgumentException for out-of-range values, so every instance holds 1 to 60
     * minutes.
     */
    public ITTAcquisitionRateWriteCommand(int _acquisitionRateInMinutes) {
        super();

        if (!isAcquisitionRateInMinutesValid(_acquisitionRateInMinutes)) {
            throw new IllegalArgumentException("acquisitionRateInMinutes cannot be less than 1 minute or more than 60 minutes");
        }
        acquisitionRateInMinutes = _acquisitionRateInMinutes;
    }

    @Override
    /* package */boolean isCommandValidAndCompatibleWithPacket(List<ITTBLECommandExecutor.ITTBLECommandErrorStatus> outputErrorStatusArrayList, ITTLEPacket lePacket) {
        boolean isCommandCompatibleWithPacket = super.isCommandValidAndCompatibleWithPacket(outputErrorStatusArrayList, lePacket);
        boolean isCommandValid = true;

        // Check if acquisitionRateInMinutes is valid
        if (!isAcquisitionRateInMinutesValid(acquisitionRateInMinutes)) {
            isCommandValid = false;
            outputErrorStatusArrayList.add(ITTBLECommandExecutor.ITTBLECommandErrorStatus.InvalidAcquisitionRate);
        }

        // Check iAlert 2 V3 compatibility
        isCommandValid = isCommandIAlert2V3CompatibleWithPacket(outputErrorStatusArrayList, lePacket) ? isCommandValid : false;

        return isCommandCompatibleWithPacket && isCommandValid;
    }

    @Override
    public boolean isCommandValidAndCompatibleWithPacket(ITTLEPacket lePacket) {
        boolean isCommandCompatibleWithPacket = super.isCommandValidAndCompatibleWithPacket(lePacket);
        boolean isCommandValid = true;

        // Check if acquisitionRateInMinutes is valid
        if (!isAcquisitionRateInMinutesValid(acquisitionRateInMinutes)) {
            isCommandValid = false;
        }

        // Check iAlert 2 V3 compatibility
        isCommandValid = isCommandIAlert2V3CompatibleWithPacket(lePacket) ? isCommandValid : false;

        return isCommandCompatibleWithPacket && isCommandValid;
    }

    @Override
    List<java.util.UUID> commandServicesUUIDs() {
        return new ArrayList<java.util.UUID>();
    }

    @Override
    List<java.util.UUID> commandCharacteristicUUIDsForService(java.util.UUID serviceUUID) {
        if ((serviceUUID != null) && (serviceUUID.equals(ITTUUID.itt_iAlertPrimaryService()) == true)) {
            List<java.util.UUID> temp = new ArrayList<java.util.UUID>();
            temp.add(ITTUUID.itt_acquisitionRate());

            return temp;
        }

        return null;
    }

    @Override
    void didDiscoverCommandCharacteristic(android.bluetooth.BluetoothGattCharacteristic genericCharacteristic, BluetoothGattService service) {
        // Kept so onCharacteristicWrite can match the confirmation by UUID.
        this.genericCharacteristic = genericCharacteristic;

        // Write AcquisitionRate
        this.genericCharacteristic.setValue(acquisitionRateToByteArray());
        mGatt.writeCharacteristic(this.genericCharacteristic);

        // Sending for AcquisitionRate
        mStatus = ITTBLECommand.ITTBLECommandStatus.Sending;
        commandStatusDidUpdate(mStatus, "Sending", false);
    }

    @Override
    public void onCharacteristicWrite(android.bluetooth.BluetoothGatt gatt,
                                      android.bluetooth.BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);

        // Failed writes, and writes to other characteristics, do nothing here beyond the
        // superclass handling.
        if (status == BluetoothGatt.GATT_SUCCESS && genericCharacteristic != null && characteristic.getUuid().equals(genericCharacteristic.getUuid())) {
            // The response is the caller's minutes, not the scaled value that was written.
            iAlertResponse = acquisitionRateInMinutes;

            // Disconnected for AcquisitionRate
            mStatus = ITTBLECommand.ITTBLECommandStatus.Disconnected;
            commandStatusDidUpdate(mStatus, "Disconnected", false);

            // Do Success Callback
            runCompletionCallbackWithError(null, iAlertResponse);

            closeConnection();
        }
    }

    private byte[] acquisitionRateToByteArray() {
        // The payload is the low byte of 231 (0xE7, index 1 of a big-endian short), then the
        // scaled rate as four big-endian bytes; 5 minutes scales to 60, giving E7 00 00 00 3C.
        byte[] resultTemp = new byte[5];
        byte[] bleRegValueBytes = ByteBuffer.allocate(2).putShort((short) 231).array();
        byte bleRegValue = bleRegValueBytes[1];
        byte[] acquisitionRateBytes = ByteBuffer.allocate(4).putInt(getAcquisitionRate()).array();

        resultTemp[0] = bleRegValue;
        resultTemp[1] = acquisitionRateBytes[0];
        resultTemp[2] = acquisitionRateBytes[1];
        resultTemp[3] = acquisitionRateBytes[2];
        resultTemp[4] = acquisitionRateBytes[3];

        return resultTemp;
    }

    private int getAcquisitionRate() {
        // Minutes times 12; the 60-minute maximum gives 720 (0x02D0), so the top two rate bytes
        // are always zero.
        return acquisitionRateInMinutes * 12;
    }

    public int getAcquisitionRateInMinutes() {
        return acquisitionRateInMinutes;
    }

    /**
     * Inclusive bounds: 1 and 60 pass, 0 and 61 fail.
     */
    public static boolean isAcquisitionRateInMinutesValid(int _acquisitionRateInMinutes) {
        if ((_acquisitionRateInMinutes >= 1) && (_acquisitionRateInMinutes <= 60))
            return true;
        else
            return false;
    }

    @Override
    public boolean mustBeExecutedLast() {
        return true;
    }
}
