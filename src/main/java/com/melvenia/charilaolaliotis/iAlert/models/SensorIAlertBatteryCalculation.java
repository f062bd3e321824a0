/*
 * Turns an iAlert sensor's counters, battery voltage and temperature into a battery level of one
 * to four bricks plus a low-battery alarm flag. calculateIAlertBattery first checks whether the
 * seconds counter and the DSP wake counter are still low enough to call the battery full. If not,
 * it uses temperature-adjusted voltage cutoffs when the hardware/software revision supports them
 * and the voltage gives three bricks or fewer. Otherwise it falls back to a weighted used-capacity
 * sum of the counters. Every threshold and weight switches on the revision limits read from
 * AdvertisingPacket, and the result object records which path produced the bricks.
 */
package com.melvenia.charilaolaliotis.iAlert.models;

import com.melvenia.charilaolaliotis.iAlert.peripheral.AdvertisingPacket;

public class SensorIAlertBatteryCalculation {

    /**
     * Read once, when the class loads, from AdvertisingPacket: revisions at or above this limit
     * (24) use the V3.0 timestamp limits, counter maxima and capacity formula.
     */
    private static final Integer I_ALERT_2V3POINT0_MINIMUM_HW_SW_REVISION = AdvertisingPacket.getiAlertV3HwSwRevisionLimit();
    /**
     * Revisions at or above this limit (15) may use the voltage-based brick count.
     */
    private static final Integer I_ALERT_2V2POINT2MINIMUM_HW_SW_REVISION = AdvertisingPacket.getiAlertV22HwSwRevisionLimit();
    /**
     * Seconds-counter ceiling under which a pre-V3.0 sensor can still count as full; the check
     * uses <=, so exactly 8640 still qualifies.
     */
    private static final Integer I_ALERT_2V2POINT0MINIMUM_TIMESTAMP_FOR_VOLTAGE_CALCULATION = 8640;
    /**
     * The same ceiling for revision 24 and above.
     */
    private static final Integer I_ALERT_2V3POINT0MINIMUM_TIMESTAMP_FOR_VOLTAGE_CALCULATION = 2592000;
    /**
     * DSP wake count ceiling for the full-battery check; it is the same for every revision.
     */
    private static final Integer I_ALERT_2V2POINT_AND_AFTER_MINIMUM_TIMESTAMP_FOR_VOLTAGE_CALCULATION = 10000;

    /**
     * Outcome of one calculation. It is a non-static inner class, so it can only be created
     * through an instance of the outer class. Its setters are private and are called only by the
     * outer class. The defaults describe an unavailable calculation with zero bricks.
     */
    public class SensorIAlertBatteryCalculationResult {
        boolean batteryCalculationIsAvailable = false;
        boolean inBatteryAlarm = false;
        Integer batteryBricks = 0;
        /**
         * A completed calculation sets at most one of these two flags. The full-battery shortcut
         * sets calculatedByVoltage even though no voltage is read on that path.
         */
        boolean calculatedByVoltage = false;
        boolean calculatedByCounters = false;

        SensorIAlertBatteryCalculationResult() { };

        public boolean isBatteryCalculationIsAvailable() {
            return batteryCalculationIsAvailable;
        }
        private void setBatteryCalculationIsAvailable(boolean batteryCalculationIsAvailable) {
            this.batteryCalculationIsAvailable = batteryCalculationIsAvailable;
        }
        public boolean isInBatteryAlarm() {
            return inBatteryAlarm;
        }
        private void setInBatteryAlarm(boolean inBatteryAlarm) {
            this.inBatteryAlarm = inBatteryAlarm;
        }
        public Integer getBatteryBricks() {
            return batteryBricks;
        }
        private void setBatteryBricks(Integer batteryBricks) {
            this.batteryBricks = batteryBricks;
        }
        private void setCalculatedByVoltage(boolean calculatedByVoltage) {
            this.calculatedByVoltage = calculatedByVoltage;
        }
        private void setCalculatedByCounters(boolean calculatedByCounter) {
            this.calculatedByCounters = calculatedByCounter;
        }
    }

