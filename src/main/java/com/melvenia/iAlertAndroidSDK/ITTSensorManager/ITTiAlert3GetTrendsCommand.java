/*
 * Requests trend records from an iAlert 3 sensor, optionally starting at a given sensor timestamp,
 * and parses the bulk reply into a list of trend records. setFromiAlertTimestamp must be called
 * before getCommand to take effect, because getCommand fixes an unset start at 0. The expected
 * transfer size depends on the sensor's revision and on whether it is an OHS. handleBulkData
 * always yields a list, which is empty when nothing was parsed.
 */
package com.melvenia.iAlertAndroidSDK.ITTSensorManager;

import com.melvenia.ialert.sensor.model.ITTLEPacket;
import com.melvenia.ialert.sensor.model.ITTiAlert3AdvertisingPacketInterface;
import com.melvenia.ialert.sensor.model.ITTiAlert3OHSTrendRecord;
import com.melvenia.ialert.sensor.model.ITTiAlert3TrendRecord;
import com.melvenia.ialert.sensor.model.ParserHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * This command is used to get the trend records from the iAlert 3 sensor
 */
public class ITTiAlert3GetTrendsCommand extends ITTiAlert3BulkCommand {

    List<ITTiAlert3TrendRecord> iAlertResponse;

    /**
     * Null means unset; getCommand replaces null with 0 and stores it back here.
     */
    Long fromiAlertTimestamp;


    /**
     * Sets the timestamp from which to start receiving the trend records
     *
     * @param fromiAlertTimestamp The timestamp from which to start receiving the trend records. When not set, 0 is used.
     *
     * @throws IllegalArgumentException if the specified timestamp is negative
     */
    public void setFromiAlertTimestamp(Long fromiAlertTimestamp) {

        // A null argument is unboxed by this comparison and throws NullPointerException rather
        // than IllegalArgumentException.
        if(fromiAlertTimestamp < 0)
            throw new IllegalArgumentException("The specified timestamp cannot be negative");

        this.fromiAlertTimestamp = fromiAlertTimestamp;
    }

    @Override
    List<UUID> commandServicesUUIDs() {
        List<UUID> services = new ArrayList<>();
        return services;
    }

    @Override
    List<UUID> commandCharacteristicUUIDsForService (UUID serviceUUID) {

        if(serviceUUID == null || !serviceUUID.equals(ITTUUID.itt_iAlert3PrimaryService()))
            return null;

        List<UUID> characteristics = new ArrayList<>();

        characteristics.add(ITTUUID.itt_iAlert3BulkData());

        return characteristics;
    }

    @Override
    byte[] getCommand()
    {
        if(fromiAlertTimestamp == null)
        {
            fromiAlertTimestamp = 0L;
        }

        // Bytes 0-1 hold the opcode in little-endian order; from index 2 comes the start timestamp
        // as a little-endian 32-bit value.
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
        return (short)ITTUUID.getiAlert3TrendsOpCode();
    }

    @Override
    Object handleBulkData (byte[] data)
    {
        if(data.length > 8)
            iAlertResponse = ITTiAlert3TrendRecord.recordsWithData(data,systemStructure.getiAlertTimestamp(),currentDate, (ITTiAlert3AdvertisingPacketInterface)packet);

        // Guarantees a non-null result: a short reply or a null parse gives an empty list.
        if(iAlertResponse == null)
            iAlertResponse = new ArrayList<ITTiAlert3TrendRecord>();

        return iAlertResponse;
    }

    @Override
    Long getExpectedBulkDataSize  ()
    {
       // OHS sensors use the OHS trend record length, and all other sensors use the standard one.
       int size = packet.getPeripheralType() == ITTLEPacket.SensorType.OHS ? ITTiAlert3OHSTrendRecord.recordLength() : ITTiAlert3TrendRecord.recordLength();

        // From revision 0x10 the size comes from the element count, so 10 elements of a 16-byte
        // record give 16*10+8 = 168. Older revisions use the byte count plus 8.
        if(packet.getHardwareSoftwareRevision() >= 0x10)
            return size* numberOfElementsExpected + 8L;
        return numberOfBytesExpected + 8L;
    }

    public List<ITTiAlert3TrendRecord> getiAlertResponse() {
        return iAlertResponse;
    }
}
