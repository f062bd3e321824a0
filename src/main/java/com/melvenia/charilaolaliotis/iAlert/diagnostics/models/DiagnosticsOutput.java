/*
 * Models one diagnostics report: public fields filled from JSON, plus values derived from those
 * fields and the raw JSON object. setOtherProperties derives them. It prepares and sorts the
 * recommendation and fault lists, parses created into a Date, reads the asset train id and run
 * speed from the raw JSON, and picks the first recommendation and the first fault as the most
 * important. The getters for the most important items run that step lazily, and they share one
 * static lock with clear across all instances. Static helpers convert between Date and the UTC
 * timestamp strings of the reports, and pick the newest report from a list.
 */
package com.melvenia.charilaolaliotis.iAlert.diagnostics.models;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import j$.util.DesugarTimeZone;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Simple POJO for a diagnostics output.
 */
public class DiagnosticsOutput {

    /**
     * Format without fraction or zone; parseDate parses only the first 19 characters of its input
     * with it.
     */
    private static final String pattern1 = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * Millisecond format with a literal Z, used for output by getStringFromDate.
     */
    private static final String pattern2 = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private static final SimpleDateFormat dateFormat1 = new SimpleDateFormat(pattern1, Locale.US);

    private static final SimpleDateFormat dateFormat2 = new SimpleDateFormat(pattern2, Locale.US);

    static {
        // Both formats work in UTC to match the trailing Z of the strings; parseDate drops that
        // last character instead of parsing it.
        dateFormat1.setTimeZone(DesugarTimeZone.getTimeZone("UTC"));
        dateFormat2.setTimeZone(DesugarTimeZone.getTimeZone("UTC"));
    }

    public long key;
    public Double nominalSpeed;
    public Double diagnosticsUsedMachineTrainSpeed;
    public String created;
    public List<OutputRecommendation> recommendations;
    public List<OutputFault> faults;
    public List<OutputAssetSensor> outputAssetSensors;
    public String assetTrainId;

    /**
     * Parsed from created by setDate; it is null until then or when parsing fails, and the
     * newest-first comparator reads it.
     */
    private Date date;
    private Double calculatedRunSpeed;
    private JsonObject diagnosticsOutputData;
    private OutputRecommendation mostImportantRecommendation;
    private OutputFault mostSevereFault;

    /**
     * Static, so one lock guards clear and the lazy getters of every instance, not only this one.
     */
    private static final Object lock = new Object();

