/*
 * Writes a caller-supplied OHS system structure to the sensor, reads it back, checks it and
 * reports the result. didDiscoverCommandCharacteristic writes the bytes, and onCharacteristicWrite
 * parses what was written and starts a read. onCharacteristicRead then validates the read bytes,
 * notifies the IoT delegate with the combined structure and calls closeConnectionWithError.
 * OHSSystemStructureCharacteristic is shared by these steps: until discovery sets it, both GATT
 * callbacks pass everything to the superclass. iAlertResponse and the inherited OHSSystemStructure
 * are updated after the write and again after the read.
 */
package com.melvenia.iAlertAndroidSDK.ITTSensorManager;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.melvenia.ialert.sensor.model.ITTLEPacket;
import com.melvenia.ialert.sensor.model.ITTiAlert3AdvertisingPacketInterface;
import com.melvenia.ialert.sensor.model.ITTiAlert3CombinedSystemStructure;
import com.melvenia.ialert.sensor.model.ITTiAlert3OHSAdvertisingPacket;
import com.melvenia.ialert.sensor.model.ITTiAlert3OHSMutableSystemStructure;
import com.melvenia.ialert.sensor.model.ITTiAlert3OHSSystemStructure;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * This command is used to write the OHS system structure to an BLE sensor's memory
 */
public class ITTiAlert3OHSSystemStructureWriteCommand extends ITTiAlert3Command  {

    /**
     * Set only on discovery, it switches the GATT callbacks from the superclass's handling to this
     * command's.
     */
    BluetoothGattCharacteristic OHSSystemStructureCharacteristic;

    private ITTiAlert3OHSMutableSystemStructure OHSSystemStructureToWrite;

    /**
     * Creates a writer command to write an OHS system structure to a BLE sensor
     *
     * @param OHSSystemStructureToWrite The system structure to write to the OHS
     *
     * @throws IllegalArgumentException if the OHS system structure is null
     */
    public ITTiAlert3OHSSystemStructureWriteCommand (ITTiAlert3OHSMutableSystemStructure OHSSystemStructureToWrite) {

        // Rejected at construction so that discovery never writes from a null structure.
        if(OHSSystemStructureToWrite == null)
            throw new IllegalArgumentException("Oil Health Sensor SystemStructure cannot be null");

        this.OHSSystemStructureToWrite = OHSSystemStructureToWrite;
    }

    @Override
    public boolean isCommandValidAndCompatibleWithPacket(ITTLEPacket packet) {

        boolean validAndCompatible = super.isCommandValidAndCompatibleWithPacket(packet);
        if(validAndCompatible == false)
        {
            return false;
        }

        // Both flags start true, so non-OHS packets are judged by the base check alone.
        boolean fillMode = true;
        boolean ohsPresent = true;
        ITTLEPacket.SensorType packetType = packet.getPeripheralType();

        // The cast happens only after the type test confirms an OHS packet; a sensor in fill mode
        // makes the command invalid.
        if(packetType == ITTLEPacket.SensorType.OHS && ((ITTiAlert3OHSAdvertisingPacket) packet).isInFillMode())
            fillMode = false;
        // An OHS packet that reports no OHS present also makes the command invalid.
        if(packetType == ITTLEPacket.SensorType.OHS && !((ITTiAlert3OHSAdvertisingPacket) packet).isOhsPresent())
            ohsPresent = false;

        return validAndCompatible && fillMode && ohsPresent;
    }

    @Override
    List<UUID> commandServicesUUIDs() {
        List<UUID> services = new ArrayList<>();
        return services;
    }

    @Override
    List<UUID> commandCharacteristicUUIDsForService (UUID serviceUUID) {

        // Null for any service but the primary one, where only the OHS system structure
        // characteristic is wanted.
        if(serviceUUID == null || !serviceUUID.equals(ITTUUID.itt_iAlert3PrimaryService()))
            return null;

        List<UUID> characteristics = new ArrayList<>();

        characteristics.add(ITTUUID.itt_iAlert3OHSSystemStructure());

        return characteristics;
    }