    /**
     * A null seconds counter means no calculation: the result comes back with
     * batteryCalculationIsAvailable false and all other defaults. Otherwise bricks end up between
     * 1 and 4. Hours and cycles only feed the counter fallback, while voltage and temperature only
     * feed the voltage path.
     */
    public SensorIAlertBatteryCalculationResult calculateIAlertBattery(int hwSwRevision,
                                                                       Integer internalTemperaturCellStateOfChargeCalculationBricksCellCoulombCounterDSRSeconds,
                                                                       int batteryCalculationBricksCellTotalUsedCapacityHoursUsedCapacity,
                                                                       int batteryCalculationBricksCellTotalUsedCapacityCyclesUsedCapacity,
                                                                       long dSPWakeCountCellTotalUsedCapacityDSPWakesUsedCapacity,
                                                                       double batteryVoltage,
                                                                       double temperature) {
        SensorIAlertBatteryCalculationResult result = new SensorIAlertBatteryCalculationResult();

        if (internalTemperaturCellStateOfChargeCalculationBricksCellCoulombCounterDSRSeconds != null) {
            Integer batteryCalculationMinimumTimestamp = minimumTimestampForVoltageBatteryCalculation(hwSwRevision);
            Integer batteryCalculationMinimumDSPWakeTimes = minimumDSPWakeTimesCounterForVoltageBatteryCalculation();

            // Both checks use <=, so a counter exactly at its limit still counts toward a full
            // battery. Example on revision 24: 2,000,000 seconds is within 2,592,000 and 9,000
            // wakes is within 10,000, so the battery is full.
            boolean batteryCalculationByTimestampIsAvailable = internalTemperaturCellStateOfChargeCalculationBricksCellCoulombCounterDSRSeconds <= batteryCalculationMinimumTimestamp;
            boolean batteryCalculationByDSPWakeTimesIsAvailable = dSPWakeCountCellTotalUsedCapacityDSPWakesUsedCapacity <= batteryCalculationMinimumDSPWakeTimes;
            boolean timestampCounterIsFaulty = isTimestampCounterFaulty(hwSwRevision, internalTemperaturCellStateOfChargeCalculationBricksCellCoulombCounterDSRSeconds);

            // A faulty timestamp counter is ignored; only the DSP wake counter decides then
            boolean batteryIsConsideredFull = batteryCalculationByDSPWakeTimesIsAvailable;
            if (!timestampCounterIsFaulty) {
                batteryIsConsideredFull = batteryCalculationByTimestampIsAvailable && batteryCalculationByDSPWakeTimesIsAvailable;
            }

            // Full-battery shortcut: four bricks, without looking at voltage or temperature.
            if (batteryIsConsideredFull) {
                result.setBatteryBricks(4);
                result.setCalculatedByVoltage(true);
            } else {
                boolean voltageBatteryCalculationIsAvailable = voltageBatteryCalculationAvailable(hwSwRevision);
                // Computed even when the revision does not support voltage; the value is then
                // discarded.
                Integer batteryBricksCountOutOfFourCalculatedUsingVoltage = batteryBricksCountOutOfFourCalculatedUsingVoltage(batteryVoltage, temperature);

                // A voltage reading of four bricks is not accepted once the counters say the
                // battery is no longer full, so the counter estimate decides instead. Example on
                // revision 24: a voltage result of 2 gives 2 bricks by voltage, while a voltage
                // result of 4 goes to the counter path.
                if (voltageBatteryCalculationIsAvailable && batteryBricksCountOutOfFourCalculatedUsingVoltage <= 3) {
                    result.setBatteryBricks(batteryBricksCountOutOfFourCalculatedUsingVoltage);
                    result.setCalculatedByVoltage(true);
                } else {
                    result.setBatteryBricks(batteryBricksCountOutOfFourCalculatedUsingCounters(hwSwRevision,
                                                internalTemperaturCellStateOfChargeCalculationBricksCellCoulombCounterDSRSeconds,
                                                batteryCalculationBricksCellTotalUsedCapacityHoursUsedCapacity,
                                                batteryCalculationBricksCellTotalUsedCapacityCyclesUsedCapacity,
                                                dSPWakeCountCellTotalUsedCapacityDSPWakesUsedCapacity));
                    result.setCalculatedByCounters(true);
                }
            }
            result.setBatteryCalculationIsAvailable(true);
            // The Integer is unboxed against the int literal, so this is a value comparison; the
            // alarm is raised only at one brick.
            result.setInBatteryAlarm(result.getBatteryBricks() == 1);
        } else {
            result.setBatteryCalculationIsAvailable(false);
        }

        return result;
    }

