package com.melvenia.ialert.sensor.model;

/**
 * A mutable command queue with nullable flags indicating which options should/shouldn't be set.
 */
public class ITTiAlert3MutableCommandQueue extends ITTiAlert3CommandQueue {
    /**
     * Base for getRawQueue; every bit whose flag is null is copied from it unchanged.
     */
    private ITTiAlert3CommandQueue lastValidCommandQueue;

    /**
     * Constructor.
     *
     * @param packetInterface The advertising packet interface of the device.
     */
    ITTiAlert3MutableCommandQueue(ITTiAlert3AdvertisingPacketInterface packetInterface) {
        // packetInterface must not be null, because getRawQueue and the revision-gated setters
        // read the OHS flag and revision from it.
        setPacketInterface(packetInterface);
    }

    /**
     * Set the last valid command queue.
     *
     * @param lastValidCommandQueue The last valid command queue.
     */
    void setLastValidCommandQueue(ITTiAlert3CommandQueue lastValidCommandQueue) {
        this.lastValidCommandQueue = lastValidCommandQueue;
    }

    /**
     * Report if any steps that must be executed last were requested in this queue.
     * @return True if any steps that must be executed last were requested in this queue.
     */
    public boolean hasRequestedThingsThatMustBeExecutedLast() {
        // Only a factory reset counts as a last step; any other such flag must be added here.
        return doFactoryReset != null && doFactoryReset;
    }

    /**
     * Report if only a manual trend was requested in this queue.
     * @return True if only a manual trend was requested in this queue.
     */
    public boolean hasRequestedDoManualTrendOnly() {
        // True only when manual trend is true and every other flag is null or false. A flag added
        // to the queue must also be added to this chain, or a queue with it set would still count
        // as manual trend only.
        return doManualTrend != null && doManualTrend
                && (doAlarmCheck == null || !doAlarmCheck)
                && (doAutoTrend == null || !doAutoTrend)
                && (doManualVibrationFFTTWF == null || !doManualVibrationFFTTWF)
                && (doAlarmVibrationFFTTWF == null || !doAlarmVibrationFFTTWF)
                && (doFluxFFT == null || !doFluxFFT)
                && (doRunSpeed == null || !doRunSpeed)
                && (setBandwidthToLow == null || !setBandwidthToLow)
                && (setBandwidthToHigh == null || !setBandwidthToHigh)
                && (startNewBaseline == null || !startNewBaseline)
                && (doFactoryReset == null || !doFactoryReset)
                && (disableSmartTrend == null || !disableSmartTrend)
                && (enableSmartTrend == null || !enableSmartTrend)
                && (resetRunAndAlarmTime == null || !resetRunAndAlarmTime)
                && (clearAllAlarmsAndAlarmFFTCounter == null || !clearAllAlarmsAndAlarmFFTCounter)
                && (requestSystemReset == null || !requestSystemReset)
                && (setLowResolutionRunSpeedCalculation == null || !setLowResolutionRunSpeedCalculation)
                && (setHighResolutionRunSpeedCalculation == null || !setHighResolutionRunSpeedCalculation)
                && (disableWiredMode == null || !disableWiredMode)
                && (enableWiredMode == null || !enableWiredMode)
                && (clearOverTempFlag == null || !clearOverTempFlag)
                && (startBootloader == null || !startBootloader)
                && (disableFlux == null || !disableFlux)
                && (enableFlux == null || !enableFlux)
                && (LEDTestFlag == null || !LEDTestFlag)
                && (toggleSpecialFlag == null || !toggleSpecialFlag)
                && (stopAccelerometer == null || !stopAccelerometer)
                && (clearSpecialFlag == null || !clearSpecialFlag)
                && (beginAccelerometer == null || !beginAccelerometer)
                && (enableAutoRunSpeedCalculation == null || !enableAutoRunSpeedCalculation)
                && (disableAutoRunSpeedCalculation == null || !disableAutoRunSpeedCalculation)
                && (clearMacID == null || !clearMacID)
                && (doOHSPresenceCheck == null || !doOHSPresenceCheck)
                && (stopFillMode == null || !stopFillMode)
                && (startFillMode == null || !startFillMode)
                && (doOHSDebugTrend == null || !doOHSDebugTrend)
                && (doReverseLevelCalibration == null || !doReverseLevelCalibration);
    }

