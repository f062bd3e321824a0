/*
 * Requests an FFT through the manual FFT characteristic of the primary service and parses the bulk
 * reply into one ITTFFTTWFResponseRecord. Characteristic, parser and expected size match
 * ITTGetLongFFTCommand; only the one-byte request differs.
 */
package com.melvenia.iAlertAndroidSDK.ITTSensorManager;

import com.melvenia.ialert.sensor.model.ITTAdvertisingPacketInterface;
import com.melvenia.ialert.sensor.model.ITTFFTTWFResponseRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ITTGetShortFFTCommand extends ITTiAlertBulkCommand {

    ITTFFTTWFResponseRecord iAlertResponse;

    public ITTGetShortFFTCommand() {
        super();
    }

    @Override
    List<UUID> commandServicesUUIDs() {
        return new ArrayList<>();
    }

    @Override
    List<UUID> commandCharacteristicUUIDsForService(UUID serviceUUID) {
        if (serviceUUID != null && serviceUUID.equals(ITTUUID.itt_iAlertPrimaryService())) {
            List<UUID> list = new ArrayList<>();
            list.add(ITTUUID.itt_getManualFFT());
            return list;
        }
        return null;
    }

    @Override
    byte[] getCommand() {
        // A single byte with no parameters, the only value that differs from the long variant.
        return new byte[]{(byte) 0xF9 };
    }

    @Override
    Object handleBulkData(byte[] receivedData) {
        // The parser gets the timestamp from countersRecord and currentDate along with the raw
        // bytes; the cast throws ClassCastException if packet does not implement
        // ITTAdvertisingPacketInterface.
        iAlertResponse = ITTFFTTWFResponseRecord.recordWithData(receivedData,
                countersRecord.getiAlertTimestamp(),
                currentDate, (ITTAdvertisingPacketInterface) packet);
        return iAlertResponse;
    }

    @Override
    Integer getExpectedBulkDataSize() {
        return ITTFFTTWFResponseRecord.recordLength();
    }

    public ITTFFTTWFResponseRecord getiAlertResponse() {
        return iAlertResponse;
    }
}