    /**
     * Example: revision 14 gives false, so such a sensor uses the counters whenever it is not
     * considered full.
     */
    private static boolean voltageBatteryCalculationAvailable(int hwSwRevision) {
        return hwSwRevision >= I_ALERT_2V2POINT2MINIMUM_HW_SW_REVISION;
    }

    private static Integer minimumTimestampForVoltageBatteryCalculation(int hwSwRevision) {
        Integer batteryCalculationMinimumTimestamp;

        if (hwSwRevision >= I_ALERT_2V3POINT0_MINIMUM_HW_SW_REVISION) {
            batteryCalculationMinimumTimestamp = I_ALERT_2V3POINT0MINIMUM_TIMESTAMP_FOR_VOLTAGE_CALCULATION;
        } else {
            batteryCalculationMinimumTimestamp = I_ALERT_2V2POINT0MINIMUM_TIMESTAMP_FOR_VOLTAGE_CALCULATION;
        }

        return batteryCalculationMinimumTimestamp;
    }

    private static Integer minimumDSPWakeTimesCounterForVoltageBatteryCalculation() {
        return I_ALERT_2V2POINT_AND_AFTER_MINIMUM_TIMESTAMP_FOR_VOLTAGE_CALCULATION;
    }

    /**
     * Each cutoff is a fixed base per bar plus 0.0049 V per unit of temperature. The voltage must
     * be strictly above a cutoff to earn that bar. Example at temperature 25: the cutoffs are
     * 3.1425, 3.0525 and 2.8625. A reading of 3.00 V passes only the last cutoff and gives 2
     * bricks, while exactly 2.8625 V gives 1.
     */
    private int batteryBricksCountOutOfFourCalculatedUsingVoltage(double batteryVoltage, double temperature) {
        // Always 0 here, so the cutoff shift depends on temperature alone.
        double temperatureAdditionalFactor = temperatureAdditionalFactorForBatteryCalculation(temperature);

        double batteryBar4Cutoff = initialFactorForCutoff(3, temperature);
        double batteryBar3Cutoff = initialFactorForCutoff(2, temperature);
        double batteryBar2Cutoff = initialFactorForCutoff(1, temperature);
        double temperatureSensitivityCoefficient = 0.0049;

        batteryBar2Cutoff = barCutofForTemperatureSensitivityCoefficient(temperatureSensitivityCoefficient, temperatureAdditionalFactor, batteryBar2Cutoff, temperature);
        batteryBar3Cutoff = barCutofForTemperatureSensitivityCoefficient(temperatureSensitivityCoefficient, temperatureAdditionalFactor, batteryBar3Cutoff, temperature);
        batteryBar4Cutoff = barCutofForTemperatureSensitivityCoefficient(temperatureSensitivityCoefficient, temperatureAdditionalFactor, batteryBar4Cutoff, temperature);

        if (batteryVoltage > batteryBar4Cutoff) {
            return 4;
        }
        if (batteryVoltage > batteryBar3Cutoff) {
            return 3;
        }
        if (batteryVoltage > batteryBar2Cutoff) {
            return 2;
        }

        return 1;
    }

