/*
 * Requests weekly trend records as a bulk transfer and parses the reply into a list of
 * ITTWeeklyTrendRecord. Both compatibility checks add a packet rule on top of the base check: the
 * packet must be an advertising packet for which isiAlertV3 is false. getCommand sends a fixed
 * one-byte request, and handleBulkData parses the fixed-size reply.
 */
package com.melvenia.iAlertAndroidSDK.ITTSensorManager;

import com.melvenia.ialert.sensor.model.ITTAdvertisingPacket;
import com.melvenia.ialert.sensor.model.ITTAdvertisingPacketInterface;
import com.melvenia.ialert.sensor.model.ITTLEPacket;
import com.melvenia.ialert.sensor.model.ITTWeeklyTrendRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ITTGetWeeklyTrendsCommand extends ITTiAlertBulkCommand {

    List<ITTWeeklyTrendRecord> iAlertResponse;

    public ITTGetWeeklyTrendsCommand() {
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
            list.add(ITTUUID.itt_weeklyTrends());
            return list;
        }
        return null;
    }

    @Override
    boolean isCommandValidAndCompatibleWithPacket(List<ITTBLECommandExecutor.ITTBLECommandErrorStatus> errors, ITTLEPacket packet) {
        // The base check runs first, so its errors are recorded even when the packet rule later
        // rejects the command. A V3 advertising packet adds InvalidNotImplementedInSensor; a
        // packet that is not an advertising packet fails without adding an error here.
        boolean validCommand = super.isCommandValidAndCompatibleWithPacket(errors, packet);
        // Only advertising packets of sensors other than iAlert V3 are supported
        boolean valid = false;
        if (packet instanceof ITTAdvertisingPacket) {
            ITTAdvertisingPacket adv = (ITTAdvertisingPacket) packet;
            if (adv.isiAlertV3() == false) {
                valid = true;
            } else {
                errors.add(ITTBLECommandExecutor.ITTBLECommandErrorStatus.InvalidNotImplementedInSensor);
                valid = false;
            }
        }
        return validCommand && valid;
    }

    @Override
    public boolean isCommandValidAndCompatibleWithPacket(ITTLEPacket packet) {
        // Same rule as the overload above, but without collecting errors.
        boolean validCommand = super.isCommandValidAndCompatibleWithPacket(packet);
        boolean valid = false;
        if (packet instanceof ITTAdvertisingPacket) {
            ITTAdvertisingPacket adv = (ITTAdvertisingPacket) packet;
            if (adv.isiAlertV3() == false) {
                valid = true;
            } else {
                valid = false;
            }
        }
        return validCommand && valid;
    }

    @Override
    byte[] getCommand() {
        return new byte[]{(byte) 0x01};
    }

    @Override
    Object handleBulkData(byte[] receivedData) {
        // The parser also receives the timestamp from countersRecord and currentDate; the cast
        // throws ClassCastException if packet does not implement ITTAdvertisingPacketInterface.
        iAlertResponse = ITTWeeklyTrendRecord.recordsWithData(receivedData,
                countersRecord.getiAlertTimestamp(),
                currentDate, (ITTAdvertisingPacketInterface) packet);
        return iAlertResponse;
    }

    @Override
    Integer getExpectedBulkDataSize() {
        return 9200;
    }

    public List<ITTWeeklyTrendRecord> getiAlertResponse() {
        return iAlertResponse;
    }

}
