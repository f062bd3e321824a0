/*
 * Decodes one long bitmask reported by an iAlert3 device into a Boolean flag per queued command,
 * and exposes those flags as getters, as a map and as text. setQueue reads the device kind and the
 * hardware/software revision from the packet interface, so several bit positions mean different
 * commands depending on whether the device is OHS and on the revision limits 9, 15 and 19. The
 * packet interface must therefore be set before setQueue runs, and the two-argument constructor
 * makes sure of that by its order of calls. hasAnyPendingCommands then sums up the decoded flags
 * to tell callers whether measurement work is still running.
 */
package com.melvenia.ialert.sensor.model;

import java.util.HashMap;
import java.util.Map;

//////////////////////////////////////////////////////////////////////
// ITTiAlert3CommandQueue class helps in displaying the status of the
// command queue currently running on the iAlert
//
//////////////////////////////////////////////////////////////////////

public class ITTiAlert3CommandQueue {
    /**
     * Package-private and read on every setQueue and hasAnyPendingCommands call, so the revision
     * limits are checked against it each time rather than cached.
     */
    ITTiAlert3AdvertisingPacketInterface packetInterface;
    /**
     * Raw bitmask as last passed to setQueue; toMap reports it unchanged under rawCommandQueue.
     */
    private long queue;
    /**
     * Boxed Booleans: a flag whose bit is not decoded for the current device stays null, and toMap
     * and toString report it as null rather than false.
     */
    protected Boolean doAlarmCheck;
    protected Boolean doAutoTrend;
    protected Boolean doManualTrend;
    protected Boolean doManualVibrationFFTTWF;
    protected Boolean doAlarmVibrationFFTTWF;
    protected Boolean doFluxFFT;
    protected Boolean doRunSpeed;
    protected Boolean setBandwidthToLow;
    protected Boolean setBandwidthToHigh;
    protected Boolean startNewBaseline;
    protected Boolean doFactoryReset;
    protected Boolean enableSmartTrend;
    protected Boolean disableSmartTrend;
    protected Boolean resetRunAndAlarmTime;
    protected Boolean clearAllAlarmsAndAlarmFFTCounter;
    protected Boolean requestSystemReset;
    protected Boolean setLowResolutionRunSpeedCalculation;
    protected Boolean setHighResolutionRunSpeedCalculation;
    protected Boolean disableWiredMode;
    protected Boolean enableWiredMode;
    protected Boolean clearOverTempFlag;
    protected Boolean startBootloader;
    protected Boolean disableFlux;
    protected Boolean enableFlux;
    protected Boolean LEDTestFlag;
    protected Boolean toggleSpecialFlag;
    protected Boolean stopAccelerometer;
    protected Boolean clearSpecialFlag;
    protected Boolean beginAccelerometer;
    protected Boolean enableAutoRunSpeedCalculation;
    protected Boolean disableAutoRunSpeedCalculation;
    protected Boolean clearMacID;
    protected Boolean doOHSPresenceCheck;
    protected Boolean stopFillMode;
    protected Boolean startFillMode;
    protected Boolean doOHSDebugTrend;
    protected Boolean doReverseLevelCalibration;

    /**
     * Leaves every field null, so setPacketInterface and then setQueue must both run before
     * hasAnyPendingCommands, which unboxes the flags and dereferences the interface.
     */
    ITTiAlert3CommandQueue() {
    }

    ITTiAlert3CommandQueue(long queue, ITTiAlert3AdvertisingPacketInterface packetInterface) {
        // The interface is stored first because setQueue reads it; swapping these two lines would
        // throw a NullPointerException.
        this.setPacketInterface(packetInterface);
        this.setQueue(queue);
    }

