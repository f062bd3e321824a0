package com.melvenia.ialert.sensor.model;

/**
 * A mutable device status with nullable flags indicating which options should/shouldn't be set.
 */
public class ITTiAlert3MutableDeviceStatus extends ITTiAlert3DeviceStatus {
    private ITTiAlert3DeviceStatus lastValidDeviceStatus;

    /**
     * Constructor.
     *
     * @param mcuRevision Hardware/software revision.
     * @param deviceType Device type.
     */
    ITTiAlert3MutableDeviceStatus(int mcuRevision, int deviceType) {
        setHardwareSoftwareRevision(mcuRevision);
        setDeviceType(deviceType);
    }

    /**
     * Set the last valid device status.
     *
     * @param lastValidDeviceStatus The last valid device status.
     */
    void setLastValidDeviceStatus(ITTiAlert3DeviceStatus lastValidDeviceStatus) {
        this.lastValidDeviceStatus = lastValidDeviceStatus;
    }

    /**
     * Set the baseline state.
     *
     * @param isBaselineSet Is the baseline set?
     */
    void setIsBaselineSet(boolean isBaselineSet) {
        this.isBaselineSet = isBaselineSet;
    }

    /**
     * Get the raw device status.
     *
     * @return The raw device status.
     */
    @Override
    public int getRawDeviceStatus() {
        // Starts from the last valid status, so setLastValidDeviceStatus must be called first;
        // every bit except 5 is copied unchanged.
        int status = this.lastValidDeviceStatus.getRawDeviceStatus();

        // Bit 5 changes only after setIsBaselineSet has been called; otherwise it keeps the last
        // valid value.
        if (isBaselineSet != null) {
            status = ParserHelper.intBySettingBit(status, 5, isBaselineSet);
        }

        return status;
    }
}