    /**
     * Report if a manual FFT was requested in this queue.
     * @return True if a manual FFT was requested in this queue.
     */
    public boolean hasRequestedDoManualFFT() {
        return doManualVibrationFFTTWF != null && doManualVibrationFFTTWF;
    }

    /**
     * Report if the command queue has even one command worth issuing that requires a flux sensor.
     * @return True if the command queue has even one command worth issuing that requires a flux sensor.
     */
    public boolean hasRequestedAFluxSensorRequiredCommand() {
        // Any true flag counts, enabling or disabling, including both run speed resolution and
        // auto run speed pairs.
        return (doFluxFFT != null && doFluxFFT)
                || (doRunSpeed != null && doRunSpeed)
                || (setLowResolutionRunSpeedCalculation != null && setLowResolutionRunSpeedCalculation)
                || (setHighResolutionRunSpeedCalculation != null && setHighResolutionRunSpeedCalculation)
                || (disableFlux != null && disableFlux)
                || (enableFlux != null && enableFlux)
                || (enableAutoRunSpeedCalculation != null && enableAutoRunSpeedCalculation)
                || (disableAutoRunSpeedCalculation != null && disableAutoRunSpeedCalculation);
    }

    /**
     * Report if the command queue has even one command worth issuing that requires an enabled flux sensor.
     * @return True if the command queue has even one command worth issuing that requires an enabled flux sensor.
     */
    public boolean hasRequestedAFluxSensorEnabledCommand() {
        // A narrower subset of the flux check: only the commands that need flux already enabled.
        return (doFluxFFT != null && doFluxFFT)
                || (doRunSpeed != null && doRunSpeed);
    }

    /**
     * Report if Stop Fill Mode was requested in this queue.
     * @return True if Stop Fill Mode was requested in this queue.
     */
    public boolean hasRequestedStopFillMode() {
        return stopFillMode != null && stopFillMode;
    }