    void setQueue(long queue) {
        // Fields outside the branch taken for this device are not reset, so after repeated calls
        // they keep values from an earlier call, or stay null if they were never decoded.
        this.queue = queue;

        // Bits 0 to 6 are decoded on every device and revision, which keeps the flags that
        // hasAnyPendingCommands unboxes non-null.
        doAlarmCheck = ParserHelper.isBitSet(queue, 0);
        doAutoTrend = ParserHelper.isBitSet(queue, 1);
        doManualTrend = ParserHelper.isBitSet(queue, 2);
        doManualVibrationFFTTWF = ParserHelper.isBitSet(queue, 3);
        doAlarmVibrationFFTTWF = ParserHelper.isBitSet(queue, 4);
        doFluxFFT = ParserHelper.isBitSet(queue, 5);
        doRunSpeed = ParserHelper.isBitSet(queue, 6);
        // Bit 7 is shared: on non-OHS devices up to revision 9 it means low bandwidth, on OHS
        // devices it means an OHS presence check, and on non-OHS devices above revision 9 it is
        // not decoded at all.
        if (!packetInterface.isIAlert3OHS() && (packetInterface.getHardwareSoftwareRevision() <= 9)) {
            setBandwidthToLow = ParserHelper.isBitSet(queue, 7);
            setBandwidthToHigh = ParserHelper.isBitSet(queue, 8);
        }
        if (packetInterface.isIAlert3OHS()) {
            doOHSPresenceCheck = ParserHelper.isBitSet(queue, 7);
        }
        // Read from bit 8 on every device, even where bit 8 was just decoded as
        // setBandwidthToHigh; at revision 9 and below, the assignment in the revision branch
        // further down replaces it with bit 30.
        clearMacID = ParserHelper.isBitSet(queue, 8);
        startNewBaseline = ParserHelper.isBitSet(queue, 9);
        doFactoryReset = ParserHelper.isBitSet(queue, 10);

        // Example: a queue with only bit indices 0 and 12 set gives startFillMode true on an OHS
        // device at revision 20, but enableSmartTrend true on a non-OHS device or on an OHS device
        // at revision 19.
        if (packetInterface.isIAlert3OHS() && packetInterface.getHardwareSoftwareRevision() > 19) {
            stopFillMode = ParserHelper.isBitSet(queue, 11);
            startFillMode = ParserHelper.isBitSet(queue, 12);
        } else {
            disableSmartTrend = ParserHelper.isBitSet(queue, 11);
            enableSmartTrend = ParserHelper.isBitSet(queue, 12);
        }
        resetRunAndAlarmTime = ParserHelper.isBitSet(queue, 13);
        clearAllAlarmsAndAlarmFFTCounter = ParserHelper.isBitSet(queue, 14);
        requestSystemReset = ParserHelper.isBitSet(queue, 15);
        setLowResolutionRunSpeedCalculation = ParserHelper.isBitSet(queue, 16);
        setHighResolutionRunSpeedCalculation = ParserHelper.isBitSet(queue, 17);
        disableWiredMode = ParserHelper.isBitSet(queue, 18);
        enableWiredMode = ParserHelper.isBitSet(queue, 19);
        clearOverTempFlag = ParserHelper.isBitSet(queue, 20);
        startBootloader = ParserHelper.isBitSet(queue, 21);
        disableFlux = ParserHelper.isBitSet(queue, 22);
        enableFlux = ParserHelper.isBitSet(queue, 23);
        LEDTestFlag = ParserHelper.isBitSet(queue, 24);
        // Bit 25 changes meaning at revision 15, whatever the device kind.
        if (packetInterface.getHardwareSoftwareRevision() <= 15) {
            toggleSpecialFlag = ParserHelper.isBitSet(queue, 25);
        } else {
            stopAccelerometer = ParserHelper.isBitSet(queue, 25);
        }

        // From revision 10 on, the accelerometer and run-speed flags each move down one bit,
        // clearSpecialFlag is no longer decoded, and clearMacID keeps the value it took from bit
        // 8.
        if (packetInterface.getHardwareSoftwareRevision() <= 9) {
            clearSpecialFlag = ParserHelper.isBitSet(queue, 26);
            beginAccelerometer = ParserHelper.isBitSet(queue, 27);
            enableAutoRunSpeedCalculation = ParserHelper.isBitSet(queue, 28);
            disableAutoRunSpeedCalculation = ParserHelper.isBitSet(queue, 29);
            clearMacID = ParserHelper.isBitSet(queue, 30);
        } else {
            beginAccelerometer = ParserHelper.isBitSet(queue, 26);
            enableAutoRunSpeedCalculation = ParserHelper.isBitSet(queue, 27);
            disableAutoRunSpeedCalculation = ParserHelper.isBitSet(queue, 28);
        }

        // On OHS devices at revision 9 or below, bit 29 has already been decoded as
        // disableAutoRunSpeedCalculation above, so both flags read the same bit.
        if (packetInterface.isIAlert3OHS()) {
            if (packetInterface.getHardwareSoftwareRevision() <= 19) {
                doOHSDebugTrend = ParserHelper.isBitSet(queue, 29);
            } else {
                doReverseLevelCalibration = ParserHelper.isBitSet(queue, 29);
            }
        }
    }

