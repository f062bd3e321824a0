/*
 * Writes one threshold to the warning-high characteristic. The shared thresholds command supplies
 * validation, the write and the read-back of the other three.
 */
package com.melvenia.iAlertAndroidSDK.ITTSensorManager;

import com.melvenia.ialert.sensor.model.ITTPressureMutableThreshold;

import java.util.UUID;

public class ITTPressureSetThresholdWarningHighCommand extends ITTPressureSetThresholdsCommand {
    public ITTPressureSetThresholdWarningHighCommand(ITTPressureMutableThreshold Threshold) {
        super(Threshold);
    }

    @Override
    UUID getThresholdUUID() {
        return ITTUUID.itt_PressureSensorThresholdWarningHigh();
    }
}