    /**
     * Get the raw command queue.
     *
     * @return The raw command queue.
     */
    @Override
    long getRawQueue() {
        // Starts from the last valid queue, so a null flag keeps that bit as it was, false clears
        // it and true sets it. setLastValidCommandQueue must be called first; a null base throws
        // NullPointerException here.
        long queue = lastValidCommandQueue.getRawQueue();

        if (doAlarmCheck != null) {
            queue = ParserHelper.longBySettingBit(queue, 0, doAlarmCheck);
        }
        if (doAutoTrend != null) {
            queue = ParserHelper.longBySettingBit(queue, 1, doAutoTrend);
        }
        if (doManualTrend != null) {
            queue = ParserHelper.longBySettingBit(queue, 2, doManualTrend);
        }
        if (doManualVibrationFFTTWF != null) {
            queue = ParserHelper.longBySettingBit(queue, 3, doManualVibrationFFTTWF);
        }
        if (doAlarmVibrationFFTTWF != null) {
            queue = ParserHelper.longBySettingBit(queue, 4, doAlarmVibrationFFTTWF);
        }
        if (doFluxFFT != null) {
            queue = ParserHelper.longBySettingBit(queue, 5, doFluxFFT);
        }
        if (doRunSpeed != null) {
            queue = ParserHelper.longBySettingBit(queue, 6, doRunSpeed);
        }
        // Bits 7 and 8 mean bandwidth only on non-OHS devices at revision 9 or below. An OHS
        // device at revision 9 or below skips this block, so its bit 8 keeps the last valid value.
        if (!packetInterface.isIAlert3OHS() && packetInterface.getHardwareSoftwareRevision() <= 9) {
            if (setBandwidthToLow != null) {
                queue = ParserHelper.longBySettingBit(queue, 7, setBandwidthToLow);
            }
            if (setBandwidthToHigh != null) {
                queue = ParserHelper.longBySettingBit(queue, 8, setBandwidthToHigh);
            }
        }
        // setDoOHSPresenceCheck nulls this flag on non-OHS devices, so bit 7 is written by at most
        // one of the two blocks.
        if (packetInterface.isIAlert3OHS() && doOHSPresenceCheck != null) { //Bandwidth is bit 7, do OHS presence is bit 7 as well.
            queue = ParserHelper.longBySettingBit(queue, 7, doOHSPresenceCheck);
        }
        // Above revision 9, clearMacID lives in bit 8; at or below it, clearMacID is written to
        // bit 30 further down.
        if (packetInterface.getHardwareSoftwareRevision() > 9 && clearMacID != null) {
            queue = ParserHelper.longBySettingBit(queue, 8, clearMacID);
        }
        if (startNewBaseline != null) {
            queue = ParserHelper.longBySettingBit(queue, 9, startNewBaseline);
        }
        if (doFactoryReset != null) {
            queue = ParserHelper.longBySettingBit(queue, 10, doFactoryReset);
        }
        // Bits 11 and 12 mean fill mode on OHS devices above revision 19 and smart trend on all
        // others. The setters null the pair that does not apply.
        if (packetInterface.isIAlert3OHS() && packetInterface.getHardwareSoftwareRevision() > 19) {
            if (stopFillMode != null) {
                queue = ParserHelper.longBySettingBit(queue, 11, stopFillMode);
            }
            if (startFillMode != null) {
                queue = ParserHelper.longBySettingBit(queue, 12, startFillMode);
            }
        } else {
            if (disableSmartTrend != null) {
                queue = ParserHelper.longBySettingBit(queue, 11, disableSmartTrend);
            }
            if (enableSmartTrend != null) {
                queue = ParserHelper.longBySettingBit(queue, 12, enableSmartTrend);
            }
        }
        if (resetRunAndAlarmTime != null) {
            queue = ParserHelper.longBySettingBit(queue, 13, resetRunAndAlarmTime);
        }
        if (clearAllAlarmsAndAlarmFFTCounter != null) {
            queue = ParserHelper.longBySettingBit(queue, 14, clearAllAlarmsAndAlarmFFTCounter);
        }
        if (requestSystemReset != null) {
            queue = ParserHelper.longBySettingBit(queue, 15, requestSystemReset);
        }
        if (setLowResolutionRunSpeedCalculation != null) {
            queue = ParserHelper.longBySettingBit(queue, 16, setLowResolutionRunSpeedCalculation);
        }
        if (setHighResolutionRunSpeedCalculation != null) {
            queue = ParserHelper.longBySettingBit(queue, 17, setHighResolutionRunSpeedCalculation);
        }
        if (disableWiredMode != null) {
            queue = ParserHelper.longBySettingBit(queue, 18, disableWiredMode);
        }
        if (enableWiredMode != null) {
            queue = ParserHelper.longBySettingBit(queue, 19, enableWiredMode);
        }
        if (clearOverTempFlag != null) {
            queue = ParserHelper.longBySettingBit(queue, 20, clearOverTempFlag);
        }
        if (startBootloader != null) {
            queue = ParserHelper.longBySettingBit(queue, 21, startBootloader);
        }
        if (disableFlux != null) {
            queue = ParserHelper.longBySettingBit(queue, 22, disableFlux);
        }
        if (enableFlux != null) {
            queue = ParserHelper.longBySettingBit(queue, 23, enableFlux);
        }
        if (LEDTestFlag != null) {
            queue = ParserHelper.longBySettingBit(queue, 24, LEDTestFlag);
        }
        // Bit 25 is toggleSpecialFlag up to revision 15 and stopAccelerometer above it.
        if (packetInterface.getHardwareSoftwareRevision() <= 15) {
            if (toggleSpecialFlag != null) {
                queue = ParserHelper.longBySettingBit(queue, 25, toggleSpecialFlag);
            }
        } else {
            if (stopAccelerometer != null) {
                queue = ParserHelper.longBySettingBit(queue, 25, stopAccelerometer);
            }
        }
        // Above revision 9, clearSpecialFlag has no bit and the later flags shift down by one. For
        // example, beginAccelerometer is bit 27 at revision 9 but bit 26 at revision 10.
        if (packetInterface.getHardwareSoftwareRevision() <= 9) {
            if (clearSpecialFlag != null) {
                queue = ParserHelper.longBySettingBit(queue, 26, clearSpecialFlag);
            }
            if (beginAccelerometer != null) {
                queue = ParserHelper.longBySettingBit(queue, 27, beginAccelerometer);
            }
            if (enableAutoRunSpeedCalculation != null) {
                queue = ParserHelper.longBySettingBit(queue, 28, enableAutoRunSpeedCalculation);
            }
            if (disableAutoRunSpeedCalculation != null) {
                queue = ParserHelper.longBySettingBit(queue, 29, disableAutoRunSpeedCalculation);
            }
            if (clearMacID != null) {
                queue = ParserHelper.longBySettingBit(queue, 30, clearMacID);
            }
        } else {
            if (beginAccelerometer != null) {
                queue = ParserHelper.longBySettingBit(queue, 26, beginAccelerometer);
            }
            if (enableAutoRunSpeedCalculation != null) {
                queue = ParserHelper.longBySettingBit(queue, 27, enableAutoRunSpeedCalculation);
            }
            if (disableAutoRunSpeedCalculation != null) {
                queue = ParserHelper.longBySettingBit(queue, 28, disableAutoRunSpeedCalculation);
            }
        }
        // Bit 29 is written last. On an OHS device at revision 9 or below it already holds
        // disableAutoRunSpeedCalculation, and a non-null doOHSDebugTrend overrides that value.
        if (packetInterface.isIAlert3OHS()) {
            if (packetInterface.getHardwareSoftwareRevision() <= 19) {
                if (doOHSDebugTrend != null) {
                    queue = ParserHelper.longBySettingBit(queue, 29, doOHSDebugTrend);
                }
            } else {
                if (doReverseLevelCalibration != null) {
                    queue = ParserHelper.longBySettingBit(queue, 29, doReverseLevelCalibration);
                }
            }
        }

        return queue;
    }

