/*
 * Answers the rate screen for the alarm wake-up interval. The current value comes from the
 * peripheral, which must be an ExampleListItem; the bounds are the fixed 1 to 5 minutes; and the
 * texts come from string resources. Second-based values are the minute values times 60. Picked
 * values are cut to whole minutes, which is also how the wording shows them.
 */
package com.melvenia.iAlert.equipactivities;

import android.content.Context;

import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.dummy.ExampleListItem;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;

/**
 * Alarm wake-up (alarm check) interval of an iAlert2 sensor. Rates and wording values are in minutes.
 */
public class ITTIAlertWakeupRateDatasource implements ITTAcquisitionRateDatasource {

    // The range in minutes that ITTAlarmWakeUpIntervalWriteCommand accepts
    private static final int MIN_ALARM_WAKEUP_INTERVAL_IN_MINUTES = 1;
    private static final int MAX_ALARM_WAKEUP_INTERVAL_IN_MINUTES = 5;

    /**
     * Used only to read string resources.
     */
    private Context mContext;

    public ITTIAlertWakeupRateDatasource(Context i_Context) {
        mContext = i_Context;
    }

    @Override
    public float getAcquisitionRateForPeripheral(ITTPeripheral i_Peripheral) {
        // Any other ITTPeripheral throws ClassCastException here and in getBatteryWordingForValue.
        return ((ExampleListItem) i_Peripheral).getAlarmWakeupRateInMinutes();
    }

    @Override
    public float getMinimumAcquisitionRateForPeripheral(ITTPeripheral i_Peripheral) {
        return MIN_ALARM_WAKEUP_INTERVAL_IN_MINUTES;
    }

    @Override
    public float getMaxAcquisitionRateForPeripheral(ITTPeripheral i_Peripheral) {
        return MAX_ALARM_WAKEUP_INTERVAL_IN_MINUTES;
    }

    @Override
    public int getAcquisitionRateForPeripheralInSeconds(ITTPeripheral i_Peripheral) {
        // Truncated after the multiplication: 2.5 minutes gives 150 seconds, and the bounds give
        // 60 and 300.
        return (int) (getAcquisitionRateForPeripheral(i_Peripheral) * 60);
    }

    @Override
    public int getMinimumAcquisitionRateForPeripheralInSeconds(ITTPeripheral i_Peripheral) {
        return (int) (getMinimumAcquisitionRateForPeripheral(i_Peripheral) * 60);
    }

    @Override
    public int getMaxAcquisitionRateForPeripheralInSeconds(ITTPeripheral i_Peripheral) {
        return (int) (getMaxAcquisitionRateForPeripheral(i_Peripheral) * 60);
    }

    @Override
    public String getWordingForValue(float i_Value, ITTPeripheral i_Peripheral) {
        // The fraction is dropped, so 2.7 is worded as 2.
        return mContext.getString(R.string.acquisition_rate_text1, (int) i_Value);
    }

    @Override
    public String getBatteryWordingForValue(float i_Value, ITTPeripheral i_Peripheral) {
        // The estimate is taken for the candidate value, not for the peripheral's current
        // interval.
        float estimatedYears = ((ExampleListItem) i_Peripheral).getEstimatedYearsForAlarmWakeupIntervalInMinutes(i_Value);
        return BatteryLifetimeWording.forEstimatedYears(mContext, estimatedYears);
    }

    @Override
    public String getExtendedWordingForValue(float i_Value, ITTPeripheral i_Peripheral) {
        // The same text is returned for every value and peripheral.
        return mContext.getString(R.string.alarm_wakeup_rate_text3);
    }

    @Override
    public float getActualRateForUserSetRate(float rate, ITTPeripheral i_Peripheral) {
        // Truncates toward zero: 3.9 gives 3.0, which matches the whole minutes that
        // getWordingForValue shows.
        return (int) rate;
    }
}