    /**
     * The temperature argument does not change the result; the temperature shift is added
     * afterwards by barCutofForTemperatureSensitivityCoefficient.
     */
    private double initialFactorForCutoff(Integer cellNumber, double temperatureSensor) {
        if (cellNumber == 3) {
            return 3.02;
        }

        if (cellNumber == 2) {
            return 2.93;
        }

        if (cellNumber == 1) {
            return 2.74;
        }

        return 2.9;
    }

    private double firstFactorForCutoffWithTemperatureMinus20To0(Integer cellNumber) {
        if (cellNumber == 1) {
            return 2.57;
        }

        if (cellNumber == 2) {
            return 2.75;
        }

        return 2.88;
    }

    private double firstFactorForCutoffWithTemperature0To20(Integer cellNumber) {
        if (cellNumber == 1) {
            return 2.78;
        }

        if (cellNumber == 2) {
            return 2.96;
        }

        return 3.04;
    }

    private double firstFactorForCutoffWithTemperature20To40(Integer cellNumber) {
        if (cellNumber == 1) {
            return 2.8;
        }

        if (cellNumber == 2) {
            return 3.11;
        }

        return 3.18;
    }

    private double firstFactorForCutoffWithTemperature40To60(Integer cellNumber) {
        if (cellNumber == 1) {
            return 2.85;
        }

        if (cellNumber == 2) {
            return 3.17;
        }

        return 3.22;
    }

    private double firstFactorForCutoffWithTemperature60To80(Integer cellNumber) {
        if (cellNumber == 1) {
            return 2.95;
        }

        if (cellNumber == 2) {
            return 3.29;
        }

        return 3.38;
    }

    private double firstFactorForCutoffWithTemperature80To100(Integer cellNumber) {
        if (cellNumber == 1) {
            return 2.93;
        }

        if (cellNumber == 2) {
            return 3.21;
        }

        return 3.27;
    }

    /**
     * A seconds counter at or above 157,680,000 (revision 24 and above) or 315,360 (older
     * revisions) is treated as faulty. The counter fallback resets only values strictly above
     * these same maxima, so a value exactly at the maximum counts as faulty here but is not reset
     * there.
     */
    private boolean isTimestampCounterFaulty(int hwSwRevision, Integer internalTemperaturCellStateOfChargeCalculationBricksCellCoulombCounterDSRSeconds) {
        Integer batteryCalculationMaximumTimestamp;

        if (hwSwRevision >= I_ALERT_2V3POINT0_MINIMUM_HW_SW_REVISION) {
            batteryCalculationMaximumTimestamp = 157680000;
        } else {
            batteryCalculationMaximumTimestamp = 315360;
        }

        return internalTemperaturCellStateOfChargeCalculationBricksCellCoulombCounterDSRSeconds >= batteryCalculationMaximumTimestamp;
    }