    // Individual Options

    /**
     * Set the do alarm check flag.
     *
     * @param doAlarmCheck Do alarm check.
     */
    public void setDoAlarmCheck(Boolean doAlarmCheck) {
        this.doAlarmCheck = doAlarmCheck;
    }

    /**
     * Set the do auto trend flag.
     *
     * @param doAutoTrend Do auto trend.
     */
    public void setDoAutoTrend(Boolean doAutoTrend) {
        this.doAutoTrend = doAutoTrend;
    }

    /**
     * Set the do manual trend flag.
     *
     * @param doManualTrend Do manual trend.
     */
    public void setDoManualTrend(Boolean doManualTrend) {
        this.doManualTrend = doManualTrend;
    }

    /**
     * Set the do manual vibration FFT/TWF flag.
     *
     * @param doManualVibrationFFTTWF Do manual vibration FFT/TWF.
     */
    public void setDoManualVibrationFFTTWF(Boolean doManualVibrationFFTTWF) {
        this.doManualVibrationFFTTWF = doManualVibrationFFTTWF;
    }

    /**
     * Set the do alarm vibration FFT/TWF flag.
     *
     * @param doAlarmVibrationFFTTWF Do alarm vibration FFT/TWF.
     */
    public void setDoAlarmVibrationFFTTWF(Boolean doAlarmVibrationFFTTWF) {
        this.doAlarmVibrationFFTTWF = doAlarmVibrationFFTTWF;
    }

    /**
     * Set the do flux FFT flag.
     *
     * @param doFluxFFT Do flux FFT.
     */
    public void setDoFluxFFT(Boolean doFluxFFT) {
        this.doFluxFFT = doFluxFFT;
    }

    /**
     * Set the do run speed flag.
     *
     * @param doRunSpeed Do run speed.
     */
    public void setDoRunSpeed(Boolean doRunSpeed) {
        this.doRunSpeed = doRunSpeed;
    }