    /**
     * Sorts the caller's list in place, newest date first, and returns its head, or null for an
     * empty list; every entry needs its date parsed beforehand.
     */
    @Nullable
    public static DiagnosticsOutput getLatestDiagnosticsOutput(@NonNull ArrayList<DiagnosticsOutput> list) {
        DiagnosticsOutputComparator diagnosticsOutputComparator = new DiagnosticsOutputComparator();
        Collections.sort(list, diagnosticsOutputComparator);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Writes the date in UTC as yyyy-MM-ddTHH:mm:ss.SSSZ, 24 characters, a length that parseDate
     * reads back with its milliseconds.
     */
    public static String getStringFromDate(@NonNull Date date) {
        return dateFormat2.format(date);
    }

    public static Date getDateFromString(String dateStr) {
        return parseDate(dateStr);
    }

    /**
     * Parses the first 19 characters as whole seconds in UTC, then uses the total length to decide
     * how to scale the fraction. The fraction is taken from index 20 up to, but not including, the
     * last character. Up to 21 characters the fraction is ignored; up to 24 it is read as
     * milliseconds; up to 27 as microseconds; anything longer as nanoseconds. A string that fails
     * to parse returns null, and a fraction that is not a number leaves the whole-second result.
     */
    @Nullable
    private static Date parseDate(String dateToParse) {
        Date result = null;
        if (dateToParse != null) {
            final int LEN = dateToParse.length();
            try {
                // Covers exactly 19 characters with no fraction or zone, and a 21-character string
                // with a one-digit fraction plus Z.
                if (LEN <= 21) {
                    result = dateFormat1.parse(dateToParse.substring(0, 19));
                } else if (LEN <= 24) {
                    result = dateFormat1.parse(dateToParse.substring(0, 19));
                    // At 24 characters, a .123Z ending yields the digits 123, which are added as
                    // 123 ms.
                    String milliseconds = dateToParse.substring(20, LEN-1);
                    try {
                        long fractionMillis = Long.parseLong(milliseconds);
                        result.setTime(result.getTime() + fractionMillis);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                } else if (LEN <= 27) {
                    result = dateFormat1.parse(dateToParse.substring(0, 19));
                    // At 27 characters the six digits are microseconds, so 123456 / 1000 adds 123
                    // ms and the remainder is truncated.
                    String microseconds = dateToParse.substring(20, LEN-1);
                    try {
                        long fractionMillis = Long.parseLong(microseconds);
                        fractionMillis = (long) ((double) fractionMillis / (double) 1000);
                        result.setTime(result.getTime() + fractionMillis);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                } else {
                    result = dateFormat1.parse(dateToParse.substring(0, 19));
                    // Nine digits are nanoseconds, so 123456789 / 1000000 adds 123 ms.
                    String nanoseconds = dateToParse.substring(20, LEN-1);
                    try {
                        long fractionMillis = Long.parseLong(nanoseconds);
                        fractionMillis = (long) ((double) fractionMillis / (double) 1000000);
                        result.setTime(result.getTime() + fractionMillis);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Resets the scalar and derived fields under the shared lock and clears each child item. It
     * keeps the lists themselves and the raw JSON object, so a later setOtherProperties works on
     * the cleared children.
     */
    public void clear() {
        synchronized (lock) {
            key = 0;
            created = null;
            assetTrainId = null;
            nominalSpeed = null;
            diagnosticsUsedMachineTrainSpeed = null;
            if (recommendations != null) {
                for (OutputRecommendation recommendation : recommendations) {
                    recommendation.clear();
                }
            }
            if (faults != null) {
                for (OutputFault fault : faults) {
                    fault.clear();
                }
            }
            if (outputAssetSensors != null) {
                for (OutputAssetSensor outputAssetSensor : outputAssetSensors) {
                    outputAssetSensor.clear();
                }
            }
            date = null;
            calculatedRunSpeed = null;
            mostImportantRecommendation = null;
            mostSevereFault = null;
        }
    }

    public long getKey() {
        return key;
    }

    public void setKey(long key) {
        this.key = key;
    }

    public List<OutputRecommendation> getRecommendations() {
        return recommendations;
    }

    public boolean hasRecommendations() {
        return recommendations != null && !recommendations.isEmpty();
    }

    public List<OutputFault> getFaults() {
        return faults;
    }

    public boolean hasFaults() {
        return faults != null && !faults.isEmpty();
    }

    public List<OutputAssetSensor> getOutputAssetSensors() {
        return outputAssetSensors;
    }

    /**
     * Scans the list and stops at the first match; sensors without an id are skipped, and a null
     * sensorId matches none.
     */
    public boolean containsSensor(String sensorId) {
        boolean contains = false;
        if (outputAssetSensors != null && !outputAssetSensors.isEmpty()) {
            for (OutputAssetSensor sensor : outputAssetSensors) {
                String fftSensorId = sensor.getFftSensorId();
                if (fftSensorId == null) {
                    continue;
                }
                if (fftSensorId.equals(sensorId)) {
                    contains = true;
                    break;
                }
            }
        }
        return contains;
    }

    public JsonObject getDiagnosticsOutputData() {
        return diagnosticsOutputData;
    }

    public void setDiagnosticsOutputData(JsonObject diagnosticsOutputData) {
        this.diagnosticsOutputData = diagnosticsOutputData;
    }

    /**
     * Each item's own setOtherProperties runs before its list is sorted. The sort runs before the
     * most-important picks, which take index 0 of each sorted list. Calling this again repeats
     * every step on the current data.
     */
    public void setOtherProperties() {
        // The first time always first set other properties for any recommendation
        OutputRecommendationComparator outputRecommendationComparator = new OutputRecommendationComparator();
        if (recommendations != null) {
            for (OutputRecommendation recommendation : recommendations) {
                recommendation.setOtherProperties();
            }
            Collections.sort(recommendations, outputRecommendationComparator);
        }
        OutputFaultComparator outputFaultComparator = new OutputFaultComparator();
        if (faults != null) {
            for (OutputFault fault : faults) {
                fault.setOtherProperties();
            }
            Collections.sort(faults, outputFaultComparator);
        }
        setDate();
        setAssetTrainId();
        setCalculatedRunSpeed();
        setMostImportantRecommendation();
        setMostImportantFault();
    }

    // Set the date from the created string as it's parseable from java.util.Date
    public Date getDate() {
        return date;
    }

    /**
     * A null created string gives a null date.
     */
    public void setDate() {
        this.date = DiagnosticsOutput.parseDate(created);
    }

    // This is just the "created" string, as we keep that for display purposes on the list to see
    // the dates immediately.
    public String getReportGeneratedDate() {
        return created;
    }

    public String getAssetTrainId() {
        return assetTrainId;
    }

    // Here we extract from the original JSON object the asset train id.
    public void setAssetTrainId() {
        // Without the raw JSON, the current assetTrainId is kept. With it, a missing
        // reportMetadata, a missing key or a JSON null sets the id to null.
        if (diagnosticsOutputData != null) {
            JsonObject reportMetadata = diagnosticsOutputData.getAsJsonObject("reportMetadata");
            JsonElement machineTrainIdElem = reportMetadata != null ?
                    reportMetadata.get("machineTrainId") : null;
            assetTrainId = (machineTrainIdElem != null && !machineTrainIdElem.isJsonNull()) ?
                    machineTrainIdElem.getAsString() : null;
        }
    }

    public Double getCalculatedRunSpeed() {
        return calculatedRunSpeed;
    }

    /**
     * Reads the numeric reportMetadata.nominalSpeed first, then the top-level
     * diagnosticsUsedMachineTrainSpeed, which wins when both are numbers: nominal 1480 and used
     * 1475 give 1475. Values that are not numbers are ignored, and a NaN result is stored as null.
     * Without the raw JSON, the same order applies to the two fields already set.
     */
    public void setCalculatedRunSpeed() {
        if (diagnosticsOutputData != null) {
            JsonObject reportMetadata = diagnosticsOutputData.getAsJsonObject("reportMetadata");
            if (reportMetadata != null) {
                JsonElement nominalSpeedElem = reportMetadata.get("nominalSpeed");
                if (nominalSpeedElem != null) {
                    if (   nominalSpeedElem.isJsonPrimitive()
                        && nominalSpeedElem.getAsJsonPrimitive().isNumber()) {

                        this.nominalSpeed = nominalSpeedElem.getAsDouble();
                        calculatedRunSpeed = nominalSpeedElem.getAsDouble();
                    }
                }
            }
            JsonElement diagnosticsUsedMachineTrainSpeedElem = diagnosticsOutputData.get(
                    "diagnosticsUsedMachineTrainSpeed");
            if (diagnosticsUsedMachineTrainSpeedElem != null) {
                if (   diagnosticsUsedMachineTrainSpeedElem.isJsonPrimitive()
                    && diagnosticsUsedMachineTrainSpeedElem.getAsJsonPrimitive().isNumber()) {

                    this.diagnosticsUsedMachineTrainSpeed = diagnosticsUsedMachineTrainSpeedElem.getAsDouble();
                    calculatedRunSpeed = diagnosticsUsedMachineTrainSpeedElem.getAsDouble();
                }
            }
            calculatedRunSpeed = ((   calculatedRunSpeed == null
                                   || Double.isNaN(calculatedRunSpeed)) ? null : calculatedRunSpeed);
        } else {
            if (nominalSpeed != null) {
                calculatedRunSpeed = nominalSpeed;
            }
            if (diagnosticsUsedMachineTrainSpeed != null) {
                calculatedRunSpeed = diagnosticsUsedMachineTrainSpeed;
            }
            calculatedRunSpeed = ((   calculatedRunSpeed == null
                                   ||  Double.isNaN(calculatedRunSpeed)) ? null : calculatedRunSpeed);
        }
    }

    /**
     * The first call computes the value with setOtherProperties while holding the shared lock. An
     * empty or missing list falls back to OutputRecommendation.getDefaultRecommendation.
     */
    @NonNull
    public OutputRecommendation getMostImportantRecommendation() {
        synchronized (lock) {
            if (mostImportantRecommendation == null) {
                setOtherProperties();
            }
            return mostImportantRecommendation;
        }
    }

    /**
     * An empty list leaves a value set earlier in place; the default is used only when nothing has
     * been set.
     */
    public void setMostImportantRecommendation() {
        if (recommendations != null && recommendations.size() > 0) {
            mostImportantRecommendation = recommendations.get(0);
        }
        if (mostImportantRecommendation == null) {
            mostImportantRecommendation = OutputRecommendation.getDefaultRecommendation();
        }
    }

    /**
     * Uses the same lazy scheme as the recommendation getter, over the sorted faults, with
     * OutputFault.getDefaultFault as the fallback.
     */
    @NonNull
    public OutputFault getMostImportantFault() {
        synchronized (lock) {
            if (mostSevereFault == null) {
                setOtherProperties();
            }
            return mostSevereFault;
        }
    }

    public void setMostImportantFault() {
        if (faults != null && faults.size() > 0) {
            mostSevereFault = faults.get(0);
        }
        if (mostSevereFault == null) {
            mostSevereFault = OutputFault.getDefaultFault();
        }
    }
}
