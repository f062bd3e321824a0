/*
 * Splits an integer of diagnostic flags into eight Boolean indicators, one for each of bits 0
 * through 7, decoding them once in the constructor. The accessors return the decoded values, toMap
 * and toString expose them together with the raw number, and equality compares only the raw
 * integer.
 */
package com.melvenia.ialert.sensor.model;

import java.util.HashMap;
import java.util.Map;

public class  ITTiAlert3OHSDiagnosticsFlags {
    private int diagnosticsFlags;
    private Boolean isPCAPReferenceOutOfRange;
    private Boolean isMainLevelSensorOutOfRange;
    private Boolean isBottomLevelSensorOutOfRange;
    private Boolean isTopLevelSensorOutOfRange;
    private Boolean isRHOutOfRange;
    private Boolean isP5Invalid;
    private Boolean isOilTempOutOfRange;
    private Boolean isBoardTempOutOfRange;

    /**
     * Only bits 0 to 7 are decoded, but higher bits are kept in diagnosticsFlags and still affect
     * equals.
     */
    ITTiAlert3OHSDiagnosticsFlags(int flagsNumber) {
        setDiagnosticsFlags(flagsNumber);
    }

    private void setDiagnosticsFlags(int diagnosticsFlagsNumber) {
        diagnosticsFlags = diagnosticsFlagsNumber;

        // Bit order: 0 PCAP reference, 1 main level, 2 bottom level, 3 top level, 4 RH, 5 P5, 6
        // oil temperature, 7 board temperature; for example 0x41 sets bits 0 and 6, so the PCAP
        // reference and oil temperature indicators are true and the other six false.
        isPCAPReferenceOutOfRange = ParserHelper.isBitSet(diagnosticsFlags, 0);
        isMainLevelSensorOutOfRange = ParserHelper.isBitSet(diagnosticsFlags, 1);
        isBottomLevelSensorOutOfRange = ParserHelper.isBitSet(diagnosticsFlags, 2);
        isTopLevelSensorOutOfRange = ParserHelper.isBitSet(diagnosticsFlags, 3);
        isRHOutOfRange = ParserHelper.isBitSet(diagnosticsFlags, 4);
        isP5Invalid = ParserHelper.isBitSet(diagnosticsFlags, 5);
        isOilTempOutOfRange = ParserHelper.isBitSet(diagnosticsFlags, 6);
        isBoardTempOutOfRange = ParserHelper.isBitSet(diagnosticsFlags, 7);
    }

    public Boolean isPCAPReferenceOutOfRange() {
        return isPCAPReferenceOutOfRange;

    }

    public Boolean isMainLevelSensorOutOfRange() {
        return isMainLevelSensorOutOfRange;

    }

    public Boolean isBottomLevelSensorOutOfRange() {
        return isBottomLevelSensorOutOfRange;

    }

    public Boolean isTopLevelSensorOutOfRange() {

        return isTopLevelSensorOutOfRange;
    }

    public Boolean isRHOutOfRange() {

        return isRHOutOfRange;
    }

    public Boolean isP5Invalid() {

        return isP5Invalid;
    }

    public Boolean isOilTempOutOfRange() {

        return isOilTempOutOfRange;
    }

    public Boolean isBoardTempOutOfRange() {

        return isBoardTempOutOfRange;
    }

    @Override
    public boolean equals(Object object) {
        boolean rtn = false;

        // Comparing the raw integer matches comparing all eight Booleans for the low byte, and
        // also tells apart values that differ only in higher bits; null and objects of other types
        // give false.
        if (object instanceof  ITTiAlert3OHSDiagnosticsFlags) {
            rtn = diagnosticsFlags == ((ITTiAlert3OHSDiagnosticsFlags) object).diagnosticsFlags;
        }
        return rtn;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> m = new HashMap<>();
        // Keys are the field names, and the raw number is stored as an Integer next to the decoded
        // Booleans.
        m.put("diagnosticsFlags",           diagnosticsFlags);
        m.put("isPCAPReferenceOutOfRange",  isPCAPReferenceOutOfRange);
        m.put("isMainLevelSensorOutOfRange",  isMainLevelSensorOutOfRange);
        m.put("isBottomLevelSensorOutOfRange",  isBottomLevelSensorOutOfRange);
        m.put("isTopLevelSensorOutOfRange",  isTopLevelSensorOutOfRange);
        m.put("isRHOutOfRange",  isRHOutOfRange);
        m.put("isP5Invalid",  isP5Invalid);
        m.put("isOilTempOutOfRange",  isOilTempOutOfRange);
        m.put("isBoardTempOutOfRange",  isBoardTempOutOfRange);

        return m;
    }

    @Override
    public String toString() {
        return  "Diagnostics Flags:\n" +
                "  isPCAPReferenceOutOfRange: " + isPCAPReferenceOutOfRange + "\n" +
                "  isMainLevelSensorOutOfRange: " + isMainLevelSensorOutOfRange + "\n" +
                "  isBottomLevelSensorOutOfRange: " + isBottomLevelSensorOutOfRange + "\n" +
                "  isTopLevelSensorOutOfRange: " + isTopLevelSensorOutOfRange + "\n" +
                "  isRHOutOfRange: " + isRHOutOfRange + "\n" +
                "  isP5Invalid: " + isP5Invalid + "\n" +
                "  isOilTempOutOfRange: " + isOilTempOutOfRange + "\n" +
                "  isBoardTempOutOfRange: " + isBoardTempOutOfRange + "\n";
    }
}