    /**
     * Set the bandwidth to low flag.
     *
     * @param lowBandwidth Set the bandwidth to low.
     */
    public void setSetBandwidthToLow(Boolean lowBandwidth) {
        // Above revision 9, bits 7 and 8 mean other things, so both flags are nulled and neither
        // bit is written. At or below, one call sets both: true gives low true and high false, so
        // bit 7 is set and bit 8 cleared. A null argument here throws NullPointerException when
        // negated.
        if (packetInterface.getHardwareSoftwareRevision() <= 9) {
            this.setBandwidthToLow = lowBandwidth;
            this.setBandwidthToHigh = !lowBandwidth;
        } else {
            this.setBandwidthToLow = null;
            this.setBandwidthToHigh = null;
        }
    }

    /**
     * Set the bandwidth to high flag.
     *
     * @param highBandwidth Set the bandwidth to high flag.
     */
    public void setSetBandwidthToHigh(Boolean highBandwidth) {
        // This negates before delegating, so a null argument throws NullPointerException on any
        // revision.
        setSetBandwidthToLow(!highBandwidth);
    }

    /**
     * Set the do OHS presence check flag.
     *
     * @param doOHSPresenceCheck Do OHS presence check.
     */
    public void setDoOHSPresenceCheck(Boolean doOHSPresenceCheck) {
        // On non-OHS devices bit 7 is the bandwidth bit, so the flag is dropped.
        if (packetInterface.isIAlert3OHS()) {
            this.doOHSPresenceCheck = doOHSPresenceCheck;
        } else {
            this.doOHSPresenceCheck = null;
        }
    }

    /**
     * Set the stop fill mode flag.
     *
     * @param stopFillMode Stop fill mode.
     */
    public void setStopFillMode(Boolean stopFillMode) {
        // Both flags are always set as opposites, so a queue never asks to start and stop fill
        // mode at once.
        if (packetInterface.isIAlert3OHS()
                && packetInterface.getHardwareSoftwareRevision() > 19) {
            this.stopFillMode = stopFillMode;
            startFillMode = !stopFillMode;
        } else {
            this.stopFillMode = null;
            this.startFillMode = null;
        }
    }

    /**
     * Set the start fill mode flag.
     *
     * @param startFillMode Start fill mode.
     */
    public void setStartFillMode(Boolean startFillMode) {
        setStopFillMode(!startFillMode);
    }

    /**
     * Set the do OHS debug trend flag.
     *
     * @param doOHSDebugTrend Do OHS debug trend.
     */
    public void setDoOHSDebugTrend(Boolean doOHSDebugTrend) {
        // Debug trend and reverse level calibration share bit 29, split at revision 19.
        if (packetInterface.isIAlert3OHS()
                && packetInterface.getHardwareSoftwareRevision() <= 19) {
            this.doOHSDebugTrend = doOHSDebugTrend;
        } else {
            this.doOHSDebugTrend = null;
        }
    }

    /**
     * Set the do reverse level calibration flag.
     *
     * @param doReverseLevelCalibration Do reverse level calibration.
     */
    public void setDoReverseLevelCalibration(Boolean doReverseLevelCalibration) {
        if (packetInterface.isIAlert3OHS()
                && packetInterface.getHardwareSoftwareRevision() > 19) {
            this.doReverseLevelCalibration = doReverseLevelCalibration;
        } else {
            this.doReverseLevelCalibration = null;
        }
    }

    /**
     * Set the start new baseline flag.
     *
     * @param startNewBaseline Start new baseline.
     */
    public void setStartNewBaseline(Boolean startNewBaseline) {
        this.startNewBaseline = startNewBaseline;
    }

    /**
     * Set the do factory reset flag.
     *
     * @param doFactoryReset Do factory reset.
     */
    public void setDoFactoryReset(Boolean doFactoryReset) {
        this.doFactoryReset = doFactoryReset;
    }

