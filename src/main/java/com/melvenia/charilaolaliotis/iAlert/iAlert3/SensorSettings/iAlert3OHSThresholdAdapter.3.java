package com.melvenia.charilaolaliotis.iAlert.iAlert3.SensorSettings;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3OHSThresholdRecord;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3ThresholdRecord;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3TimestampedRecord;
import java.text.DecimalFormat;

/**
 * Adapter over threshold records. setData applies one plus or minus step, named by the feature
 * string, to a single threshold value, rewrites the value's TextView, and highlights pairs of
 * thresholds whose order conflicts.
 */
public class iAlert3OHSThresholdAdapter extends ArrayAdapter<iAlert3ThresholdRecord> {

    //MIN,MAX SETTINGS CONSTANTS
    private static Double MIN_SMART_TREND_THRESHOLD;
    /**
     * All limits are static, so every instance of this adapter shares them. Each limit must be
     * non-null before setData reaches a branch that uses it, because the comparisons and
     * arithmetic unbox it.
     */
    private static Double MAX_SMART_TREND_THRESHOLD;

    private static Double MIN_RUNNING_THRESHOLD;
    private static Double MAX_RUNNING_THRESHOLD;

    private static Double MIN_OIL_LEVEL;
    private static Double MAX_OIL_LEVEL;

    private static Double MIN_OIL_RH;
    private static Double MAX_OIL_RH;

    private static Double MIN_OIL_DIELECTRIC;
    private static Double MAX_OIL_DIELECTRIC;

    private static Double MIN_OIL_TEMP;
    private static Double MAX_OIL_TEMP;

    private static Double MIN_TEMP;
    private static Double MAX_TEMP;

    private static Double MIN_VRMS;
    private static Double MAX_VRMS;

    private static Double MIN_BAND_1_THRESHOLD;
    private static Double MAX_BAND_1_THRESHOLD;

    private static Double MIN_BAND_2_THRESHOLD;
    private static Double MAX_BAND_2_THRESHOLD;

    /**
     * This is the step for the X, Y and Z velocity values and the low-band threshold. The
     * high-band threshold and smart trend step by 0.01 directly.
     */
    private static double VRMS_DELTA;

    /**
     * These are the band frequency limits. They are stored as Double but written to the record
     * through longValue(), which drops any fraction; for example, 10.9 becomes 10.
     */
    private static Double band1MaxToUse;
    private static Double band1MinToUse;
    private static Double band2MaxToUse;
    private static Double band2MinToUse;

    private Context mContext;
    /**
     * These four records are read only by the oil conflict checks. They must be non-null for oil
     * features, since every check calls isEnabled on them.
     */
    private iAlert3OHSThresholdRecord warningHighThresholdRecord;
    private iAlert3OHSThresholdRecord warningLowThresholdRecord;
    private iAlert3OHSThresholdRecord alarmHighThresholdRecord;
    private iAlert3OHSThresholdRecord alarmLowThresholdRecord;
    /**
     * This is the high/low pair used by the axis and temperature conflict checks.
     */
    private iAlert3ThresholdRecord thresholdHighRecord;
    private iAlert3ThresholdRecord thresholdLowRecord;
    private UnitsManager um;

    private DecimalFormat decimalFormat2;
    private DecimalFormat decimalFormat3;
    private DecimalFormat decimalFormat4;
    private DecimalFormat decimalFormat5;
    private DecimalFormat decimalFormat6;
    private DecimalFormat decimalFormat7;
    private DecimalFormat decimalFormat8;
    private DecimalFormat decimalFormat9;
    private DecimalFormat decimalFormat10;

