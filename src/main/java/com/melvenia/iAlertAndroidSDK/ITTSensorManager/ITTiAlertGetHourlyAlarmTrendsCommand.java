/*
 * Gets hourly alarm trends by reusing the parent's behaviour and changing only the characteristic
 * it asks for.
 */
package com.melvenia.iAlertAndroidSDK.ITTSensorManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ITTiAlertGetHourlyAlarmTrendsCommand  extends ITTiAlertGetHourlyTrendsCommand {

    @Override
    List<UUID> commandCharacteristicUUIDsForService(UUID serviceUUID) {
        List<UUID> result;
        if (serviceUUID != null) {
            if (serviceUUID.equals(ITTUUID.itt_iAlertPrimaryService())) {
                result = new ArrayList<>();
                result.add(ITTUUID.itt_hourlyAlarmTrends());
                return result;
            }
        }
        return null;
    }

}