    ///Driver Method: Return value indicates whether a command is still executing on the command queue.
    ///Any internal operation that would require re-reading the advertisement
    ///should be disallowed if there are pending commands
    ///On OHS devices with revision above 19, a pending start of Fill Mode counts as a pending command as well.
    public boolean hasAnyPendingCommands() {
        // Unboxing here throws a NullPointerException if setQueue has never run. Only bits 0 to 6
        // count as measurement commands, and the OHS branch below adds the fill mode start.
        boolean pendingMeasurementCommands = doAlarmCheck ||
                doAutoTrend ||
                doManualTrend ||
                doManualVibrationFFTTWF ||
                doAlarmVibrationFFTTWF ||
                doFluxFFT ||
                doRunSpeed;

        if (packetInterface.isIAlert3OHS() && packetInterface.getHardwareSoftwareRevision() > 19) {
            // startFillMode is decoded under the same OHS and revision-above-19 condition in
            // setQueue, so it is non-null here as long as the interface reports the same values.
            // Short-circuiting skips reading it when a measurement is already pending.
            return pendingMeasurementCommands || this.startFillMode;
        } else {
            return pendingMeasurementCommands;
        }
    }


    /// MARK: - Getters and Setters

    ITTiAlert3AdvertisingPacketInterface getPacketInterface() {
        return packetInterface;
    }

    void setPacketInterface(ITTiAlert3AdvertisingPacketInterface packetInterface) {
        this.packetInterface = packetInterface;
    }

    /**
     * Package-private access to the unparsed mask; only toMap exposes it, and toString leaves it
     * out.
     */
    long getRawQueue() {
        return queue;
    }

    public Boolean getDoAlarmCheck() {
        return doAlarmCheck;
    }

    public Boolean getDoAutoTrend() {
        return doAutoTrend;
    }

    public Boolean getDoManualTrend() {
        return doManualTrend;
    }

    public Boolean getDoManualVibrationFFTTWF() {
        return doManualVibrationFFTTWF;
    }

    public Boolean getDoAlarmVibrationFFTTWF() {
        return doAlarmVibrationFFTTWF;
    }

    public Boolean getDoFluxFFT() {
        return doFluxFFT;
    }

    public Boolean getDoRunSpeed() {
        return doRunSpeed;
    }

    public Boolean getSetBandwidthToLow() {
        return setBandwidthToLow;
    }

    public Boolean getSetBandwidthToHigh() {
        return setBandwidthToHigh;
    }

    public Boolean getStartNewBaseline() {
        return startNewBaseline;
    }

    public Boolean getDoFactoryReset() {
        return doFactoryReset;
    }

    public Boolean getDisableSmartTrend() {
        return disableSmartTrend;
    }

    public Boolean getEnableSmartTrend() {
        return enableSmartTrend;
    }

    public Boolean getResetRunAndAlarmTime() {
        return resetRunAndAlarmTime;
    }

    public Boolean getClearAllAlarmsAndAlarmFFTCounter() {
        return clearAllAlarmsAndAlarmFFTCounter;
    }

    public Boolean getRequestSystemReset() {
        return requestSystemReset;
    }