    /**
     * Exactly one record is edited. thresholdRecord takes precedence, and ohsRecord is used only
     * when thresholdRecord is null. If both are null, nothing changes and nothing is redrawn.
     * feature must be non-null whenever either record is, because feature.equals is called on it.
     * A feature that matches no step still reaches the display block below when its prefix
     * matches, so it only refreshes the text. The viewHolder must be a BandsViewholder for band
     * features that hit a conflict, and an OilViewholder for all oil-level features; otherwise the
     * cast throws.
     */
    public void setData(iAlert3ThresholdRecord thresholdRecord, iAlert3OHSThresholdRecord ohsRecord, Viewholder viewHolder, TextView textView, String feature) {
        if (thresholdRecord != null) {
            if (feature.equals("T+")) {
                // A plus press on a series that is not enabled starts at MIN_TEMP. Once enabled,
                // each press adds 1, and a value above MAX_TEMP writes null. For example, with
                // limits 20 and 22, the presses give 20, 21, 22, then null. After the null, the
                // next press starts again from MIN_TEMP whenever isEnabled reports false.
                if (!thresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.TEMPERATURE))
                    thresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.TEMPERATURE, MIN_TEMP);
                else {
                    thresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.TEMPERATURE, thresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.TEMPERATURE) + 1);
                    if (thresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.TEMPERATURE) > MAX_TEMP)
                        thresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.TEMPERATURE, null);
                }
            } else if (feature.equals("T-")) {
                // The minus direction mirrors plus. A series that is not enabled starts at
                // MAX_TEMP, each press subtracts 1, and a value below MIN_TEMP writes null.
                if (!thresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.TEMPERATURE))
                    thresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.TEMPERATURE, MAX_TEMP);
                else {
                    thresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.TEMPERATURE, thresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.TEMPERATURE) - 1);
                    if (thresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.TEMPERATURE) < MIN_TEMP)
                        thresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.TEMPERATURE, null);
                }
            } else if (feature.equals("X+")) {
                if (!thresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_X))
                    thresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X, MIN_VRMS);
                else {
                    // Velocity steps by VRMS_DELTA, and each result goes through round(..., 2)
                    // before it is stored.
                    thresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X, round(thresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X) + VRMS_DELTA, 2));
                    // Exceeding MAX_VRMS writes null. A step that lands exactly on 0 writes null
                    // as well.
                    if (thresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X) > MAX_VRMS || thresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X) == 0)
                        thresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X, null);
                }
            } else if (feature.equals("X-")) {
                if (!thresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_X))
                    thresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X, MAX_VRMS);
                else {
                    thresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X, round(thresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X) - VRMS_DELTA, 2));
                    // Falling below MIN_VRMS writes null. Any result at or below zero also writes
                    // null, whatever MIN_VRMS is.
                    if (thresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X) < MIN_VRMS || thresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X) <= 0)
                        thresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X, null);
                }
            } else if (feature.equals("Y+")) {
                if (!thresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_Y))
                    thresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y, MIN_VRMS);
                else {
                    thresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y, round(thresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y) + VRMS_DELTA, 2));
                    if (thresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y) > MAX_VRMS || thresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y) == 0)
                        thresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y, null);
                }
            } else if (feature.equals("Y-")) {
                if (!thresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_Y))
                    thresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y, MAX_VRMS);
                else {
                    thresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y, round(thresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y) - VRMS_DELTA, 2));
                    if (thresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y) < MIN_VRMS || thresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y) <= 0)
                        thresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y, null);
                }
            } else if (feature.equals("Z+")) {
                if (!thresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_Z))
                    thresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z, MIN_VRMS);
                else {
                    thresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z, round(thresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z) + VRMS_DELTA, 2));
                    if (thresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z) > MAX_VRMS || thresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z) == 0)
                        thresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z, null);
                }
            } else if (feature.equals("Z-")) {
                if (!thresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_Z))
                    thresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z, MAX_VRMS);
                else {
                    thresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z, round(thresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z) - VRMS_DELTA, 2));
                    if (thresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z) < MIN_VRMS || thresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z) <= 0)
                        thresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z, null);
                }
            } else if (feature.equals("LowBandStart+")) {
                // Band start and stop values never become null; they wrap instead. A value outside
                // [band1MinToUse, band1MaxToUse) restarts at the minimum. For example, with limits
                // 10 and 12, plus presses give 10, 11, 12, then 10 again.
                if (thresholdRecord.getStartBand1() < band1MinToUse || thresholdRecord.getStartBand1() >= band1MaxToUse)
                    thresholdRecord.setStartBand1(band1MinToUse.longValue());
                else {
                    // The long value is compared against Double limits, so both sides are compared
                    // as double.
                    thresholdRecord.setStartBand1(thresholdRecord.getStartBand1() + 1L);
                    if (thresholdRecord.getStartBand1() > band1MaxToUse)
                        thresholdRecord.setStartBand1(band1MinToUse.longValue());
                }
            } else if (feature.equals("LowBandStart-")) {
                // The minus direction wraps the other way. A value at or below the minimum, or
                // above the maximum, restarts at band1MaxToUse. For example, with limits 10 and
                // 12, the presses give 12, 11, 10, then 12.
                if (thresholdRecord.getStartBand1() <= band1MinToUse || thresholdRecord.getStartBand1() > band1MaxToUse)
                    thresholdRecord.setStartBand1(band1MaxToUse.longValue());
                else {
                    thresholdRecord.setStartBand1(thresholdRecord.getStartBand1() - 1L);
                    if (thresholdRecord.getStartBand1() < band1MinToUse)
                        thresholdRecord.setStartBand1(band1MaxToUse.longValue());
                }
            }else if (feature.equals("LowBandStop+")) {
                if (thresholdRecord.getStopBand1() < band1MinToUse || thresholdRecord.getStopBand1() >= band1MaxToUse)
                    thresholdRecord.setStopBand1(band1MinToUse.longValue());
                else {
                    thresholdRecord.setStopBand1(thresholdRecord.getStopBand1() + 1L);
                    if (thresholdRecord.getStopBand1() > band1MaxToUse)
                        thresholdRecord.setStopBand1(band1MinToUse.longValue());
                }
            }  else if (feature.equals("LowBandStop-")) {
                if (thresholdRecord.getStopBand1() <= band1MinToUse || thresholdRecord.getStopBand1() > band1MaxToUse)
                    thresholdRecord.setStopBand1(band1MaxToUse.longValue());
                else {
                    thresholdRecord.setStopBand1(thresholdRecord.getStopBand1() - 1L);
                    if (thresholdRecord.getStopBand1() < band1MinToUse)
                        thresholdRecord.setStopBand1(band1MaxToUse.longValue());
                }
            } else if (feature.equals("LowBandThreshold+")) {
                // The low-band threshold uses the same step, VRMS_DELTA, as the velocity axes.
                // Leaving its range writes null rather than wrapping.
                if (!thresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.BRMS1_X))
                    thresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS1_X, MIN_BAND_1_THRESHOLD);
                else {
                    thresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS1_X, round(thresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS1_X) + VRMS_DELTA, 2));
                    if (thresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS1_X) > MAX_BAND_1_THRESHOLD)
                        thresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS1_X, null);
                }
            } else if (feature.equals("LowBandThreshold-")) {
                if (!thresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.BRMS1_X))
                    thresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS1_X, MAX_BAND_1_THRESHOLD);
                else {
                    thresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS1_X, round(thresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS1_X) - VRMS_DELTA, 2));
                    if (thresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS1_X) < MIN_BAND_1_THRESHOLD)
                        thresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS1_X, null);
                }
            } else if (feature.equals("HighBandStart+")) {
                // The high band uses its own limit pair, band2MinToUse and band2MaxToUse, with the
                // same wrap rules as the low band.
                if (thresholdRecord.getStartBand2() < band2MinToUse || thresholdRecord.getStartBand2() >= band2MaxToUse)
                    thresholdRecord.setStartBand2(band2MinToUse.longValue());
                else {
                    thresholdRecord.setStartBand2(thresholdRecord.getStartBand2() + 1L);
                    if (thresholdRecord.getStartBand2() > band2MaxToUse)
                        thresholdRecord.setStartBand2(band2MinToUse.longValue());
                }
            } else if (feature.equals("HighBandStart-")) {
                if (thresholdRecord.getStartBand2() <= band2MinToUse || thresholdRecord.getStartBand2() > band2MaxToUse)
                    thresholdRecord.setStartBand2(band2MaxToUse.longValue());
                else {
                    thresholdRecord.setStartBand2(thresholdRecord.getStartBand2() - 1L);
                    if (thresholdRecord.getStartBand2() < band2MinToUse)
                        thresholdRecord.setStartBand2(band2MaxToUse.longValue());
                }
            } else if (feature.equals("HighBandStop+")) {
                if (thresholdRecord.getStopBand2() < band2MinToUse || thresholdRecord.getStopBand2() >= band2MaxToUse)
                    thresholdRecord.setStopBand2(band2MinToUse.longValue());
                else {
                    thresholdRecord.setStopBand2(thresholdRecord.getStopBand2() + 1L);
                    if (thresholdRecord.getStopBand2() > band2MaxToUse)
                        thresholdRecord.setStopBand2(band2MinToUse.longValue());
                }
            }  else if (feature.equals("HighBandStop-")) {
                if (thresholdRecord.getStopBand2() <= band2MinToUse || thresholdRecord.getStopBand2() > band2MaxToUse)
                    thresholdRecord.setStopBand2(band2MaxToUse.longValue());
                else {
                    thresholdRecord.setStopBand2(thresholdRecord.getStopBand2() - 1L);
                    if (thresholdRecord.getStopBand2() < band2MinToUse)
                        thresholdRecord.setStopBand2(band2MaxToUse.longValue());
                }
            } else if (feature.equals("HighBandThreshold+")) {
                if (!thresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.BRMS2_Z))
                    thresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS2_Z, MIN_BAND_2_THRESHOLD);
                else {
                    // The high-band threshold steps by a fixed 0.01, not by VRMS_DELTA, rounded to
                    // two places.
                    thresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS2_Z, round(thresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS2_Z) + 0.01, 2));
                    if (thresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS2_Z) > MAX_BAND_2_THRESHOLD)
                        thresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS2_Z, null);
                }
            } else if (feature.equals("HighBandThreshold-")) {
                if (!thresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.BRMS2_Z))
                    thresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS2_Z, MAX_BAND_2_THRESHOLD);
                else {
                    thresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS2_Z, round(thresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS2_Z) - 0.01, 2));
                    if (thresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS2_Z) < MIN_BAND_2_THRESHOLD)
                        thresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS2_Z, null);
                }
            } else if (feature.equals("SmartTrend+")) {
                // The smart trend value wraps between its limits in steps of 0.01 and is never set
                // to null. An out-of-range value, or one at the maximum, restarts at
                // MIN_SMART_TREND_THRESHOLD.
                if (thresholdRecord.getSmartTrendThresholdInG() < MIN_SMART_TREND_THRESHOLD || thresholdRecord.getSmartTrendThresholdInG() >= MAX_SMART_TREND_THRESHOLD)
                    thresholdRecord.setSmartTrendThresholdInG(MIN_SMART_TREND_THRESHOLD);
                else {
                    thresholdRecord.setSmartTrendThresholdInG(round(thresholdRecord.getSmartTrendThresholdInG() + 0.01, 2));
                    if (thresholdRecord.getSmartTrendThresholdInG() > MAX_SMART_TREND_THRESHOLD)
                        thresholdRecord.setSmartTrendThresholdInG(MIN_SMART_TREND_THRESHOLD);
                }
            } else if (feature.equals("SmartTrend-")) {
                // The minus direction wraps too. A value at or below the minimum, or above the
                // maximum, restarts at MAX_SMART_TREND_THRESHOLD.
                if (thresholdRecord.getSmartTrendThresholdInG() <= MIN_SMART_TREND_THRESHOLD || thresholdRecord.getSmartTrendThresholdInG() > MAX_SMART_TREND_THRESHOLD)
                    thresholdRecord.setSmartTrendThresholdInG(MAX_SMART_TREND_THRESHOLD);
                else {
                    thresholdRecord.setSmartTrendThresholdInG(round(thresholdRecord.getSmartTrendThresholdInG() - 0.01, 2));
                    if (thresholdRecord.getSmartTrendThresholdInG() < MIN_SMART_TREND_THRESHOLD)
                        thresholdRecord.setSmartTrendThresholdInG(MAX_SMART_TREND_THRESHOLD);
                }
            } else if (feature.equals("RuntimeSensitivity+")) {
                // Runtime sensitivity wraps between MIN_RUNNING_THRESHOLD and
                // MAX_RUNNING_THRESHOLD in whole steps of 1.
                if (thresholdRecord.getRuntimeSensitivityThresholdInPercentage() < MIN_RUNNING_THRESHOLD || thresholdRecord.getRuntimeSensitivityThresholdInPercentage() >= MAX_RUNNING_THRESHOLD)
                    thresholdRecord.setRuntimeSensitivityThresholdInPercentage(MIN_RUNNING_THRESHOLD);
                else {
                    thresholdRecord.setRuntimeSensitivityThresholdInPercentage(thresholdRecord.getRuntimeSensitivityThresholdInPercentage() + 1);
                    if (thresholdRecord.getRuntimeSensitivityThresholdInPercentage() > MAX_RUNNING_THRESHOLD)
                        thresholdRecord.setRuntimeSensitivityThresholdInPercentage(MIN_RUNNING_THRESHOLD);
                }
            } else if (feature.equals("RuntimeSensitivity-")) {
                if (thresholdRecord.getRuntimeSensitivityThresholdInPercentage() <= MIN_RUNNING_THRESHOLD || thresholdRecord.getRuntimeSensitivityThresholdInPercentage() > MAX_RUNNING_THRESHOLD)
                    thresholdRecord.setRuntimeSensitivityThresholdInPercentage(MAX_RUNNING_THRESHOLD);
                else {
                    thresholdRecord.setRuntimeSensitivityThresholdInPercentage(thresholdRecord.getRuntimeSensitivityThresholdInPercentage() - 1);
                    if (thresholdRecord.getRuntimeSensitivityThresholdInPercentage() < MIN_RUNNING_THRESHOLD)
                        thresholdRecord.setRuntimeSensitivityThresholdInPercentage(MAX_RUNNING_THRESHOLD);
                }
            }

            // The display step runs after any change and is matched by prefix, so "X+", "X-" and a
            // bare "X" all land here. "T" is tested after X, Y and Z. The band, smart trend and
            // runtime features start with other letters and fall through to their own branches.
            if (feature.startsWith("X")) {
                if (!thresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_X))
                    textView.setText(mContext.getResources().getString(R.string.disabled));
                else
                    textView.setText(decimalFormat3.format(thresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X)));

                // This compares the adapter's own high and low records, not the thresholdRecord
                // argument. Both fields must therefore be non-null for axis and temperature
                // features. A high threshold at or below the low one marks this view.
                if (thresholdHighRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_X) && thresholdLowRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_X) && thresholdHighRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X) <= thresholdLowRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X))
                    showTextViewWithColor(textView, um.defaultVelocitySymbol());
            } else if (feature.startsWith("Y")) {
                if (!thresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_Y))
                    textView.setText(mContext.getResources().getString(R.string.disabled));
                else
                    textView.setText(decimalFormat3.format(thresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y)));

                if (thresholdHighRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_Y) && thresholdLowRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_Y) && thresholdHighRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y) <= thresholdLowRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y))
                    showTextViewWithColor(textView, um.defaultVelocitySymbol());
            } else if (feature.startsWith("Z")) {
                if (!thresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_Z))
                    textView.setText(mContext.getResources().getString(R.string.disabled));
                else
                    textView.setText(decimalFormat3.format(thresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z)));

                if (thresholdHighRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_Z) && thresholdLowRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_Z) && thresholdHighRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z) <= thresholdLowRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z))
                    showTextViewWithColor(textView, um.defaultVelocitySymbol());
            } else if (feature.startsWith("T")) {
                if (!thresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.TEMPERATURE))
                    textView.setText(mContext.getResources().getString(R.string.disabled));
                else
                    textView.setText(decimalFormat5.format(thresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.TEMPERATURE)));

                if (thresholdHighRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.TEMPERATURE) && thresholdLowRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.TEMPERATURE) && thresholdHighRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.TEMPERATURE) <= thresholdLowRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.TEMPERATURE))
                    showTextViewWithColor(textView, um.defaultTemperatureSymbol());
            } else if (feature.startsWith("LowBandStart")) {
                textView.setText(decimalFormat2.format(thresholdRecord.getStartBand1()));
                // A stop at or below the start is a conflict. Both the start view and the stop
                // view are marked, so the two stay consistent whichever one was edited.
                if (thresholdRecord.getStopBand1() <= thresholdRecord.getStartBand1()){
                    String symbol = um.defaultFrequencySymbol();
                    showTextViewWithColor(textView, symbol);
                    // The band features cast viewHolder to BandsViewholder, but only when a
                    // conflict is found.
                    showTextViewWithColor(((BandsViewholder) viewHolder).lowBandStopValue, symbol);
                }
            } else if (feature.startsWith("LowBandStop")) {
                textView.setText(decimalFormat2.format(thresholdRecord.getStopBand1()));
                // This is the same start-before-stop rule, checked from the stop side.
                if (thresholdRecord.getStopBand1() <= thresholdRecord.getStartBand1()) {
                    String symbol = um.defaultFrequencySymbol();
                    showTextViewWithColor(((BandsViewholder) viewHolder).lowBandStartValue, symbol);
                    showTextViewWithColor(textView, symbol);
                }
            } else if (feature.startsWith("LowBandThreshold")) {
                // The band thresholds have no paired high/low check. Only their own text is
                // refreshed.
                if (!thresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.BRMS1_X))
                    textView.setText(mContext.getResources().getString(R.string.disabled));
                else
                    textView.setText(decimalFormat3.format(thresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS1_X)));
            } else if (feature.startsWith("HighBandStart")) {
                textView.setText(decimalFormat2.format(thresholdRecord.getStartBand2()));
                // The high band uses the same start-before-stop rule as the low band.
                if (thresholdRecord.getStopBand2() <= thresholdRecord.getStartBand2()) {
                    String symbol = um.defaultFrequencySymbol();
                    showTextViewWithColor(textView, symbol);
                    showTextViewWithColor(((BandsViewholder) viewHolder).highBandStopValue, symbol);
                }
            } else if (feature.startsWith("HighBandStop")) {
                textView.setText(decimalFormat2.format(thresholdRecord.getStopBand2()));
                if (thresholdRecord.getStopBand2() <= thresholdRecord.getStartBand2()) {
                    String symbol = um.defaultFrequencySymbol();
                    showTextViewWithColor(((BandsViewholder) viewHolder).highBandStartValue, symbol);
                    showTextViewWithColor(textView, symbol);
                }
            } else if (feature.startsWith("HighBandThreshold")) {

                if (!thresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.BRMS2_Z))
                    textView.setText(mContext.getResources().getString(R.string.disabled));
                else
                    textView.setText(decimalFormat4.format(thresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS2_Z)));
            } else if (feature.startsWith("SmartTrend")) {
                textView.setText(decimalFormat4.format(thresholdRecord.getSmartTrendThresholdInG()));
            } else if (feature.startsWith("RuntimeSensitivity")) {
                textView.setText(decimalFormat6.format(thresholdRecord.getRuntimeSensitivityThresholdInPercentage()));
            }
        } else if (ohsRecord != null) {
            // The oil steps follow the temperature pattern. A series that is not enabled starts at
            // the limit for its direction, and leaving the range writes null.
            if (feature.equals("OilLevel+")) {
                if (!ohsRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL))
                    ohsRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL, MIN_OIL_LEVEL);
                else {
                    ohsRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL, ohsRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) + 1);
                    if (ohsRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) > MAX_OIL_LEVEL)
                        ohsRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL, null);
                }
            } else if (feature.equals("OilLevel-")) {
                if (!ohsRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL))
                    ohsRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL, MAX_OIL_LEVEL);
                else {
                    ohsRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL, ohsRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) - 1);
                    if (ohsRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) < MIN_OIL_LEVEL)
                        ohsRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL, null);
                }
            } else if (feature.equals("OilRH+")) {
                if (!ohsRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT))
                    ohsRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT, MIN_OIL_RH);
                else {
                    ohsRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT, ohsRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT) + 1);
                    if (ohsRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT) > MAX_OIL_RH)
                        ohsRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT, null);

                }
            } else if (feature.equals("OilRH-")) {
                if (!ohsRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT))
                    ohsRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT, MAX_OIL_RH);
                else {
                    ohsRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT, ohsRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT) - 1);
                    if (ohsRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT) < MIN_OIL_RH)
                        ohsRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT, null);
                }
            } else if (feature.equals("OilDielectric+")) {
                if (!ohsRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC))
                    ohsRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC, MIN_OIL_DIELECTRIC);
                else {
                    // Dielectric steps by 0.1 per press, unlike the other oil series, which step
                    // by 1.
                    ohsRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC, ohsRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC) + 0.1);
                    if (ohsRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC) > MAX_OIL_DIELECTRIC)
                        ohsRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC, null);
                }
            } else if (feature.equals("OilDielectric-")) {
                if (!ohsRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC))
                    ohsRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC, MAX_OIL_DIELECTRIC);
                else {
                    ohsRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC, ohsRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC) - 0.1);
                    if (ohsRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC) < MIN_OIL_DIELECTRIC)
                        ohsRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC, null);
                }
            } else if (feature.equals("OilTemperature+")) {
                if (!ohsRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE))
                    ohsRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE, MIN_OIL_TEMP);
                else {
                    ohsRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE, ohsRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE) + 1);
                    if (ohsRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE) > MAX_OIL_TEMP)
                        ohsRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE, null);
                }
            } else if (feature.equals("OilTemperature-")) {
                if (!ohsRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE))
                    ohsRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE, MAX_OIL_TEMP);
                else {
                    ohsRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE, ohsRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE) - 1);
                    if (ohsRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE) < MIN_OIL_TEMP)
                        ohsRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE, null);
                }
            }

            if (feature.startsWith("OilLevel")) {
                // The symbol is fetched only inside a branch that highlights, so it is read only
                // when a conflict exists.
                String oilLevelSymbol;
                if (!ohsRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL))
                    textView.setText(mContext.getResources().getString(R.string.disabled));
                else
                    textView.setText(decimalFormat7.format(ohsRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL)));

                // This cast runs for every oil-level feature, whether or not any conflict is
                // found.
                OilViewholder holder = (OilViewholder) viewHolder;

                // An edited high view always rechecks the high pair (alarm vs warning). Its
                // cross-checks against the low thresholds depend on which of the two high views
                // was passed in.
                if (textView == holder.oilLevelHighAlarmValue || textView == holder.oilLevelHighWarningValue) {

                    // The oil-level thresholds are expected in strict order: alarm low < warning
                    // low < warning high < alarm high. Each comparison fires only when both
                    // records in the pair are enabled. When a comparison fails, both views in the
                    // pair are highlighted.
                    if (alarmHighThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) && warningHighThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) && alarmHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) <= warningHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL)) {
                        oilLevelSymbol = um.defaultOilLevelSymbol();
                        showTextViewWithColor(holder.oilLevelHighAlarmValue, oilLevelSymbol);
                        showTextViewWithColor(holder.oilLevelHighWarningValue, oilLevelSymbol);
                    }
                    // For the high warning view, the cross-checks are against warning low and
                    // alarm low. The alarm pairs are left to the alarm view.
                    if (textView == holder.oilLevelHighWarningValue) {
                        if (warningHighThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) && warningLowThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) && warningHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) <= warningLowThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL)) {
                            oilLevelSymbol = um.defaultOilLevelSymbol();
                            showTextViewWithColor(holder.oilLevelHighWarningValue, oilLevelSymbol);
                            showTextViewWithColor(holder.oilLevelLowWarningValue, oilLevelSymbol);
                        }
                        if (warningHighThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) && alarmLowThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) && warningHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) <= alarmLowThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL)) {
                            oilLevelSymbol = um.defaultOilLevelSymbol();
                            showTextViewWithColor(holder.oilLevelHighWarningValue, oilLevelSymbol);
                            showTextViewWithColor(holder.oilLevelLowAlarmValue, oilLevelSymbol);
                        }
                    }
                    // For the high alarm view, the cross-checks are against warning low and alarm
                    // low.
                    if (textView == holder.oilLevelHighAlarmValue) {
                        if (alarmHighThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) && warningLowThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) && alarmHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) <= warningLowThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL)) {
                            oilLevelSymbol = um.defaultOilLevelSymbol();
                            showTextViewWithColor(holder.oilLevelHighAlarmValue, oilLevelSymbol);
                            showTextViewWithColor(holder.oilLevelLowWarningValue, oilLevelSymbol);
                        }
                        if (alarmHighThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) && alarmLowThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) && alarmHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) <= alarmLowThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL)) {
                            oilLevelSymbol = um.defaultOilLevelSymbol();
                            showTextViewWithColor(holder.oilLevelHighAlarmValue, oilLevelSymbol);
                            showTextViewWithColor(holder.oilLevelLowAlarmValue, oilLevelSymbol);
                        }
                    }
                } else if (textView == holder.oilLevelLowAlarmValue || textView == holder.oilLevelLowWarningValue) {

                    // This is the same order rule as for the high pair, written with the operands
                    // reversed. Alarm low must stay strictly below warning low.
                    if (alarmLowThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) && warningLowThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) && alarmLowThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) >= warningLowThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL)) {
                        oilLevelSymbol = um.defaultOilLevelSymbol();
                        showTextViewWithColor(holder.oilLevelLowAlarmValue, oilLevelSymbol);
                        showTextViewWithColor(holder.oilLevelLowWarningValue, oilLevelSymbol);
                    }
                    // For the low warning view, the cross-checks are against both high thresholds.
                    if (textView == holder.oilLevelLowWarningValue) {
                        if (warningHighThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) && warningLowThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) && warningHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) <= warningLowThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL)) {
                            oilLevelSymbol = um.defaultOilLevelSymbol();
                            showTextViewWithColor(holder.oilLevelHighWarningValue, oilLevelSymbol);
                            showTextViewWithColor(holder.oilLevelLowWarningValue, oilLevelSymbol);
                        }
                        if (alarmHighThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) && warningLowThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) && alarmHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) <= warningLowThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL)) {
                            oilLevelSymbol = um.defaultOilLevelSymbol();
                            showTextViewWithColor(holder.oilLevelHighAlarmValue, oilLevelSymbol);
                            showTextViewWithColor(holder.oilLevelLowWarningValue, oilLevelSymbol);
                        }
                    }
                    // For the low alarm view, the cross-checks are against both high thresholds.
                    if (textView == holder.oilLevelLowAlarmValue) {
                        if (warningHighThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) && alarmLowThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) && warningHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) <= alarmLowThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL)) {
                            oilLevelSymbol = um.defaultOilLevelSymbol();
                            showTextViewWithColor(holder.oilLevelHighWarningValue, oilLevelSymbol);
                            showTextViewWithColor(holder.oilLevelLowAlarmValue, oilLevelSymbol);
                        }
                        if (alarmHighThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) && alarmLowThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) && alarmHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) <= alarmLowThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL)) {
                            oilLevelSymbol = um.defaultOilLevelSymbol();
                            showTextViewWithColor(holder.oilLevelHighAlarmValue, oilLevelSymbol);
                            showTextViewWithColor(holder.oilLevelLowAlarmValue, oilLevelSymbol);
                        }
                    }
                }
            } else if (feature.startsWith("OilRH")) {
                String oilRHSymbol;
                if (!ohsRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT))
                    textView.setText(mContext.getResources().getString(R.string.disabled));
                else
                    textView.setText(decimalFormat8.format(ohsRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT)));

                // Oil water content has no low thresholds here. Only alarm high is compared with
                // warning high, and an alarm at or below the warning marks both views.
                if (alarmHighThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT) && warningHighThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT) && alarmHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT) <= warningHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT)) {
                    oilRHSymbol = um.defaultOilWaterSymbol();
                    // Here the cast happens only once a conflict is found.
                    OilViewholder holder = (OilViewholder) viewHolder;
                    showTextViewWithColor(holder.oilRHAlarmValue, oilRHSymbol);
                    showTextViewWithColor(holder.oilRHWarningValue, oilRHSymbol);
                }
            } else if (feature.startsWith("OilDielectric")) {
                String oilDielectricSymbol;
                if (!ohsRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC))
                    textView.setText(mContext.getResources().getString(R.string.disabled));
                else
                    textView.setText(decimalFormat9.format(ohsRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC)));

                // This is the same alarm-above-warning rule, applied to the dielectric series.
                if (alarmHighThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC) && warningHighThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC) && alarmHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC) <= warningHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC)) {
                    oilDielectricSymbol = um.defaultOilDielectricSymbol();
                    OilViewholder holder = (OilViewholder) viewHolder;
                    showTextViewWithColor(holder.oilDielectricAlarmValue, oilDielectricSymbol);
                    showTextViewWithColor(holder.oilDielectricWarningValue, oilDielectricSymbol);
                }

            } else if (feature.startsWith("OilTemperature")) {
                String oilTemperatureSymbol;
                if (!ohsRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE))
                    textView.setText(mContext.getResources().getString(R.string.disabled));
                else
                    textView.setText(decimalFormat10.format(ohsRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE)));


                // This is the same alarm-above-warning rule, applied to the oil temperature
                // series.
                if (alarmHighThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE) && warningHighThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE) && alarmHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE) <= warningHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE)) {
                    oilTemperatureSymbol = um.defaultOilTemperatureSymbol();
                    OilViewholder holder = (OilViewholder) viewHolder;
                    showTextViewWithColor(holder.oilTemperatureAlarmValue, oilTemperatureSymbol);
                    showTextViewWithColor(holder.oilTemperatureWarningValue, oilTemperatureSymbol);
                }
            }
        }
    }

    /**
     * Use this class to describe the adapter view's structure
     */
    public class Viewholder {

        TextView headerTitleLabel;

        ImageButton plusX;
        ImageButton minusX;
        TextView valueX;
        TextView descriptionX;

        ImageButton plusY;
        ImageButton minusY;
        TextView valueY;
        TextView descriptionY;

        ImageButton plusZ;
        ImageButton minusZ;
        TextView valueZ;
        TextView descriptionZ;

        ImageButton plusT;
        ImageButton minusT;
        TextView valueT;
        TextView descriptionT;

        Button headerButton;
    }
}