    /**
     * Set the enable smart trend flag.
     *
     * @param enableSmartTrend Enable smart trend.
     */
    public void setEnableSmartTrend(Boolean enableSmartTrend) {
        if (packetInterface.isIAlert3OHS()
                && packetInterface.getHardwareSoftwareRevision() > 19) {
            //Smart trend bits are used for fill mode on OHS devices past revision 19.
            this.enableSmartTrend = null;
            this.disableSmartTrend = null;
        } else {
            // One call sets both smart trend flags as opposites, writing bits 11 and 12 as a pair.
            this.enableSmartTrend = enableSmartTrend;
            this.disableSmartTrend = !enableSmartTrend;
        }
    }

    /**
     * Set the disable smart trend flag.
     *
     * @param disableSmartTrend Disable smart trend.
     */
    public void setDisableSmartTrend(Boolean disableSmartTrend) { setEnableSmartTrend(!disableSmartTrend); }

    /**
     * Set the reset run and alarm time flag.
     *
     * @param resetRunAndAlarmTime Reset run and alarm time.
     */
    public void setResetRunAndAlarmTime(Boolean resetRunAndAlarmTime) {
        this.resetRunAndAlarmTime = resetRunAndAlarmTime;
    }

    /**
     * Set the clear all alarms and alarm FFT counter flag.
     *
     * @param clearAllAlarmsAndAlarmFFTCounter Clear all alarms and alarm FFT counter.
     */
    public void setClearAllAlarmsAndAlarmFFTCounter(Boolean clearAllAlarmsAndAlarmFFTCounter) {
        this.clearAllAlarmsAndAlarmFFTCounter = clearAllAlarmsAndAlarmFFTCounter;
    }

    /**
     * Set the request system reset flag.
     *
     * @param requestSystemReset Request system reset.
     */
    public void setRequestSystemReset(Boolean requestSystemReset) {
        this.requestSystemReset = requestSystemReset;
    }

    /**
     * Set the low resolution run speed calculation flag.
     *
     * @param setLowResolutionRunSpeedCalculation Set low resolution run speed calculation.
     */
    public void setSetLowResolutionRunSpeedCalculation(Boolean setLowResolutionRunSpeedCalculation) {
        // Setting one resolution always sets the other to its opposite, so bits 16 and 17 are
        // written as a pair; a null argument throws NullPointerException.
        this.setLowResolutionRunSpeedCalculation = setLowResolutionRunSpeedCalculation;
        this.setHighResolutionRunSpeedCalculation = !setLowResolutionRunSpeedCalculation;
    }

    /**
     * Set the high resolution run speed calculation flag.
     *
     * @param setHighResolutionRunSpeedCalculation Set high resolution run speed calculation.
     */
    public void setSetHighResolutionRunSpeedCalculation(Boolean setHighResolutionRunSpeedCalculation) {
        setSetLowResolutionRunSpeedCalculation(!setHighResolutionRunSpeedCalculation);
    }

    /**
     * Set the disable wired mode flag.
     *
     * @param disableWiredMode Disable wired mode.
     */
    public void setDisableWiredMode(Boolean disableWiredMode) {
        // Same paired rule: setDisableWiredMode(true) sets bit 18 and clears bit 19.
        this.disableWiredMode = disableWiredMode;
        this.enableWiredMode = !disableWiredMode;
    }

    /**
     * Set the enable wired mode flag.
     *
     * @param enableWiredMode Enable wired mode.
     */
    public void setEnableWiredMode(Boolean enableWiredMode) {
        setDisableWiredMode(!enableWiredMode);
    }

    /**
     * Set the clear over temp flag flag.
     *
     * @param clearOverTempFlag Clear over temp flag.
     */
    public void setClearOverTempFlag(Boolean clearOverTempFlag) {
        this.clearOverTempFlag = clearOverTempFlag;
    }

    /**
     * Set the start bootloader flag.
     *
     * @param startBootloader Start bootloader.
     */
    public void setStartBootloader(Boolean startBootloader) {
        this.startBootloader = startBootloader;
    }