    /**
     * Estimates used capacity from the counters and maps it to bricks. Any counter past its
     * revision's maximum, and any cycle count past 2000, is replaced by 1, so an out-of-range
     * counter adds almost nothing instead of a huge amount. These reassignments change only the
     * local parameter copies.
     */
    private int batteryBricksCountOutOfFourCalculatedUsingCounters(int hwSwRevision,
                                                                   Integer internalTemperaturCellStateOfChargeCalculationBricksCellCoulombCounterDSRSeconds,
                                                                   Integer batteryCalculationBricksCellTotalUsedCapacityHoursUsedCapacity,
                                                                   Integer batteryCalculationBricksCellTotalUsedCapacityCyclesUsedCapacity,
                                                                   long dSPWakeCountCellTotalUsedCapacityDSPWakesUsedCapacity)
    {
        Integer batteryCalculationMaximumTimestamp;
        Integer batteryCalculationMaximumHoursUsedCapacity;
        Integer batteryCalculationMaximumDSPWakeTimes;

        if (hwSwRevision >= I_ALERT_2V3POINT0_MINIMUM_HW_SW_REVISION) {
            batteryCalculationMaximumTimestamp = 157680000;
            batteryCalculationMaximumHoursUsedCapacity = 14600;
            batteryCalculationMaximumDSPWakeTimes = 80000;
        } else {
            batteryCalculationMaximumTimestamp = 315360;
            batteryCalculationMaximumHoursUsedCapacity = 8760;
            // The pre-V3.0 wake maximum is 1, but the pre-V3.0 formula does not include wakes.
            batteryCalculationMaximumDSPWakeTimes = 1;
        }

        if (internalTemperaturCellStateOfChargeCalculationBricksCellCoulombCounterDSRSeconds > batteryCalculationMaximumTimestamp)
        {
            internalTemperaturCellStateOfChargeCalculationBricksCellCoulombCounterDSRSeconds = 1;
        }
        if (batteryCalculationBricksCellTotalUsedCapacityHoursUsedCapacity > batteryCalculationMaximumHoursUsedCapacity)
        {
            batteryCalculationBricksCellTotalUsedCapacityHoursUsedCapacity = 1;
        }
        if (dSPWakeCountCellTotalUsedCapacityDSPWakesUsedCapacity > batteryCalculationMaximumDSPWakeTimes)
        {
            dSPWakeCountCellTotalUsedCapacityDSPWakesUsedCapacity = 1;
        }
        if (batteryCalculationBricksCellTotalUsedCapacityCyclesUsedCapacity > 2000)
        {
            batteryCalculationBricksCellTotalUsedCapacityCyclesUsedCapacity = 1;
        }

        // Used capacity from seconds, vibration sensor hours plus cycles and (V3.0 and later) DSP wakes
        double capacity;
        if (hwSwRevision >= I_ALERT_2V3POINT0_MINIMUM_HW_SW_REVISION) {
            // Example: 100,000,000 seconds × 9.35e-6 = 935, plus (1,000 hours + 0 cycles) × 0.44 =
            // 440, plus 5,000 wakes × 0.03 = 150. The total of 1,525 gives 2 bricks.
            capacity = internalTemperaturCellStateOfChargeCalculationBricksCellCoulombCounterDSRSeconds * 9.35e-06 +
                            (batteryCalculationBricksCellTotalUsedCapacityHoursUsedCapacity + batteryCalculationBricksCellTotalUsedCapacityCyclesUsedCapacity) * 0.44 +
                            dSPWakeCountCellTotalUsedCapacityDSPWakesUsedCapacity * 0.03;
        } else {
            // Example: 100,000 seconds × 0.0059 = 590, plus (2,000 hours + 0 cycles) × 0.44 = 880.
            // The total of 1,470 gives 2 bricks.
            capacity = internalTemperaturCellStateOfChargeCalculationBricksCellCoulombCounterDSRSeconds * 0.0059 +
                    (batteryCalculationBricksCellTotalUsedCapacityHoursUsedCapacity + batteryCalculationBricksCellTotalUsedCapacityCyclesUsedCapacity) * 0.44;
        }

        return getNumberOfBarsOutOfFourForCapacityUsed(capacity);
    }

    private double barCutofForTemperatureSensitivityCoefficient(double temperatureSensitivityCoefficient, double temperatureAdditionalFactor, double initialFactorForCutoff, double temperatureSensor) {
        return initialFactorForCutoff + temperatureSensitivityCoefficient * (temperatureSensor + temperatureAdditionalFactor);
    }

    /**
     * Less used capacity means more bricks. The bands are half-open, so exactly 645.0 already
     * drops to 3 bricks and exactly 1,750.0 to 1.
     */
    private int getNumberOfBarsOutOfFourForCapacityUsed(double capacity) {
        if (capacity < 645.0) {
            return 4;
        }

        if (capacity < 1230.0) {
            return 3;
        }

        if (capacity < 1750.0) {
            return 2;
        }

        if (capacity >= 1750.0) {
            return 1;
        }

        // Reached only for NaN, because every comparison above is false for NaN.
        return 0;
    }

    private double temperatureAdditionalFactorForBatteryCalculation(double temperature) {
        return 0.;
    }
}
