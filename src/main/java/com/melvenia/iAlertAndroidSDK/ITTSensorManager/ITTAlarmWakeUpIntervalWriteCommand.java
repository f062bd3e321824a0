/*
 * Writes a new alarm wake-up interval, given in minutes, to an iAlert sensor over Bluetooth LE.
 * The constructor and both validation methods bound the value to 1–5 minutes. The command asks for
 * the wake-up-interval characteristic of the primary service and writes a 5-byte payload once it
 * is discovered. It finishes on the matching write confirmation: it optionally logs, sets the
 * status to Disconnected, reports the minutes through the success callback and closes the
 * connection.
 */
package com.melvenia.iAlertAndroidSDK.ITTSensorManager;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.melvenia.ialert.sensor.model.ITTLEPacket;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class ITTAlarmWakeUpIntervalWriteCommand extends ITTiAlertCommand {

    private android.bluetooth.BluetoothGattCharacteristic genericCharacteristic;

    private int alarmWakeUpIntervalInMinutes;

    /**
     * Throws IllegalArgumentException outside 1 to 5, so every instance holds a valid interval.
     */
    public ITTAlarmWakeUpIntervalWriteCommand(int _alarmWakeUpIntervalInMinutes) {
        super();

        if (!isAlarmWakeUpIntervalInMinutesValid(_alarmWakeUpIntervalInMinutes))
            throw new IllegalArgumentException("alarmWakeUpIntervalInMinutes cannot be less than 1 minute or more than 5 minutes");
        alarmWakeUpIntervalInMinutes = _alarmWakeUpIntervalInMinutes;
    }

    @Override
    /* package */boolean isCommandValidAndCompatibleWithPacket(List<ITTBLECommandExecutor.ITTBLECommandErrorStatus> outputErrorStatusArrayList, ITTLEPacket lePacket) {

        boolean isCommandCompatibleWithPacket = super.isCommandValidAndCompatibleWithPacket(outputErrorStatusArrayList, lePacket);
        boolean isCommandValid = true;

        // Check if alarm wake up interval in minutes is valid
        if (!isAlarmWakeUpIntervalInMinutesValid(alarmWakeUpIntervalInMinutes)) {
            isCommandValid = false;
            outputErrorStatusArrayList.add(ITTBLECommandExecutor.ITTBLECommandErrorStatus.InvalidAlarmWakeUpInterval);
        }

        // Check iAlert 2 V3 compatibility
        isCommandValid = isCommandIAlert2V3CompatibleWithPacket(outputErrorStatusArrayList, lePacket) ? isCommandValid : false;

        return isCommandCompatibleWithPacket && isCommandValid;

    }

    @Override
    public boolean isCommandValidAndCompatibleWithPacket(ITTLEPacket lePacket) {

        boolean isCommandCompatibleWithPacket = super.isCommandValidAndCompatibleWithPacket(lePacket);
        boolean isCommandValid = true;

        // Check if alarm wake up interval in minutes is valid
        if (!isAlarmWakeUpIntervalInMinutesValid(alarmWakeUpIntervalInMinutes)) {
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
        // Only the primary iAlert service yields the wake-up-interval characteristic; other or
        // null services get null, not an empty list.
        if ((serviceUUID != null) && (serviceUUID.equals(ITTUUID.itt_iAlertPrimaryService()) == true)) {

            List<java.util.UUID> temp = new ArrayList<java.util.UUID>();
            temp.add(ITTUUID.itt_alarmWakeUpInterval());

            return temp;
        }

        return null;
    }

    @Override
    void didDiscoverCommandCharacteristic(android.bluetooth.BluetoothGattCharacteristic genericCharacteristic, BluetoothGattService service) {
        // Kept so onCharacteristicWrite can match the confirmation by UUID.
        this.genericCharacteristic = genericCharacteristic;

        // Write AlarmWakeUp Interval
        byte[] writeValue = alarmWakeUpIntervalToByteArray();
        this.genericCharacteristic.setValue(writeValue);
        mGatt.writeCharacteristic(this.genericCharacteristic);

        // Sending for AlarmWakeUp Interval
        mStatus = ITTBLECommand.ITTBLECommandStatus.Sending;
        // Sending is reported as soon as the write is issued; the outcome arrives later through
        // onCharacteristicWrite.
        commandStatusDidUpdate(mStatus, "Sending", false);
    }

    @Override
    public void onCharacteristicWrite(android.bluetooth.BluetoothGatt gatt,
                                      android.bluetooth.BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);

        // Failed writes, and writes to other characteristics, do nothing here beyond the
        // superclass handling.
        if (status == BluetoothGatt.GATT_SUCCESS && genericCharacteristic != null && characteristic.getUuid().equals(genericCharacteristic.getUuid())) {
            // Check Did Write AlarmWakeUp Interval
            if (!disableLogs)
                Log.d("Bluetooth connection", "Did Write AlarmWakeUp Interval: ");

            // The response is the caller's minutes, not the scaled value that was written.
            iAlertResponse = alarmWakeUpIntervalInMinutes;

            // Disconnected for AlarmWakeUp Interval
            mStatus = ITTBLECommand.ITTBLECommandStatus.Disconnected;
            commandStatusDidUpdate(mStatus, "Disconnected", false);

            // Do Success Callback
            runCompletionCallbackWithError(null, iAlertResponse);

            // Closed last, after listeners have seen Disconnected and the callback has received a
            // null error.
            closeConnection();
        }
    }

    private byte[] alarmWakeUpIntervalToByteArray() {
        // The payload is the low byte of 232 (0xE8, index 1 of a big-endian short), then the
        // scaled interval as four big-endian bytes; 3 minutes scales to 36, giving E8 00 00 00 24.
        byte[] resultTemp = new byte[5];
        byte[] bleRegValueBytes = ByteBuffer.allocate(2).putShort((short) 232).array();
        byte bleRegValue = bleRegValueBytes[1];
        byte[] alarmWakeUpIntervalBytes = ByteBuffer.allocate(4).putInt(getAlarmWakeUpInterval()).array();

        resultTemp[0] = bleRegValue;
        resultTemp[1] = alarmWakeUpIntervalBytes[0];
        resultTemp[2] = alarmWakeUpIntervalBytes[1];
        resultTemp[3] = alarmWakeUpIntervalBytes[2];
        resultTemp[4] = alarmWakeUpIntervalBytes[3];

        return resultTemp;
    }

    private int getAlarmWakeUpInterval() {
        // Minutes times 12; the 5-minute maximum gives 60 (0x3C), so only the last payload byte is
        // ever non-zero.
        return alarmWakeUpIntervalInMinutes * 12;
    }

    public int getAlarmWakeUpIntervalInMinutes() {
        return alarmWakeUpIntervalInMinutes;
    }

    public static boolean isAlarmWakeUpIntervalInMinutesValid(int _alarmWakeUpIntervalInMinutes) {
        // Inclusive bounds: 1 and 5 pass, 0 and 6 fail.
        if ((_alarmWakeUpIntervalInMinutes >= 1) && (_alarmWakeUpIntervalInMinutes <= 5))
            return true;
        else
            return false;
    }

    @Override
    public boolean mustBeExecutedLast() {
        return true;
    }
}