    public Boolean getSetLowResolutionRunSpeedCalculation() {
        return setLowResolutionRunSpeedCalculation;
    }

    public Boolean getSetHighResolutionRunSpeedCalculation() {
        return setHighResolutionRunSpeedCalculation;
    }

    public Boolean getDisableWiredMode() {
        return disableWiredMode;
    }

    public Boolean getEnableWiredMode() {
        return enableWiredMode;
    }

    public Boolean getClearOverTempFlag() {
        return clearOverTempFlag;
    }

    public Boolean getStartBootloader() {
        return startBootloader;
    }

    public Boolean getDisableFlux() {
        return disableFlux;
    }

    public Boolean getEnableFlux() {
        return enableFlux;
    }

    public Boolean getLEDTestFlag() {
        return LEDTestFlag;
    }

    public Boolean getToggleSpecialFlag() {
        return toggleSpecialFlag;
    }

    public Boolean getStopAccelerometer() {
        return stopAccelerometer;
    }

    public Boolean getClearSpecialFlag() {
        return clearSpecialFlag;
    }

    public Boolean getBeginAccelerometer() {
        return beginAccelerometer;
    }

    public Boolean getEnableAutoRunSpeedCalculation() {
        return enableAutoRunSpeedCalculation;
    }

    public Boolean getDisableAutoRunSpeedCalculation() {
        return disableAutoRunSpeedCalculation;
    }

    public Boolean getClearMacID() {
        return clearMacID;
    }

    public Boolean getDoOHSPresenceCheck() {
        return doOHSPresenceCheck;
    }

    public Boolean getStopFillMode() {
        return stopFillMode;
    }

    public Boolean getStartFillMode() {
        return startFillMode;
    }

    public Boolean getDoOHSDebugTrend() {
        return doOHSDebugTrend;
    }

    public Boolean getDoReverseLevelCalibration() {
        return doReverseLevelCalibration;
    }

    public Map<String, Object> toMap() {
        // Every flag is put even when null, which HashMap allows, so the key set is the same for
        // every device and consumers must read null as not applicable to this device.
        HashMap<String, Object> dictionary = new HashMap<>();
        dictionary.put("rawCommandQueue", this.getRawQueue());
        dictionary.put("doAlarmCheck", doAlarmCheck);
        dictionary.put("doAutoTrend", doAutoTrend);
        dictionary.put("doManualTrend", doManualTrend);
        dictionary.put("doManualVibrationFFTTWF", doManualVibrationFFTTWF);
        dictionary.put("doAlarmVibrationFFTTWF", doAlarmVibrationFFTTWF);
        dictionary.put("doFluxFFT", doFluxFFT);
        dictionary.put("doRunSpeed", doRunSpeed);
        dictionary.put("setBandwidthToLow", setBandwidthToLow);
        dictionary.put("setBandwidthToHigh", setBandwidthToHigh);
        dictionary.put("startNewBaseline", startNewBaseline);
        dictionary.put("doFactoryReset", doFactoryReset);
        dictionary.put("enableSmartTrend", enableSmartTrend);
        dictionary.put("disableSmartTrend", disableSmartTrend);
        dictionary.put("resetRunAndAlarmTime", resetRunAndAlarmTime);
        dictionary.put("clearAllAlarmsAndAlarmFFTCounter", clearAllAlarmsAndAlarmFFTCounter);
        dictionary.put("requestSystemReset", requestSystemReset);
        dictionary.put("setLowResolutionRunSpeedCalculation", setLowResolutionRunSpeedCalculation);
        dictionary.put("setHighResolutionRunSpeedCalculation", setHighResolutionRunSpeedCalculation);
        dictionary.put("disableWiredMode", disableWiredMode);
        dictionary.put("enableWiredMode", enableWiredMode);
        dictionary.put("clearOverTempFlag", clearOverTempFlag);
        dictionary.put("startBootloader", startBootloader);
        dictionary.put("disableFlux", disableFlux);
        dictionary.put("enableFlux", enableFlux);
        dictionary.put("LEDTestFlag", LEDTestFlag);
        dictionary.put("toggleSpecialFlag", toggleSpecialFlag);
        dictionary.put("stopAccelerometer", stopAccelerometer);
        dictionary.put("clearSpecialFlag", clearSpecialFlag);
        dictionary.put("beginAccelerometer", beginAccelerometer);
        dictionary.put("enableAutoRunSpeedCalculation", enableAutoRunSpeedCalculation);
        dictionary.put("disableAutoRunSpeedCalculation", disableAutoRunSpeedCalculation);
        dictionary.put("clearMacID", clearMacID);
        dictionary.put("doOHSPresenceCheck", doOHSPresenceCheck);
        dictionary.put("stopFillMode", stopFillMode);
        dictionary.put("startFillMode", startFillMode);
        dictionary.put("doOHSDebugTrend", doOHSDebugTrend);
        dictionary.put("doReverseLevelCalibration", doReverseLevelCalibration);
        return dictionary;
    }

