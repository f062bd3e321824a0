/*
 * Lets the rate screen handle any kind of rate through one set of calls: the current value and
 * bounds in the implementation's own unit, the same three as whole seconds, three texts for a
 * candidate value, and the mapping from a picked value to the one applied.
 */
package com.melvenia.iAlert.equipactivities;

import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;

/**
 * Source of the limits, current value and wordings of one rate of a peripheral, as the
 * AcquisitionRate screen shows them. Each implementation says in which unit its plain rates and
 * its wording values are given; the InSeconds variants always give whole seconds.
 */
public interface ITTAcquisitionRateDatasource {

    float getAcquisitionRateForPeripheral(ITTPeripheral i_Peripheral);

    float getMinimumAcquisitionRateForPeripheral(ITTPeripheral i_Peripheral);

    float getMaxAcquisitionRateForPeripheral(ITTPeripheral i_Peripheral);

    int getAcquisitionRateForPeripheralInSeconds(ITTPeripheral i_Peripheral);

    int getMinimumAcquisitionRateForPeripheralInSeconds(ITTPeripheral i_Peripheral);

    int getMaxAcquisitionRateForPeripheralInSeconds(ITTPeripheral i_Peripheral);

    String getWordingForValue(float i_Value, ITTPeripheral i_Peripheral);

    String getBatteryWordingForValue(float i_Value, ITTPeripheral i_Peripheral);

    String getExtendedWordingForValue(float i_Value, ITTPeripheral i_Peripheral);

    /**
     * Implementations may change the picked value; the wake-up source drops the fraction, so 3.9
     * becomes 3.
     */
    float getActualRateForUserSetRate(float rate, ITTPeripheral i_Peripheral);
}
