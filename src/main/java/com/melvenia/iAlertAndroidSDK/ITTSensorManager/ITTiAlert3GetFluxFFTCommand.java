/*
 * Asks an iAlert 3 sensor for its stored flux FFT over the bulk data characteristic and parses the
 * reply into a flux FFT record. Both validity checks run the base checks first, then reject
 * sensors whose advertising packet reports no flux support. getCommand builds the request that is
 * sent. getExpectedBulkDataSize tells how many bytes to wait for. handleBulkData turns the
 * gathered bytes into the record that getiAlertResponse later returns.
 */
package com.melvenia.iAlertAndroidSDK.ITTSensorManager;

import com.melvenia.ialert.sensor.model.ITTLEPacket;
import com.melvenia.ialert.sensor.model.ITTiAlert3AdvertisingPacket;
import com.melvenia.ialert.sensor.model.ITTiAlert3AdvertisingPacketInterface;
import com.melvenia.ialert.sensor.model.ITTiAlert3FluxFFTTWFRecord;
import com.melvenia.ialert.sensor.model.ParserHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * This command is used to get the flux FFT stored in the iAlert 3 sensor
 */
public class ITTiAlert3GetFluxFFTCommand extends ITTiAlert3BulkCommand {

    /**
     * Null until handleBulkData receives more than 8 bytes; shorter replies leave its last value
     * in place.
     */
    ITTiAlert3FluxFFTTWFRecord iAlertResponse;

    /**
     * This variant also records why the command is refused: InvalidNotImplementedInSensor is
     * appended when the sensor lacks flux, after any reasons the base check added.
     */
    @Override
    boolean isCommandValidAndCompatibleWithPacket(List<ITTBLECommandExecutor.ITTBLECommandErrorStatus> invalidityReasons, ITTLEPacket packet)
    {
        boolean validAndCompatible = super.isCommandValidAndCompatibleWithPacket(invalidityReasons,packet);
        if(validAndCompatible == false)
        {
            return false;
        }

        boolean flux = true;

        // The cast relies on the packet being an iAlert 3 advertising packet; the base check has
        // already returned early if it failed.
        ITTiAlert3AdvertisingPacket advPacket = (ITTiAlert3AdvertisingPacket)packet;

        if(advPacket.isIAlert3WithoutFlux()) {
            invalidityReasons.add(ITTBLECommandExecutor.ITTBLECommandErrorStatus.InvalidNotImplementedInSensor);
            flux = false;
        }

        return validAndCompatible && flux;
    }

    /**
     * Same flux check as the overload above, but no reasons are collected.
     */
    @Override
    public boolean isCommandValidAndCompatibleWithPacket(ITTLEPacket packet)
    {
        boolean validAndCompatible = super.isCommandValidAndCompatibleWithPacket(packet);
        if(validAndCompatible == false)
        {
            return false;
        }

        boolean flux = true;

        ITTiAlert3AdvertisingPacket advPacket = (ITTiAlert3AdvertisingPacket)packet;

        if(advPacket.isIAlert3WithoutFlux()) {
            flux = false;
        }

        return validAndCompatible && flux;
    }

    @Override
    List<UUID> commandServicesUUIDs() {
        List<UUID> services = new ArrayList<>();
        return services;
    }

    @Override
    List<UUID> commandCharacteristicUUIDsForService (UUID serviceUUID) {

        // A null service or any service other than the iAlert 3 primary service yields null rather
        // than an empty list; the primary service yields only the bulk data characteristic.
        if(serviceUUID == null || !serviceUUID.equals(ITTUUID.itt_iAlert3PrimaryService()))
            return null;

        List<UUID> characteristics = new ArrayList<>();

        characteristics.add(ITTUUID.itt_iAlert3BulkData());

        return characteristics;
    }

    @Override
    byte[] getCommand()
    {
        // The start timestamp is always 0 for this command.
        Long fromiAlertTimestamp = 0L;

        // Layout: bytes 0-1 hold the opcode in little-endian order, and the encoded 32-bit
        // timestamp is copied in from index 2.
        byte[] command = new byte[6];

        // Convert the Opcode to the right bytes
        byte[] bytes = ParserHelper.encodeLittleEndian16Bit(getOpCode());

        command[0] = bytes[0];
        command[1] = bytes[1];

        bytes = ParserHelper.encodeLittleEndian32Bit(fromiAlertTimestamp.intValue());

        System.arraycopy(bytes, 0, command, 2,bytes.length);

        return command;
    }

    @Override
    short getOpCode()
    {
        return (short)ITTUUID.getiAlert3FluxFftOpCode();
    }

    @Override
    Object handleBulkData (byte[] data)
    {
        // Replies of 8 bytes or fewer are not parsed, so the previous response, null at first, is
        // returned.
        if(data.length > 8)
            iAlertResponse = ITTiAlert3FluxFFTTWFRecord.recordWithData(data,systemStructure.getiAlertTimestamp(),currentDate, (ITTiAlert3AdvertisingPacketInterface)packet);
        return iAlertResponse;
    }

    @Override
    Long getExpectedBulkDataSize  ()
    {
        // Eight bytes are added to the expected payload size, the same amount that handleBulkData
        // requires to be exceeded before it parses.
        return numberOfBytesExpected + 8L;
    }

    public ITTiAlert3FluxFFTTWFRecord getiAlertResponse() {
        return iAlertResponse;
    }

}
