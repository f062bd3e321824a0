/*
 * Requests a single live reading as a bulk transfer on the primary service's generic data
 * characteristic and parses the reply into an ITTLiveReadingRecord held in iAlertResponse.
 */
package com.melvenia.iAlertAndroidSDK.ITTSensorManager;

import com.melvenia.ialert.sensor.model.ITTAdvertisingPacketInterface;
import com.melvenia.ialert.sensor.model.ITTLiveReadingRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ITTGetLiveReadingCommand extends ITTiAlertBulkCommand {

    ITTLiveReadingRecord iAlertResponse;

    public ITTGetLiveReadingCommand() {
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
            list.add(ITTUUID.itt_generic_data());
            return list;
        }
        return null;
    }

    @Override
    byte[] getCommand() {
        // The request is fixed; nothing about this command is configurable.
        return new byte[]{(byte) 0xFD, (byte) 0x00, (byte) 0x00, (byte) 0x00};
    }

    @Override
    Object handleBulkData(byte[] receivedData) {
        // Unlike the FFT and TWF parsers this one needs only the bytes and the packet; the cast
        // throws ClassCastException if packet does not implement ITTAdvertisingPacketInterface.
        iAlertResponse = ITTLiveReadingRecord.recordWithData(receivedData,
                (ITTAdvertisingPacketInterface) packet);
        return iAlertResponse;
    }

    @Override
    Integer getExpectedBulkDataSize() {
        return 92;
    }

    public ITTLiveReadingRecord getiAlertResponse() {
        return iAlertResponse;
    }
}