    /**
     * Set the disable flux flag.
     *
     * @param disableFlux Disable flux.
     */
    public void setDisableFlux(Boolean disableFlux) {
        // setEnableFlux(true) clears bit 22 and sets bit 23, since both flags are always written
        // together.
        this.disableFlux = disableFlux;
        this.enableFlux = !disableFlux;
    }

    /**
     * Set the enable flux flag.
     *
     * @param enableFlux Enable flux.
     */
    public void setEnableFlux(Boolean enableFlux) {
        setDisableFlux(!enableFlux);
    }

    /**
     * Set the LED test mode flag.
     *
     * @param LEDTestFlag Set the LED test mode.
     */
    public void setLEDTestFlag(Boolean LEDTestFlag) {
        this.LEDTestFlag = LEDTestFlag;
    }

    /**
     * Set the toggle special flag.
     *
     * @param toggleSpecialFlag Toggle the special flag.
     */
    public void setToggleSpecialFlag(Boolean toggleSpecialFlag) {
        // Up to revision 9, clearSpecialFlag is the opposite of toggleSpecialFlag in bit 26. From
        // revision 10 to 15, bit 26 is beginAccelerometer, so clearSpecialFlag is nulled. Above
        // 15, bit 25 is stopAccelerometer, so both are nulled.
        if (packetInterface.getHardwareSoftwareRevision() <= 15) {
            this.toggleSpecialFlag = toggleSpecialFlag;
            if (packetInterface.getHardwareSoftwareRevision() <= 9) {
                this.clearSpecialFlag = !toggleSpecialFlag;
            } else {
                this.clearSpecialFlag = null;
            }
        } else {
            this.toggleSpecialFlag = null;
            this.clearSpecialFlag = null;
        }
    }

    /**
     * Set the stop accelerometer flag.
     *
     * @param stopAccelerometer Stop the accelerometer.
     */
    public void setStopAccelerometer(Boolean stopAccelerometer) {
        // Up to revision 15, bit 25 is toggleSpecialFlag, so this flag is dropped.
        if (packetInterface.getHardwareSoftwareRevision() <= 15) {
            this.stopAccelerometer = null;
        } else {
            this.stopAccelerometer = stopAccelerometer;
        }
    }

    /**
     * Set the clear special flag.
     *
     * @param clearSpecialFlag Clear the special flag.
     */
    public void setClearSpecialFlag(Boolean clearSpecialFlag) {
        // Goes through setToggleSpecialFlag. For example, at revisions 10 to 15
        // setClearSpecialFlag(true) leaves clearSpecialFlag null and sets toggleSpecialFlag to
        // false, clearing bit 25.
        setToggleSpecialFlag(!clearSpecialFlag);
    }

    /**
     * Set the begin accelerometer flag.
     *
     * @param beginAccelerometer Begin the accelerometer.
     */
    public void setBeginAccelerometer(Boolean beginAccelerometer) {
        this.beginAccelerometer = beginAccelerometer;
    }

    /**
     * Set the enable auto run speed calculation flag.
     *
     * @param enableAutoRunSpeedCalculation Enable auto run speed calculation.
     */
    public void setEnableAutoRunSpeedCalculation(Boolean enableAutoRunSpeedCalculation) {
        setDisableAutoRunSpeedCalculation(!enableAutoRunSpeedCalculation);
    }

    /**
     * Set the disable auto run speed flag.
     *
     * @param disableAutoRunSpeedCalculation Disable auto run speed calculation.
     */
    public void setDisableAutoRunSpeedCalculation(Boolean disableAutoRunSpeedCalculation) {
        // The enable flag is always the opposite. The pair sits in bits 28 and 29 up to revision 9
        // and in bits 27 and 28 above.
        this.disableAutoRunSpeedCalculation = disableAutoRunSpeedCalculation;
        this.enableAutoRunSpeedCalculation = !disableAutoRunSpeedCalculation;
    }

    /**
     * Set the clear Mac ID flag.
     *
     * @param clearMacID Clear Mac ID.
     */
    public void setClearMacID(Boolean clearMacID) {
        // Not gated here; getRawQueue puts it in bit 30 up to revision 9 and in bit 8 above.
        this.clearMacID = clearMacID;
    }
}