    @Override
    public String toString() {
        // String concatenation prints null for flags that are not decoded on this device, and the
        // raw mask is not included.
        return "CommandQueue:\n" +
                "doAlarmCheck: " + doAlarmCheck + "\n" +
                "doAutoTrend: " + doAutoTrend + "\n" +
                "doManualTrend: " + doManualTrend + "\n" +
                "doManualVibrationFFTTWF: " + doManualVibrationFFTTWF + "\n" +
                "doAlarmVibrationFFTTWF: " + doAlarmVibrationFFTTWF + "\n" +
                "doFluxFFT: " + doFluxFFT + "\n" +
                "doRunSpeed: " + doRunSpeed + "\n" +
                "setBandwidthToLow: " + setBandwidthToLow + "\n" +
                "setBandwidthToHigh: " + setBandwidthToHigh + "\n" +
                "startNewBaseline: " + startNewBaseline + "\n" +
                "doFactoryReset: " + doFactoryReset + "\n" +
                "enableSmartTrend: " + enableSmartTrend + "\n" +
                "disableSmartTrend: " + disableSmartTrend + "\n" +
                "resetRunAndAlarmTime: " + resetRunAndAlarmTime + "\n" +
                "clearAllAlarmsAndAlarmFFTCounter: " + clearAllAlarmsAndAlarmFFTCounter + "\n" +
                "requestSystemReset: " + requestSystemReset + "\n" +
                "setLowResolutionRunSpeedCalculation: " + setLowResolutionRunSpeedCalculation + "\n" +
                "setHighResolutionRunSpeedCalculation: " + setHighResolutionRunSpeedCalculation + "\n" +
                "disableWiredMode: " + disableWiredMode + "\n" +
                "enableWiredMode: " + enableWiredMode + "\n" +
                "clearOverTempFlag: " + clearOverTempFlag + "\n" +
                "startBootloader: " + startBootloader + "\n" +
                "disableFlux: " + disableFlux + "\n" +
                "enableFlux: " + enableFlux + "\n" +
                "LEDTestFlag: " + LEDTestFlag + "\n" +
                "toggleSpecialFlag: " + toggleSpecialFlag + "\n" +
                "stopAccelerometer: " + stopAccelerometer + "\n" +
                "clearSpecialFlag: " + clearSpecialFlag + "\n" +
                "beginAccelerometer: " + beginAccelerometer + "\n" +
                "enableAutoRunSpeedCalculation: " + enableAutoRunSpeedCalculation + "\n" +
                "disableAutoRunSpeedCalculation: " + disableAutoRunSpeedCalculation + "\n" +
                "clearMacID: " + clearMacID + "\n" +
                "doOHSPresenceCheck: " + doOHSPresenceCheck + "\n" +
                "stopFillMode: " + stopFillMode + "\n" +
                "startFillMode: " + startFillMode + "\n" +
                "doOHSDebugTrend: " + doOHSDebugTrend + "\n" +
                "doReverseLevelCalibration: " + doReverseLevelCalibration + "\n";
    }
}
