package com.melvenia.ialert.sensor.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Decoded view of a 16-bit response status word, one Boolean per bit from bit 0 upward. Any bits
 * above 15 stay in the raw value but are not decoded.
 */
public class ITTiAlert3ResponseFlags {

    private int flags;

    protected Boolean alarmCheckComplete;
    protected Boolean autonomousTrendComplete;
    protected Boolean manualTrendComplete;
    protected Boolean manualFFTComplete;
    protected Boolean alarmFFTComplete;
    protected Boolean fluxFFTComplete;
    protected Boolean runSpeedComplete;
    protected Boolean alarmCheckResultCommandsManualTrend;
    protected Boolean trendResultCommandsAlarmFFT;
    protected Boolean fluxSensorSaturated;
    protected Boolean smartTrendRunStateTransition;
    protected Boolean alarmCheckLowAlarmTransition;
    protected Boolean alarmCheckHighAlarmTransition;
    protected Boolean runSpeedAdded;
    protected Boolean alarmCheckResultPending;
    protected Boolean trendResultIsPending;

    ITTiAlert3ResponseFlags(int src) {
        setFlags(src);
    }

    /**
     * Every field is recomputed from src on each call, so the raw word and the Booleans always
     * agree. Update through this method rather than by assigning fields.
     */
    void setFlags(int src) {
        flags = src;

        // The bit indexes below are the wire layout, and changing one changes a field's meaning.
        // For example, src 0x0011 sets alarmCheckComplete (bit 0) and alarmFFTComplete (bit 4);
        // every other field is false.
        alarmCheckComplete                 = ParserHelper.isBitSet(flags, 0);
        autonomousTrendComplete            = ParserHelper.isBitSet(flags, 1);
        manualTrendComplete                = ParserHelper.isBitSet(flags, 2);
        manualFFTComplete                  = ParserHelper.isBitSet(flags, 3);
        alarmFFTComplete                   = ParserHelper.isBitSet(flags, 4);
        fluxFFTComplete                    = ParserHelper.isBitSet(flags, 5);
        runSpeedComplete                   = ParserHelper.isBitSet(flags, 6);
        alarmCheckResultCommandsManualTrend = ParserHelper.isBitSet(flags, 7);
        trendResultCommandsAlarmFFT        = ParserHelper.isBitSet(flags, 8);
        fluxSensorSaturated                = ParserHelper.isBitSet(flags, 9);
        smartTrendRunStateTransition       = ParserHelper.isBitSet(flags, 10);
        alarmCheckLowAlarmTransition       = ParserHelper.isBitSet(flags, 11);
        alarmCheckHighAlarmTransition      = ParserHelper.isBitSet(flags, 12);
        runSpeedAdded                      = ParserHelper.isBitSet(flags, 13);
        alarmCheckResultPending            = ParserHelper.isBitSet(flags, 14);
        trendResultIsPending               = ParserHelper.isBitSet(flags, 15);

    }
    /**
     * Raw status flags (0 - 15)
     * @return integer value with the status flags (0 - 15) set if the condition is found true
     */
    int getRawResponseFlags() {
        // Returned exactly as passed to setFlags, including any bits above 15.
        return flags;
    }

    /**
     * Request Alarm Check Data and Results
     * @return True if an Alarm Check request has been completed.
     */
    public Boolean getAlarmCheckComplete() {
        return alarmCheckComplete;
    }

    /**
     * Request Autonomous Trend Data and Results
     * @return True if an Autonomous Trend request has been completed.
     */
    public Boolean getAutonomousTrendComplete() {
        return autonomousTrendComplete;
    }

    /**
     * Request Manual Trend Data and Results
     * @return True if a Manual Trend request has been completed.
     */
    public Boolean getManualTrendComplete() {
        return manualTrendComplete;
    }

    /**
     * Request Manual FFT Data and Results
     * @return True if a Manual FFT request has been completed.
     */
    public Boolean getManualFFTComplete() {
        return manualFFTComplete;
    }

    /**
     * Request Alarm FFT Data and Results
     * @return True if an Alarm FFT request has been completed.
     */
    public Boolean getAlarmFFTComplete() {
        return alarmFFTComplete;
    }

    /**
     * Request Flux FFT Data and Results
     * @return True if a Flux FFT request has been completed.
     */
    public Boolean getFluxFFTComplete() {
        return fluxFFTComplete;
    }