    @Override
    void didDiscoverCommandCharacteristic(BluetoothGattCharacteristic characteristic, BluetoothGattService service)
    {
        // We store the System Structure characteristic using our own member from now on
        OHSSystemStructureCharacteristic = characteristic;

        // The currently held OHS structure, inherited and possibly null, is handed to the
        // structure being written before its bytes are taken for the write.
        OHSSystemStructureToWrite.setLastValidSystemStructure(OHSSystemStructure);

        OHSSystemStructureCharacteristic.setValue(OHSSystemStructureToWrite.getRecordData());
        mGatt.writeCharacteristic(OHSSystemStructureCharacteristic);

        // Status moves to Sending once the write is issued; the outcome arrives in
        // onCharacteristicWrite.
        mStatus = ITTBLECommand.ITTBLECommandStatus.Sending;
        commandStatusDidUpdate(mStatus,"Sending",false);

        addCommandLog("Writing OHS system structure  at: "+new Date());
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status)
    {
        // Before discovery, writes belong to the superclass's own flow.
        if(OHSSystemStructureCharacteristic == null)
        {
            super.onCharacteristicWrite(gatt, characteristic, status);
            return;
        }

        if(status == BluetoothGatt.GATT_SUCCESS)
        {

            // Writes to other characteristics, or writes that arrive with no current OHS
            // structure, are ignored and leave the command waiting.
            if(OHSSystemStructure == null || !characteristic.getUuid().equals(OHSSystemStructureCharacteristic.getUuid()))
                return;

            currentDate = new Date();

            // The written bytes are parsed with a fresh date and become both the current structure
            // and the response until the read-back replaces them.
            final ITTiAlert3OHSSystemStructure OHSsystemStructure = ITTiAlert3OHSSystemStructure.recordWithData(characteristic.getValue(), (ITTiAlert3AdvertisingPacketInterface) packet, currentDate);

            if(disableLogs==false)
                Log.d("Bluetooth connection","Did Write OHS System Structure: "+ OHSsystemStructure.toString() );

            OHSSystemStructure = OHSsystemStructure;

            iAlertResponse = OHSSystemStructure;

            addCommandLog("Did Write OHS system structure at: " +new Date());

                // The read-back reply is handled in onCharacteristicRead.
                readOHSSystemStructureAfterWriting();
        }
        else
        {
            // Failed writes go to the superclass's error handling.
            super.onCharacteristicWrite(gatt, characteristic, status);
            return;
        }
    }
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
    {
        if(OHSSystemStructureCharacteristic == null)
        {
            super.onCharacteristicRead(gatt, characteristic, status);
            return;
        }

        if(status == BluetoothGatt.GATT_SUCCESS)
        {

            if (characteristic == null || !characteristic.getUuid().equals(OHSSystemStructureCharacteristic.getUuid()))
                return;

            // Invalid read-back data ends the command: status goes to
            // DisconnectedDueToInvalidData, and this method calls no completion callback.
            if (!ITTiAlert3OHSSystemStructure.areSystemStructureDataValid(characteristic.getValue())) {
                mStatus = ITTBLECommand.ITTBLECommandStatus.DisconnectedDueToInvalidData;

                Log.d("Bluetooth connection", "Disconnected after reading invalid OHS system structure data");

                addCommandLog("Disconnected after reading invalid OHS system structure data");
                commandStatusDidUpdate(mStatus, "Disconnected",false);
                // Inside a compound command, the owning compound command gets the log and the
                // status update with the last argument true. Otherwise this command reports
                // Disconnected itself with true.
                if(isPartOfACompoundCommand())
                {
                    ((ITTBLECompoundCommand) closeConnectionDelegate).addCommandLog("Disconnected after reading invalid OHS system structure data");
                    ((ITTBLECompoundCommand) closeConnectionDelegate).commandStatusDidUpdate(mStatus, "Disconnected",true);
                }
                else {
                    mStatus = ITTBLECommand.ITTBLECommandStatus.Disconnected;
                    commandStatusDidUpdate(mStatus, "Disconnected",true);
                }

                return;
            }

            currentDate = new Date();

            OHSSystemStructure = ITTiAlert3OHSSystemStructure.recordWithData(characteristic.getValue(), (ITTiAlert3AdvertisingPacketInterface) packet, currentDate);

            // The IoT delegate receives the main system structure and the new OHS structure
            // combined.
            notifyIoTDelegateWithData(ITTiAlert3CombinedSystemStructure.getRecordAndExtraInfoData(systemStructure, OHSSystemStructure));

            iAlertResponse = OHSSystemStructure;

            // A null error status means success: Completed is reported before Disconnected, and
            // the callback gets the response.
            closeConnectionWithError(null);
        }
        else
        {
            super.onCharacteristicRead(gatt, characteristic, status);
        }
    }

    void readOHSSystemStructureAfterWriting()
    {
        mGatt.readCharacteristic(OHSSystemStructureCharacteristic);
        mStatus = ITTBLECommand.ITTBLECommandStatus.Receiving;
        commandStatusDidUpdate(mStatus,"Receiving",false);
    }

    void closeConnectionWithError(ITTBLECommandExecutor.ITTBLECommandErrorStatus errorStatus)
    {
        // Completed is reported only on success; Disconnected is reported in both cases.
        if(errorStatus==null) {
            mStatus = ITTBLECommand.ITTBLECommandStatus.Completed;
            commandStatusDidUpdate(mStatus, "Completed",false);
        }
        mStatus = ITTBLECommand.ITTBLECommandStatus.Disconnected;
        commandStatusDidUpdate(mStatus,"Disconnected",false);

        // On error the callback receives null instead of the response.
        if(errorStatus==null)
            runCompletionCallbackWithError(errorStatus,iAlertResponse);
        else
            runCompletionCallbackWithError(errorStatus,null);

        // Logs are handed over before the connection is closed.
        callCommandLoggingHandler();

        closeConnection();
    }

    public ITTiAlert3OHSMutableSystemStructure getOHSSystemStructureToWrite() {
        return OHSSystemStructureToWrite;
    }

    public ITTiAlert3OHSSystemStructure getiAlertResponse() {
        return (ITTiAlert3OHSSystemStructure) iAlertResponse;
    }
}
