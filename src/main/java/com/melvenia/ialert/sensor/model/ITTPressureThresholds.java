/*
 * Each setter fills one slot as that threshold is read, in any order. isComplete tells when all
 * four are present, and getRecordData packs them into one block at fixed offsets.
 */
package com.melvenia.ialert.sensor.model;

/**
 * The four thresholds of a pressure sensor, gathered as they are read. The record data is the
 * 16-byte block of PressureSensorThresholds: alarm high at 0, warning high at 4, alarm low at 8
 * and warning low at 12, four bytes each.
 */
public class ITTPressureThresholds {

    private static final int ALARM_HIGH_POSITION = 0;
    private static final int WARNING_HIGH_POSITION = 4;
    private static final int ALARM_LOW_POSITION = 8;
    private static final int WARNING_LOW_POSITION = 12;
    private static final int THRESHOLDS_DATA_LENGTH = 16;

    /**
     * The fields are declared in a different order from the block; the position constants decide
     * where each one goes.
     */
    private ITTPressureThreshold alarmHighPressureThreshold;
    private ITTPressureThreshold warningHighPressureThreshold;
    private ITTPressureThreshold warningLowPressureThreshold;
    private ITTPressureThreshold alarmLowPressureThreshold;

    public ITTPressureThresholds() { }

    public void setAlarmHighPressureThreshold(ITTPressureThreshold threshold) {
        alarmHighPressureThreshold = threshold;
    }

    public void setWarningHighPressureThreshold(ITTPressureThreshold threshold) {
        warningHighPressureThreshold = threshold;
    }

    public void setWarningLowPressureThreshold(ITTPressureThreshold threshold) {
        warningLowPressureThreshold = threshold;
    }

    public void setAlarmLowPressureThreshold(ITTPressureThreshold threshold) {
        alarmLowPressureThreshold = threshold;
    }

    /**
     * True once all four thresholds are set.
     */
    public boolean isComplete() {
        return alarmHighPressureThreshold != null && warningHighPressureThreshold != null
                && warningLowPressureThreshold != null && alarmLowPressureThreshold != null;
    }

    /**
     * The 16-byte block; a threshold not set yet leaves its four bytes zero.
     */
    public byte[] getRecordData() {
        // A fresh array on every call, and the slots do not overlap, so the order of the copies
        // does not matter.
        byte[] data = new byte[THRESHOLDS_DATA_LENGTH];
        copyInto(data, alarmHighPressureThreshold, ALARM_HIGH_POSITION);
        copyInto(data, warningHighPressureThreshold, WARNING_HIGH_POSITION);
        copyInto(data, alarmLowPressureThreshold, ALARM_LOW_POSITION);
        copyInto(data, warningLowPressureThreshold, WARNING_LOW_POSITION);
        return data;
    }

    /**
     * A slot stays zero when the threshold or its data is null. At most four bytes are copied, so
     * a longer array is cut and a shorter one fills only the first bytes of its slot; 2 bytes at
     * position 8 fill bytes 8-9 and leave 10-11 zero.
     */
    private static void copyInto(byte[] data, ITTPressureThreshold threshold, int position) {
        if (threshold != null && threshold.getRecordData() != null) {
            System.arraycopy(threshold.getRecordData(), 0, data, position,
                    Math.min(ITTPressureThreshold.THRESHOLD_DATA_LENGTH, threshold.getRecordData().length));
        }
    }
}
