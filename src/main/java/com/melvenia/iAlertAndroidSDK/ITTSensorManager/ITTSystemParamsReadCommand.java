/*
 * Reads the sensor's system-parameter block as a bulk transfer. getCommand supplies a single
 * command byte, the bulk base class is told to expect 144 payload bytes, and handleBulkData turns
 * them into an ITTSystemParamsRecord. The command is accepted only when the base checks pass and
 * the packet is iAlert2 V3 compatible.
 */
package com.melvenia.iAlertAndroidSDK.ITTSensorManager;

import com.melvenia.ialert.sensor.model.ITTAdvertisingPacketInterface;
import com.melvenia.ialert.sensor.model.ITTLEPacket;
import com.melvenia.ialert.sensor.model.ITTSystemParamsRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ITTSystemParamsReadCommand extends ITTiAlertBulkCommand {

    ITTSystemParamsRecord iAlertResponse;

    @Override
    List<UUID> commandServicesUUIDs() {
        return new ArrayList<>();
    }

    /**
     * Only the primary service yields a list, and it holds just the system-params UUID; any other
     * service gets null.
     */
    @Override
    List<UUID> commandCharacteristicUUIDsForService(UUID serviceUUID) {
        List<UUID> result = null;
        if (serviceUUID != null && serviceUUID.equals(ITTUUID.itt_iAlertPrimaryService())) {
            result = new ArrayList<>();
            result.add(ITTUUID.itt_systemParams());
        }

        return result;
    }

    /**
     * The compatibility check runs even when the base check fails, so errorStatuses receives the
     * errors from both.
     */
    @Override
    boolean isCommandValidAndCompatibleWithPacket(List<ITTBLECommandExecutor.ITTBLECommandErrorStatus> errorStatuses, ITTLEPacket ittlePacket) {
        boolean result = super.isCommandValidAndCompatibleWithPacket(errorStatuses, ittlePacket);
        boolean compatibilityResult = isCommandIAlert2V3CompatibleWithPacket(errorStatuses, ittlePacket);

        return result && compatibilityResult;
    }

    @Override
    public boolean isCommandValidAndCompatibleWithPacket(ITTLEPacket ittlePacket) {
        boolean result = super.isCommandValidAndCompatibleWithPacket(ittlePacket);
        boolean compatibilityResult = isCommandIAlert2V3CompatibleWithPacket(ittlePacket);

        return result && compatibilityResult;
    }

    @Override
    byte[] getCommand() {
        return new byte[]{(byte) 0xF6};
    }

    /**
     * The cast requires the current packet to implement ITTAdvertisingPacketInterface, or a
     * ClassCastException is thrown; the parsed record is kept for getiAlertResponse.
     */
    @Override
    Object handleBulkData(byte[] payload) {
        iAlertResponse = ITTSystemParamsRecord.recordWithData(payload, (ITTAdvertisingPacketInterface) packet);
        return iAlertResponse;
    }

    @Override
    Integer getExpectedBulkDataSize() {
        return 144;
    }

    public ITTSystemParamsRecord getiAlertResponse() {
        return iAlertResponse;
    }
}