    /**
     * Request Run Speed Data and Results
     * @return True if a Run Speed request has been completed.
     */
    public Boolean getRunSpeedComplete() {
        return runSpeedComplete;
    }

    /**
     * Set when an Alarm check request result includes commands for Manual trend.
     */
    public Boolean getAlarmCheckResultCommandsManualTrend() {
        return alarmCheckResultCommandsManualTrend;
    }

    /**
     * Set when a trend result includes commands for Alarm FFT.
     */
    public Boolean getTrendResultCommandsAlarmFFT() {
        return trendResultCommandsAlarmFFT;
    }

    /**
     * Set when the Flux Sensor is identified as saturated.
     */
    public Boolean getFluxSensorSaturated() {
        return fluxSensorSaturated;
    }

    public Boolean getAlarmCheckLowAlarmTransition() {
        return alarmCheckLowAlarmTransition;
    }

    public Boolean getAlarmCheckHighAlarmTransition() {
        return alarmCheckHighAlarmTransition;
    }


    public Boolean getRunSpeedAdded() {
        return runSpeedAdded;
    }

    public Boolean getSmartTrendRunStateTransition() {
        return smartTrendRunStateTransition;
    }
    public Boolean getAlarmCheckResultPending() {
        return alarmCheckResultPending;
    }

    public Boolean getTrendResultIsPending() {
        return trendResultIsPending;
    }

    /**
     * Keys are the field names plus "rawResponseFlags". A new map is built on every call, so
     * callers may modify it freely.
     */
    public Map<String, Object> toMap() {

        HashMap<String, Object> map = new HashMap<>();

        map.put("rawResponseFlags", getRawResponseFlags());
        map.put("alarmCheckComplete", alarmCheckComplete);
        map.put("autonomousTrendComplete", autonomousTrendComplete);
        map.put("manualTrendComplete", manualTrendComplete);
        map.put("manualFFTComplete", manualFFTComplete);
        map.put("alarmFFTComplete", alarmFFTComplete);
        map.put("fluxFFTComplete", fluxFFTComplete);
        map.put("runSpeedComplete", runSpeedComplete);
        map.put("alarmCheckResultCommandsManualTrend", alarmCheckResultCommandsManualTrend);
        map.put("trendResultCommandsAlarmFFT", trendResultCommandsAlarmFFT);
        map.put("fluxSensorSaturated", fluxSensorSaturated);
        map.put("smartTrendRunStateTransition", smartTrendRunStateTransition);
        map.put("alarmCheckLowAlarmTransition", alarmCheckLowAlarmTransition);
        map.put("alarmCheckHighAlarmTransition", alarmCheckHighAlarmTransition);
        map.put("runSpeedAdded", runSpeedAdded);
        map.put("alarmCheckResultPending", alarmCheckResultPending);
        map.put("trendResultIsPending", trendResultIsPending);
        return map;
    }

    @Override
    public String toString() {
        // Unlike toMap, this omits the raw word. The labels printed for bits 11 and 12 differ from
        // their field names; they show alarmCheckLowAlarmTransition and
        // alarmCheckHighAlarmTransition.
        return "Status:\nalarmCheckComplete: " + alarmCheckComplete +
                "\nautonomousTrendComplete: " + autonomousTrendComplete +
                "\nmanualTrendComplete: " + manualTrendComplete +
                "\nmanualFFTComplete: " + manualFFTComplete +
                "\nalarmFFTComplete: " + alarmFFTComplete +
                "\nfluxFFTComplete: " + fluxFFTComplete +
                "\nrunSpeedComplete: " + runSpeedComplete +
                "\nalarmCheckResultCommandsManualTrend: " + alarmCheckResultCommandsManualTrend +
                "\ntrendResultCommandsAlarmFFT: " + trendResultCommandsAlarmFFT +
                "\nfluxSensorSaturated: " + fluxSensorSaturated +
                "\nsmartTrendRunStateTransition: " + smartTrendRunStateTransition +
                "\nalarmTrendInProgress: " + alarmCheckLowAlarmTransition +
                "\nalarmFFTInProgress: " + alarmCheckHighAlarmTransition +
                "\nrunSpeedAdded: " + runSpeedAdded +
                "\nalarmCheckResultPending: " + alarmCheckResultPending +
                "\ntrendResultIsPending: " + trendResultIsPending +
                "\n";
    }
}
