/*
 * Asks an iAlert 3 sensor for its stored manual FFT through the bulk data characteristic and
 * parses the reply into an FFT record. getCommand builds the request, getExpectedBulkDataSize
 * sizes the transfer, and handleBulkData produces the record returned by getiAlertResponse. No
 * validity check is added beyond the base command's.
 */
package com.melvenia.iAlertAndroidSDK.ITTSensorManager;

import com.melvenia.ialert.sensor.model.ITTiAlert3AdvertisingPacketInterface;
import com.melvenia.ialert.sensor.model.ITTiAlert3FFTTWFRecord;
import com.melvenia.ialert.sensor.model.ParserHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * This command is used to get the manual FFT stored in the iAlert 3 sensor
 */
public class ITTiAlert3GetManualFFTCommand extends ITTiAlert3BulkCommand {

    ITTiAlert3FFTTWFRecord iAlertResponse;

    @Override
    List<UUID> commandServicesUUIDs() {
        List<UUID> services = new ArrayList<>();
        return services;
    }

    @Override
    List<UUID> commandCharacteristicUUIDsForService (UUID serviceUUID) {

        // A missing or different service gives null; only the primary service maps to the bulk
        // data characteristic.
        if(serviceUUID == null || !serviceUUID.equals(ITTUUID.itt_iAlert3PrimaryService()))
            return null;

        List<UUID> characteristics = new ArrayList<>();

        characteristics.add(ITTUUID.itt_iAlert3BulkData());

        return characteristics;
    }

    @Override
    byte[] getCommand()
    {
        Long fromiAlertTimestamp = 0L;

        // Two little-endian opcode bytes are followed by a 32-bit timestamp that is always 0.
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
        return (short)ITTUUID.getiAlert3ManualFftOpCode();
    }

    @Override
    Object handleBulkData (byte[] data)
    {
        // At 8 bytes or fewer nothing is parsed, and the earlier response, null at first, is
        // returned.
        if(data.length > 8)
            iAlertResponse = ITTiAlert3FFTTWFRecord.recordWithData(data,systemStructure.getiAlertTimestamp(),currentDate, (ITTiAlert3AdvertisingPacketInterface)packet);
        return iAlertResponse;
    }

    @Override
    Long getExpectedBulkDataSize  ()
    {
        return numberOfBytesExpected + 8L;
    }

    public ITTiAlert3FFTTWFRecord getiAlertResponse() {
        return iAlertResponse;
    }

}
