/*
 * Writes one threshold to the alarm-high characteristic. Validation, the write and the read-back
 * of the other three thresholds are inherited from the shared thresholds command.
 */
package com.melvenia.iAlertAndroidSDK.ITTSensorManager;

import com.melvenia.ialert.sensor.model.ITTPressureMutableThreshold;

import java.util.UUID;

public class ITTPressureSetThresholdAlarmHighCommand extends ITTPressureSetThresholdsCommand {
    public ITTPressureSetThresholdAlarmHighCommand(ITTPressureMutableThreshold Threshold) {
        super(Threshold);
    }

    @Override
    UUID getThresholdUUID() {
        return ITTUUID.itt_PressureSensorThresholdAlarmHigh();
    }
}
