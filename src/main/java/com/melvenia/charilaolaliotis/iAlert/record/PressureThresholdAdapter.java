/*
 * Shows and edits the alarm-high, warning-high, warning-low and alarm-low limits of one threshold
 * set, as a list with a pressure header and editor row followed by a temperature header and editor
 * row. The constructor takes the four limits from the first array element and picks the pressure
 * step, minimum and maximum for the current unit system. getView builds a header or an editor row
 * by position and attaches a click listener to each plus/minus button; a tap steps one limit and
 * calls notifyDataSetChanged to redraw the list. Holding a button starts MyOnTouchListener's
 * repeat loop instead, which steps the same limit through setData and rewrites only that row's
 * text. Both paths apply the same step, wrap and "disabled" rules, and edit the limit objects in
 * place.
 */
package com.melvenia.charilaolaliotis.iAlert.record;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.charparser.PressureSensorThreshold;
import com.melvenia.charilaolaliotis.iAlert.charparser.PressureSensorThresholds;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;

import java.text.DecimalFormat;

public class PressureThresholdAdapter extends ArrayAdapter<PressureSensorThresholds> {

    /**
     * Pressure change per plus/minus step in kPa, chosen when the units type is METRIC.
     */
    private static final double PRESSURE_DELTA_KPA = 5;
    /**
     * Pressure change per step in psi, chosen for every units type other than METRIC.
     */
    private static final double PRESSURE_DELTA_PSI = 1.;
    /**
     * Active step, assigned in every constructor call; being static it is shared by all instances,
     * so the adapter constructed last sets the step for all of them.
     */
    private static double PRESSURE_DELTA;

    /**
     * Source of the string resources for header labels and the "disabled" text, in both getView
     * and setData.
     */
    private Context context;
    /**
     * These four limits come from data[0], and every button handler edits them directly; the views
     * only reflect what these objects hold.
     */
    private PressureSensorThreshold alarmHigh;
    private PressureSensorThreshold warningHigh;
    private PressureSensorThreshold warningLow;
    private PressureSensorThreshold alarmLow;
    /**
     * Passed to getTemperatureInDefaultUnit each time a temperature limit is formatted.
     */
    private String devicename;

    private LayoutInflater inflater;
    private int offset;
    private Typeface font;

    /**
     * Active pressure range, copied from the psi or kPa pair below in the constructor; static and
     * shared across instances like PRESSURE_DELTA.
     */
    private static Double MAX_PRESSURE;
    private static Double MIN_PRESSURE;
    /**
     * MIN_PRESSURE_PSI is also the lower bound in the pressure display check, in every unit
     * system, and is compared against the raw getPressure value.
     */
    private static Double MAX_PRESSURE_PSI;
    private static Double MIN_PRESSURE_PSI;
    private static Double MAX_PRESSURE_KPA;
    private static Double MIN_PRESSURE_KPA;

    /**
     * Built once in the constructor from the unit symbols; reused for every row and every repeat
     * step.
     */
    private DecimalFormat pressureDecimalFormat;
    private DecimalFormat temperatureDecimalFormat;
    private DBHelper db;
    private UnitsManager um;
    /**
     * data must hold at least one element, or the read of data[0] throws
     * ArrayIndexOutOfBoundsException. The whole array still goes to ArrayAdapter, so
     * super.getCount() follows its length.
     */
    public PressureThresholdAdapter(Context context, int resourceId, PressureSensorThresholds[] data, String devicename) {
        super(context, resourceId, data);

        // Only the first element is read; the adapter keeps the limit objects returned by these
        // getters and changes them in place.
        PressureSensorThresholds pressureSensorThresholds = data[0];

        alarmHigh = pressureSensorThresholds.getAlarmHigh();
        warningHigh = pressureSensorThresholds.getWarningHigh();
        warningLow = pressureSensorThresholds.getWarningLow();
        alarmLow = pressureSensorThresholds.getAlarmLow();
        // Loaded once per adapter and applied to the descriptions and values of each editor row.
        font = Typeface.createFromAsset(context.getAssets(), "fonts/BlenderPro-Book.ttf");

        this.context = context;
        this.devicename = devicename;

        db = DBHelper.getInstance();

        MAX_PRESSURE_PSI = PressureSensorThresholds.getMaxPressurePsi();
        MAX_PRESSURE_KPA = PressureSensorThresholds.getMaxPressureKpa();
        MIN_PRESSURE_PSI = PressureSensorThresholds.getMinPressurePsi();
        MIN_PRESSURE_KPA = PressureSensorThresholds.getMinPressureKpa();

        um = new UnitsManager();
        // The units type is read only here, so this adapter's step and range stay as chosen unless
        // another adapter is constructed and overwrites the static fields.
        if (UnitsManager.getUnitsType() == UnitsManager.UnitsType.METRIC) {
            PRESSURE_DELTA = PRESSURE_DELTA_KPA;
            MAX_PRESSURE = MAX_PRESSURE_KPA;
            MIN_PRESSURE = MIN_PRESSURE_KPA;
        } else {
            PRESSURE_DELTA = PRESSURE_DELTA_PSI;
            MAX_PRESSURE = MAX_PRESSURE_PSI;
            MIN_PRESSURE = MIN_PRESSURE_PSI;
        }

        this.offset = 0;

        // getContext() returns the context handed to super, the same one stored in this.context.
        inflater = LayoutInflater.from(getContext());

        // The symbol is quoted in the pattern so its letters print literally after a space; with
        // no fraction digits the value is rounded, e.g. 32.6 prints as 33 followed by the symbol,
        // and a minimum of one integer digit keeps 0.3 as 0 rather than a bare symbol.
        String format = "###' " + um.defaultPressureSymbol() + "'";
        pressureDecimalFormat = new DecimalFormat(format);
        pressureDecimalFormat.setMaximumFractionDigits(0);
        pressureDecimalFormat.setMinimumIntegerDigits(1);
        // Same pattern shape with the temperature symbol; the number shown comes from
        // getTemperatureInDefaultUnit(devicename), not from the raw integer the buttons step.
        format = "###' " + um.defaultTemperatureSymbol() + "'";
        temperatureDecimalFormat = new DecimalFormat(format);
        temperatureDecimalFormat.setMaximumFractionDigits(0);
    }

    /**
     * One class for both layouts: a header fills only headerTitleLabel and headerButton, an editor
     * row fills only the sixteen button and text fields, four per limit.
     */
    public class Viewholder {
        ImageButton minusHighAlarm;
        TextView descriptionHighAlarm;
        TextView valueHighAlarm;
        ImageButton plusHighAlarm;

        ImageButton minusHighWarning;
        TextView descriptionHighWarning;
        TextView valueHighWarning;
        ImageButton plusHighWarning;

        ImageButton minusLowAlarm;
        TextView descriptionLowAlarm;
        TextView valueLowAlarm;
        ImageButton plusLowAlarm;

        ImageButton minusLowWarning;
        TextView descriptionLowWarning;
        TextView valueLowWarning;
        ImageButton plusLowWarning;

        TextView headerTitleLabel;
        Button headerButton;
    }

    /**
     * Two layouts are in use: listheader at positions 0 and 2, the threshold editor row at
     * positions 1 and 3.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Three rows are added to the data length; with a one-element array this gives four positions:
     * 0 pressure header, 1 pressure editor, 2 temperature header, 3 temperature editor.
     */
    @Override
    public int getCount() {
        return super.getCount() + 3;
    }


    /**
     * Inflates a new view on every call and never reuses the recycled one, so each
     * notifyDataSetChanged rebuilds rows and reattaches all click and touch listeners. Position 1
     * edits pressures; any other position that is not a header takes the temperature branch.
     */
    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final Viewholder holder;
        // Positions 0 and 2 are headers; every other position gets the editor layout.
        if (position == 0 || position == 2) {
            view = inflater.inflate(R.layout.listheader, parent, false);
            // Set up the view holder pattern
            holder = new Viewholder();
            holder.headerTitleLabel = view.findViewById(R.id.textlist_header);
            holder.headerButton = view.findViewById(R.id.scanheaderbutton);
        } else {
            // The editor layout has four lines (alarm high, warning high, alarm low, warning low),
            // each with a description, a value and plus/minus buttons, and serves both pressure
            // and temperature.
            view = inflater.inflate(R.layout.pressure_threshold_row_registration, parent, false);

            // Set up the view holder pattern
            holder = new Viewholder();

            holder.descriptionHighAlarm = view.findViewById(R.id.high_alarm_desc);
            holder.valueHighAlarm = view.findViewById(R.id.high_alarm_val);
            holder.plusHighAlarm = view.findViewById(R.id.high_alarm_plus);
            holder.minusHighAlarm = view.findViewById(R.id.high_alarm_minus);

            holder.descriptionHighWarning = view.findViewById(R.id.high_warning_desc);
            holder.valueHighWarning = view.findViewById(R.id.high_warning_val);
            holder.plusHighWarning = view.findViewById(R.id.high_warning_plus);
            holder.minusHighWarning = view.findViewById(R.id.high_warning_minus);

            holder.descriptionLowAlarm = view.findViewById(R.id.low_alarm_desc);
            holder.valueLowAlarm = view.findViewById(R.id.low_alarm_val);
            holder.plusLowAlarm = view.findViewById(R.id.low_alarm_plus);
            holder.minusLowAlarm = view.findViewById(R.id.low_alarm_minus);

            holder.descriptionLowWarning = view.findViewById(R.id.low_warning_desc);
            holder.valueLowWarning = view.findViewById(R.id.low_warning_val);
            holder.plusLowWarning = view.findViewById(R.id.low_warning_plus);
            holder.minusLowWarning = view.findViewById(R.id.low_warning_minus);

            holder.descriptionHighAlarm.setTypeface(font);
            holder.descriptionHighWarning.setTypeface(font);
            holder.descriptionLowAlarm.setTypeface(font);
            holder.descriptionLowWarning.setTypeface(font);
            holder.valueHighAlarm.setTypeface(font);
            holder.valueHighWarning.setTypeface(font);
            holder.valueLowAlarm.setTypeface(font);
            holder.valueLowWarning.setTypeface(font);

            // The position is passed on so setData can tell later whether a held button edits
            // pressure (position 1) or temperature.
            setUpOnTouchListeners(holder, position);
        }

        // The holder is stored as the tag, but this method builds a new holder each call rather
        // than reading the tag back.
        view.setTag(holder);

        if (position == 0 || position == 2) {
            if (position == 0) {
                // Position 0 is labelled with the pressure string; position 2 with the temperature
                // string.
                holder.headerTitleLabel.setText(context.getResources().getString(R.string.pressure_type_label));
            } else {
                holder.headerTitleLabel.setText(context.getResources().getString(R.string.temperature));
            }

            // Headers here show only a label, so the button that the shared header layout contains
            // is hidden.
            holder.headerButton.setVisibility(View.INVISIBLE);
        } else if (position == 1) {
            // Pressure display rule: a high limit reads "disabled" when it equals the MAX_HIGH
            // sentinel or its raw pressure is below MIN_PRESSURE_PSI; otherwise it is shown
            // converted to the default unit. Low limits use MAX_LOW as their sentinel.
            if (alarmHigh.getPressure() != PressureSensorThresholds.MAX_HIGH && !(alarmHigh.getPressure() < MIN_PRESSURE_PSI)) {
                holder.valueHighAlarm.setText(pressureDecimalFormat.format(alarmHigh.getPressureInDefaultUnit()));
            } else {
                holder.valueHighAlarm.setText(context.getResources().getString(R.string.disabled));
            }
            if (warningHigh.getPressure() != PressureSensorThresholds.MAX_HIGH && !(warningHigh.getPressure() < MIN_PRESSURE_PSI)) {
                holder.valueHighWarning.setText(pressureDecimalFormat.format(warningHigh.getPressureInDefaultUnit()));
            } else {
                holder.valueHighWarning.setText(context.getResources().getString(R.string.disabled));
            }
            if (alarmLow.getPressure() != PressureSensorThresholds.MAX_LOW && !(alarmLow.getPressure() < MIN_PRESSURE_PSI)) {
                holder.valueLowAlarm.setText(pressureDecimalFormat.format(alarmLow.getPressureInDefaultUnit()));
            } else {
                holder.valueLowAlarm.setText(context.getResources().getString(R.string.disabled));
            }
            if (warningLow.getPressure() != PressureSensorThresholds.MAX_LOW && !(warningLow.getPressure() < MIN_PRESSURE_PSI)) {
                holder.valueLowWarning.setText(pressureDecimalFormat.format(warningLow.getPressureInDefaultUnit()));
            } else {
                holder.valueLowWarning.setText(context.getResources().getString(R.string.disabled));
            }

            // Plus cycle: from disabled the limit enters at MIN_PRESSURE; otherwise it rises by
            // PRESSURE_DELTA and becomes disabled once past MAX_PRESSURE. Example in metric with
            // maximum M: a value of M − 3 plus 5 gives M + 2, above M, so it is set to MAX_HIGH.
            // notifyDataSetChanged then redraws from the edited objects.
            holder.plusHighAlarm.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (alarmHigh.getPressure() == PressureSensorThresholds.MAX_HIGH) {
                        alarmHigh.setPressureInDefaultUnit(MIN_PRESSURE);
                    } else {
                        alarmHigh.setPressureInDefaultUnit(alarmHigh.getPressureInDefaultUnit() + PRESSURE_DELTA);
                        if (alarmHigh.getPressureInDefaultUnit() > MAX_PRESSURE) {
                            alarmHigh.setPressure(PressureSensorThresholds.MAX_HIGH);
                        }
                    }

                    notifyDataSetChanged();
                }
            });

            holder.plusHighWarning.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (warningHigh.getPressure() == PressureSensorThresholds.MAX_HIGH) {
                        warningHigh.setPressureInDefaultUnit(MIN_PRESSURE);
                    } else {
                        warningHigh.setPressureInDefaultUnit(warningHigh.getPressureInDefaultUnit() + PRESSURE_DELTA);
                        if (warningHigh.getPressureInDefaultUnit() > MAX_PRESSURE) {
                            warningHigh.setPressure(PressureSensorThresholds.MAX_HIGH);
                        }
                    }

                    notifyDataSetChanged();
                }
            });

            // Low limits follow the same cycle but test for and set MAX_LOW as the disabled
            // sentinel.
            holder.plusLowAlarm.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (alarmLow.getPressure() == PressureSensorThresholds.MAX_LOW) {
                        alarmLow.setPressureInDefaultUnit(MIN_PRESSURE);
                    } else {
                        alarmLow.setPressureInDefaultUnit(alarmLow.getPressureInDefaultUnit() + PRESSURE_DELTA);
                        if (alarmLow.getPressureInDefaultUnit() > MAX_PRESSURE) {
                            alarmLow.setPressure(PressureSensorThresholds.MAX_LOW);
                        }
                    }

                    notifyDataSetChanged();
                }
            });

            holder.plusLowWarning.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (warningLow.getPressure() == PressureSensorThresholds.MAX_LOW) {
                        warningLow.setPressureInDefaultUnit(MIN_PRESSURE);
                    } else {
                        warningLow.setPressureInDefaultUnit(warningLow.getPressureInDefaultUnit() + PRESSURE_DELTA);
                        if (warningLow.getPressureInDefaultUnit() > MAX_PRESSURE) {
                            warningLow.setPressure(PressureSensorThresholds.MAX_LOW);
                        }
                    }

                    notifyDataSetChanged();
                }
            });

            // Minus: from disabled the limit enters at MAX_PRESSURE, so plus and minus enter the
            // range from opposite ends. Otherwise it drops by PRESSURE_DELTA with no lower clamp;
            // the display check against MIN_PRESSURE_PSI then decides whether the result reads as
            // a number or as disabled.
            holder.minusHighAlarm.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (alarmHigh.getPressure() == PressureSensorThresholds.MAX_HIGH) {
                        alarmHigh.setPressureInDefaultUnit(MAX_PRESSURE);
                    } else {
                        alarmHigh.setPressureInDefaultUnit(alarmHigh.getPressureInDefaultUnit() - PRESSURE_DELTA);
                    }

                    notifyDataSetChanged();
                }
            });

            holder.minusHighWarning.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (warningHigh.getPressure() == PressureSensorThresholds.MAX_HIGH) {
                        warningHigh.setPressureInDefaultUnit(MAX_PRESSURE);
                    } else {
                        warningHigh.setPressureInDefaultUnit(warningHigh.getPressureInDefaultUnit() - PRESSURE_DELTA);
                    }

                    notifyDataSetChanged();
                }
            });

            holder.minusLowAlarm.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Same minus rule for the low alarm, with MAX_LOW as the sentinel it leaves
                    // from.
                    if (alarmLow.getPressure() == PressureSensorThresholds.MAX_LOW) {
                        alarmLow.setPressureInDefaultUnit(MAX_PRESSURE);
                    } else {
                        alarmLow.setPressureInDefaultUnit(alarmLow.getPressureInDefaultUnit() - PRESSURE_DELTA);
                    }

                    notifyDataSetChanged();
                }
            });

            holder.minusLowWarning.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (warningLow.getPressure() == PressureSensorThresholds.MAX_LOW) {
                        warningLow.setPressureInDefaultUnit(MAX_PRESSURE);
                    } else {
                        warningLow.setPressureInDefaultUnit(warningLow.getPressureInDefaultUnit() - PRESSURE_DELTA);
                    }

                    notifyDataSetChanged();
                }
            });
        } else {
            // Temperature display rule: a limit reads "disabled" when it equals its sentinel
            // (MAX_HIGH for high limits, MAX_LOW for low) or exactly MIN_TEMP as an int; only
            // equality is tested, there is no range check.
            if (alarmHigh.getTemperature() != PressureSensorThresholds.MAX_HIGH && alarmHigh.getTemperature() != PressureSensorThresholds.MIN_TEMP.intValue()) {
                holder.valueHighAlarm.setText(temperatureDecimalFormat.format(alarmHigh.getTemperatureInDefaultUnit(devicename)));
            } else {
                holder.valueHighAlarm.setText(context.getResources().getString(R.string.disabled));
            }
            if (warningHigh.getTemperature() != PressureSensorThresholds.MAX_HIGH && warningHigh.getTemperature() != PressureSensorThresholds.MIN_TEMP.intValue()) {
                holder.valueHighWarning.setText(temperatureDecimalFormat.format(warningHigh.getTemperatureInDefaultUnit(devicename)));
            } else {
                holder.valueHighWarning.setText(context.getResources().getString(R.string.disabled));
            }
            if (alarmLow.getTemperature() != PressureSensorThresholds.MAX_LOW && alarmLow.getTemperature() != PressureSensorThresholds.MIN_TEMP.intValue()) {
                holder.valueLowAlarm.setText(temperatureDecimalFormat.format(alarmLow.getTemperatureInDefaultUnit(devicename)));
            } else {
                holder.valueLowAlarm.setText(context.getResources().getString(R.string.disabled));
            }
            if (warningLow.getTemperature() != PressureSensorThresholds.MAX_LOW && warningLow.getTemperature() != PressureSensorThresholds.MIN_TEMP.intValue()) {
                holder.valueLowWarning.setText(temperatureDecimalFormat.format(warningLow.getTemperatureInDefaultUnit(devicename)));
            } else {
                holder.valueLowWarning.setText(context.getResources().getString(R.string.disabled));
            }

            // Temperature steps by 1 on the stored integer. From disabled it is set to MIN_TEMP
            // and then raised by one more, because MIN_TEMP itself displays as disabled, so the
            // first enabled value is MIN_TEMP + 1. Above MAX_TEMP it becomes disabled again.
            holder.plusHighAlarm.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (alarmHigh.getTemperature() == PressureSensorThresholds.MAX_HIGH) {
                        alarmHigh.setTemperature(PressureSensorThresholds.MIN_TEMP);
                        alarmHigh.setTemperature(alarmHigh.getTemperature() + 1);
                    } else {
                        alarmHigh.setTemperature(alarmHigh.getTemperature() + 1);
                        if (alarmHigh.getTemperature() > PressureSensorThresholds.MAX_TEMP) {
                            alarmHigh.setTemperature(PressureSensorThresholds.MAX_HIGH);
                        }
                    }

                    notifyDataSetChanged();
                }
            });

            holder.plusHighWarning.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (warningHigh.getTemperature() == PressureSensorThresholds.MAX_HIGH) {
                        warningHigh.setTemperature(PressureSensorThresholds.MIN_TEMP);
                        warningHigh.setTemperature(warningHigh.getTemperature() + 1);
                    } else {
                        warningHigh.setTemperature(warningHigh.getTemperature() + 1);
                        if (warningHigh.getTemperature() > PressureSensorThresholds.MAX_TEMP) {
                            warningHigh.setTemperature(PressureSensorThresholds.MAX_HIGH);
                        }
                    }

                    notifyDataSetChanged();
                }
            });

            // Low limits use the same plus cycle with MAX_LOW as the sentinel.
            holder.plusLowAlarm.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (alarmLow.getTemperature() == PressureSensorThresholds.MAX_LOW) {
                        alarmLow.setTemperature(PressureSensorThresholds.MIN_TEMP);
                        alarmLow.setTemperature(alarmLow.getTemperature() + 1);
                    } else {
                        alarmLow.setTemperature(alarmLow.getTemperature() + 1);
                        if (alarmLow.getTemperature() > PressureSensorThresholds.MAX_TEMP) {
                            alarmLow.setTemperature(PressureSensorThresholds.MAX_LOW);
                        }
                    }

                    notifyDataSetChanged();
                }
            });

            holder.plusLowWarning.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (warningLow.getTemperature() == PressureSensorThresholds.MAX_LOW) {
                        warningLow.setTemperature(PressureSensorThresholds.MIN_TEMP);
                        warningLow.setTemperature(warningLow.getTemperature() + 1);
                    } else {
                        warningLow.setTemperature(warningLow.getTemperature() + 1);
                        if (warningLow.getTemperature() > PressureSensorThresholds.MAX_TEMP) {
                            warningLow.setTemperature(PressureSensorThresholds.MAX_LOW);
                        }
                    }

                    notifyDataSetChanged();
                }
            });

            // High minus: steps down 1; a result at or below MIN_TEMP disables the limit, and a
            // result above MAX_TEMP is clamped to MAX_TEMP. The clamp handles stepping down from a
            // stored value above MAX_TEMP, e.g. when the MAX_HIGH sentinel lies above MAX_TEMP,
            // minus from disabled lands on MAX_TEMP.
            holder.minusHighAlarm.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    alarmHigh.setTemperature(alarmHigh.getTemperature() - 1);
                    if (alarmHigh.getTemperature() <= PressureSensorThresholds.MIN_TEMP.intValue()) {
                        alarmHigh.setTemperature(PressureSensorThresholds.MAX_HIGH);
                    } else if (alarmHigh.getTemperature() > PressureSensorThresholds.MAX_TEMP) {
                        alarmHigh.setTemperature((int) PressureSensorThresholds.MAX_TEMP.doubleValue());
                    }

                    notifyDataSetChanged();
                }
            });

            holder.minusHighWarning.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    warningHigh.setTemperature(warningHigh.getTemperature() - 1);
                    if (warningHigh.getTemperature() <= PressureSensorThresholds.MIN_TEMP.intValue()) {
                        warningHigh.setTemperature(PressureSensorThresholds.MAX_HIGH);
                    } else if (warningHigh.getTemperature() > PressureSensorThresholds.MAX_TEMP) {
                        warningHigh.setTemperature((int) PressureSensorThresholds.MAX_TEMP.doubleValue());
                    }

                    notifyDataSetChanged();
                }
            });

            // Low minus, where branch order matters: a result at or below MIN_TEMP but still above
            // MAX_LOW is disabled first; only one below MIN_TEMP and not above MAX_LOW wraps to
            // MAX_TEMP. So when MAX_LOW lies below MIN_TEMP, minus from disabled (MAX_LOW − 1)
            // wraps to MAX_TEMP, while minus from MIN_TEMP + 1 lands on MIN_TEMP and becomes
            // disabled.
            holder.minusLowAlarm.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    alarmLow.setTemperature(alarmLow.getTemperature() - 1);
                    if (alarmLow.getTemperature() <= PressureSensorThresholds.MIN_TEMP.intValue() && alarmLow.getTemperature() > PressureSensorThresholds.MAX_LOW) {
                        alarmLow.setTemperature(PressureSensorThresholds.MAX_LOW);
                    } else if (alarmLow.getTemperature() < PressureSensorThresholds.MIN_TEMP.intValue()) {
                        alarmLow.setTemperature((int) PressureSensorThresholds.MAX_TEMP.doubleValue());
                    }

                    notifyDataSetChanged();
                }
            });

            holder.minusLowWarning.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    warningLow.setTemperature(warningLow.getTemperature() - 1);
                    if (warningLow.getTemperature() <= PressureSensorThresholds.MIN_TEMP.intValue() && warningLow.getTemperature() > PressureSensorThresholds.MAX_LOW) {
                        warningLow.setTemperature(PressureSensorThresholds.MAX_LOW);
                    } else if (warningLow.getTemperature() < PressureSensorThresholds.MIN_TEMP.intValue()) {
                        warningLow.setTemperature((int) PressureSensorThresholds.MAX_TEMP.doubleValue());
                    }

                    notifyDataSetChanged();
                }
            });
        }

        return view;
    }

    /**
     * Called only for editor rows, since headers lack these buttons. Row codes match setData: 0
     * alarm high, 1 warning high, 2 alarm low, 3 warning low; plus is true for the + button. Each
     * listener also gets its line's value TextView so repeats can update the text without a list
     * redraw.
     */
    private void setUpOnTouchListeners(final Viewholder holder, final int position) {
        holder.plusHighAlarm.setOnTouchListener(new MyOnTouchListener(holder.plusHighAlarm, position, 0, true, holder.valueHighAlarm));

        holder.minusHighAlarm.setOnTouchListener(new MyOnTouchListener(holder.minusHighAlarm, position, 0, false, holder.valueHighAlarm));

        holder.plusHighWarning.setOnTouchListener(new MyOnTouchListener(holder.plusHighWarning, position, 1, true, holder.valueHighWarning));

        holder.minusHighWarning.setOnTouchListener(new MyOnTouchListener(holder.minusHighWarning, position, 1, false, holder.valueHighWarning));

        holder.plusLowAlarm.setOnTouchListener(new MyOnTouchListener(holder.plusLowAlarm, position, 2, true, holder.valueLowAlarm));

        holder.minusLowAlarm.setOnTouchListener(new MyOnTouchListener(holder.minusLowAlarm, position, 2, false, holder.valueLowAlarm));

        holder.plusLowWarning.setOnTouchListener(new MyOnTouchListener(holder.plusLowWarning, position, 3, true, holder.valueLowWarning));

        holder.minusLowWarning.setOnTouchListener(new MyOnTouchListener(holder.minusLowWarning, position, 3, false, holder.valueLowWarning));
    }

    /**
     * Turns a button into a hold-to-repeat stepper: a short tap ends in performClick, which runs
     * the click listener set in getView, while a hold runs setData repeatedly until release or
     * cancel.
     */
    private class MyOnTouchListener implements View.OnTouchListener {
        private final static int DEFAULT_REPEAT_INTERVAL = 100;
        private ImageButton view;
        private int position;
        private int row;
        private boolean plus;
        private TextView value;
        /**
         * Constant true, so every ACTION_DOWN schedules the repeat loop.
         */
        private static final boolean sAutoRepeatEnabled = true;
        private static final int sRepeatInterval = DEFAULT_REPEAT_INTERVAL;
        /**
         * First repeat after a 500 ms hold, then one every getActiveDelay() ms; a one-second hold
         * gives roughly six steps (at about 500, 600, … 1000 ms).
         */
        private long initialRepeatDelay = 500;
        private long repeatIntervalInMilliseconds = 100;
        private Runnable repeatClickWhileButtonHeldRunnable;

        public MyOnTouchListener(ImageButton view, final int position, final int row, final boolean plus, final TextView value) {
            this.view = view;
            this.position = position;
            this.row = row;
            this.plus = plus;
            this.value = value;
            // Each run marks the gesture as a long press, fires the button's long-click handling,
            // applies one step through setData and re-posts itself, so the loop runs until
            // ACTION_UP or ACTION_CANCEL removes it.
            repeatClickWhileButtonHeldRunnable = new Runnable() {
                @Override
                public void run() {
                    wasLongClick = true;

                    view.performLongClick();

                    setData(position, row, plus, value);

                    view.postDelayed(repeatClickWhileButtonHeldRunnable, getActiveDelay());
                }
            };
        }

        /**
         * Set by the repeat runnable and cleared at the end of every onTouch call, so at ACTION_UP
         * it is true only if a repeat ran since the previous touch event.
         */
        private boolean wasLongClick = false;

        /**
         * Returns true for every event, consuming the whole gesture, so the button's own click
         * detection does not run; clicks reach it only through the performClick call below.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Clearing first stops any loop left from an earlier press before a new one is
                    // posted.
                    view.removeCallbacks(repeatClickWhileButtonHeldRunnable);

                    if (sAutoRepeatEnabled) {
                        v.setPressed(true);
                        view.postDelayed(repeatClickWhileButtonHeldRunnable, initialRepeatDelay);
                    }

                    break;
                // ACTION_UP has no break, so after the optional click it also runs the
                // ACTION_CANCEL steps: pressed state off and the loop removed; only UP can click.
                case MotionEvent.ACTION_UP:
                    // With no repeat since the last event, the release counts as one step through
                    // the click listener, which also redraws the list.
                    if (!wasLongClick) {
                        view.performClick();
                    }
                case MotionEvent.ACTION_CANCEL:
                    v.setPressed(false);

                    view.removeCallbacks(repeatClickWhileButtonHeldRunnable);

                    break;
            }

            wasLongClick = false;

            return true;
        }

        /**
         * Both branches yield the same number, so the delay is always
         * repeatIntervalInMilliseconds, 100 ms as initialised.
         */
        private long getActiveDelay() {
            return (repeatIntervalInMilliseconds != sRepeatInterval ? repeatIntervalInMilliseconds : sRepeatInterval);
        }
    }

    /**
     * Applies one step to the limit chosen by row, for pressure when position is 1 and temperature
     * otherwise, using the same rules as getView's click listeners, then rewrites only the given
     * TextView. It does not call notifyDataSetChanged, so the list views are not rebuilt during a
     * hold. A row outside 0–3 changes nothing.
     */
    public void setData(int position, int row, boolean plus, TextView value) {
        if (position == 1) {
            if (row == 0) {
                if (plus) {
                    // Plus cycle as in getView: disabled enters at MIN_PRESSURE, otherwise add
                    // PRESSURE_DELTA, and past MAX_PRESSURE becomes disabled; e.g. in psi, a value
                    // 0.5 below the maximum plus 1 ends above it and is set to MAX_HIGH.
                    if (alarmHigh.getPressure() == PressureSensorThresholds.MAX_HIGH) {
                        alarmHigh.setPressureInDefaultUnit(MIN_PRESSURE);
                    } else {
                        alarmHigh.setPressureInDefaultUnit(alarmHigh.getPressureInDefaultUnit() + PRESSURE_DELTA);
                        if (alarmHigh.getPressureInDefaultUnit() > MAX_PRESSURE) {
                            alarmHigh.setPressure(PressureSensorThresholds.MAX_HIGH);
                        }
                    }


                } else {
                    // From disabled, minus enters at MAX_PRESSURE; otherwise the step is
                    // subtracted with no lower bound.
                    if (alarmHigh.getPressure() == PressureSensorThresholds.MAX_HIGH) {
                        alarmHigh.setPressureInDefaultUnit(MAX_PRESSURE);
                    } else {
                        alarmHigh.setPressureInDefaultUnit(alarmHigh.getPressureInDefaultUnit() - PRESSURE_DELTA);
                    }

                }

            } else if (row == 1) {
                if (plus) {
                    if (warningHigh.getPressure() == PressureSensorThresholds.MAX_HIGH) {
                        warningHigh.setPressureInDefaultUnit(MIN_PRESSURE);
                    } else {
                        warningHigh.setPressureInDefaultUnit(warningHigh.getPressureInDefaultUnit() + PRESSURE_DELTA);
                        if (warningHigh.getPressureInDefaultUnit() > MAX_PRESSURE) {
                            warningHigh.setPressure(PressureSensorThresholds.MAX_HIGH);
                        }
                    }

                } else {
                    if (warningHigh.getPressure() == PressureSensorThresholds.MAX_HIGH) {
                        warningHigh.setPressureInDefaultUnit(MAX_PRESSURE);
                    } else {
                        warningHigh.setPressureInDefaultUnit(warningHigh.getPressureInDefaultUnit() - PRESSURE_DELTA);
                    }
                }
            } else if (row == 2) {
                if (plus) {
                    // Low limits detect and set MAX_LOW, not MAX_HIGH, as the disabled value.
                    if (alarmLow.getPressure() == PressureSensorThresholds.MAX_LOW) {
                        alarmLow.setPressureInDefaultUnit(MIN_PRESSURE);
                    } else {
                        alarmLow.setPressureInDefaultUnit(alarmLow.getPressureInDefaultUnit() + PRESSURE_DELTA);
                        if (alarmLow.getPressureInDefaultUnit() > MAX_PRESSURE) {
                            alarmLow.setPressure(PressureSensorThresholds.MAX_LOW);
                        }
                    }

                } else {
                    if (alarmLow.getPressure() == PressureSensorThresholds.MAX_LOW) {
                        alarmLow.setPressureInDefaultUnit(MAX_PRESSURE);
                    } else {
                        alarmLow.setPressureInDefaultUnit(alarmLow.getPressureInDefaultUnit() - PRESSURE_DELTA);
                    }
                }
            } else if (row == 3) {
                if (plus) {
                    if (warningLow.getPressure() == PressureSensorThresholds.MAX_LOW) {
                        warningLow.setPressureInDefaultUnit(MIN_PRESSURE);
                    } else {
                        warningLow.setPressureInDefaultUnit(warningLow.getPressureInDefaultUnit() + PRESSURE_DELTA);
                        if (warningLow.getPressureInDefaultUnit() > MAX_PRESSURE) {
                            warningLow.setPressure(PressureSensorThresholds.MAX_LOW);
                        }
                    }

                } else {
                    if (warningLow.getPressure() == PressureSensorThresholds.MAX_LOW) {
                        warningLow.setPressureInDefaultUnit(MAX_PRESSURE);
                    } else {
                        warningLow.setPressureInDefaultUnit(warningLow.getPressureInDefaultUnit() - PRESSURE_DELTA);
                    }
                }
            }
        } else {
            // Any position other than 1 edits temperatures, stepping the stored integer by 1.
            if (row == 0) {
                if (plus) {
                    if (alarmHigh.getTemperature() == PressureSensorThresholds.MAX_HIGH) {
                        // Setting MIN_TEMP and then adding one skips the value that would display
                        // as disabled, so the limit enters at MIN_TEMP + 1.
                        alarmHigh.setTemperature(PressureSensorThresholds.MIN_TEMP);
                        alarmHigh.setTemperature(alarmHigh.getTemperature() + 1);
                    } else {
                        alarmHigh.setTemperature(alarmHigh.getTemperature() + 1);
                        if (alarmHigh.getTemperature() > PressureSensorThresholds.MAX_TEMP) {
                            alarmHigh.setTemperature(PressureSensorThresholds.MAX_HIGH);
                        }
                    }


                } else {
                    // At or below MIN_TEMP the high limit becomes disabled; above MAX_TEMP it is
                    // clamped back to MAX_TEMP.
                    alarmHigh.setTemperature(alarmHigh.getTemperature() - 1);
                    if (alarmHigh.getTemperature() <= PressureSensorThresholds.MIN_TEMP.intValue()) {
                        alarmHigh.setTemperature(PressureSensorThresholds.MAX_HIGH);
                    } else if (alarmHigh.getTemperature() > PressureSensorThresholds.MAX_TEMP) {
                        alarmHigh.setTemperature((int) PressureSensorThresholds.MAX_TEMP.doubleValue());
                    }
                }

            } else if (row == 1) {
                if (plus) {
                    if (warningHigh.getTemperature() == PressureSensorThresholds.MAX_HIGH) {
                        warningHigh.setTemperature(PressureSensorThresholds.MIN_TEMP);
                        warningHigh.setTemperature(warningHigh.getTemperature() + 1);
                    } else {
                        warningHigh.setTemperature(warningHigh.getTemperature() + 1);
                        if (warningHigh.getTemperature() > PressureSensorThresholds.MAX_TEMP) {
                            warningHigh.setTemperature(PressureSensorThresholds.MAX_HIGH);
                        }
                    }

                } else {
                    warningHigh.setTemperature(warningHigh.getTemperature() - 1);
                    if (warningHigh.getTemperature() <= PressureSensorThresholds.MIN_TEMP.intValue()) {
                        warningHigh.setTemperature(PressureSensorThresholds.MAX_HIGH);
                    } else if (warningHigh.getTemperature() > PressureSensorThresholds.MAX_TEMP) {
                        warningHigh.setTemperature((int) PressureSensorThresholds.MAX_TEMP.doubleValue());
                    }
                }
            } else if (row == 2) {
                if (plus) {
                    if (alarmLow.getTemperature() == PressureSensorThresholds.MAX_LOW) {
                        alarmLow.setTemperature(PressureSensorThresholds.MIN_TEMP);
                        alarmLow.setTemperature(alarmLow.getTemperature() + 1);
                    } else {
                        alarmLow.setTemperature(alarmLow.getTemperature() + 1);
                        if (alarmLow.getTemperature() > PressureSensorThresholds.MAX_TEMP) {
                            alarmLow.setTemperature(PressureSensorThresholds.MAX_LOW);
                        }
                    }

                } else {
                    alarmLow.setTemperature(alarmLow.getTemperature() - 1);
                    // Checked before the wrap below: at or below MIN_TEMP but above MAX_LOW
                    // disables; only a result not above MAX_LOW wraps to MAX_TEMP.
                    if (alarmLow.getTemperature() <= PressureSensorThresholds.MIN_TEMP.intValue() && alarmLow.getTemperature() > PressureSensorThresholds.MAX_LOW) {
                        alarmLow.setTemperature(PressureSensorThresholds.MAX_LOW);
                    } else if (alarmLow.getTemperature() < PressureSensorThresholds.MIN_TEMP.intValue()) {
                        alarmLow.setTemperature((int) PressureSensorThresholds.MAX_TEMP.doubleValue());
                    }
                }
            } else if (row == 3) {
                if (plus) {
                    if (warningLow.getTemperature() == PressureSensorThresholds.MAX_LOW) {
                        warningLow.setTemperature(PressureSensorThresholds.MIN_TEMP);
                        warningLow.setTemperature(warningLow.getTemperature() + 1);
                    } else {
                        warningLow.setTemperature(warningLow.getTemperature() + 1);
                        if (warningLow.getTemperature() > PressureSensorThresholds.MAX_TEMP) {
                            warningLow.setTemperature(PressureSensorThresholds.MAX_LOW);
                        }
                    }

                } else {
                    warningLow.setTemperature(warningLow.getTemperature() - 1);
                    if (warningLow.getTemperature() <= PressureSensorThresholds.MIN_TEMP.intValue() && warningLow.getTemperature() > PressureSensorThresholds.MAX_LOW) {
                        warningLow.setTemperature(PressureSensorThresholds.MAX_LOW);
                    } else if (warningLow.getTemperature() < PressureSensorThresholds.MIN_TEMP.intValue()) {
                        warningLow.setTemperature((int) PressureSensorThresholds.MAX_TEMP.doubleValue());
                    }
                }
            }
        }

        // set value text
        if (position == 1) {
            // Mirrors getView's display rules for the same line, so the held row reads the same as
            // it will after a full redraw.
            if (row == 0) {
                if (alarmHigh.getPressure() != PressureSensorThresholds.MAX_HIGH && !(alarmHigh.getPressure() < MIN_PRESSURE_PSI)) {
                    value.setText(pressureDecimalFormat.format(alarmHigh.getPressureInDefaultUnit()));
                } else {
                    value.setText(context.getResources().getString(R.string.disabled));
                }
            } else if (row == 1) {
                if (warningHigh.getPressure() != PressureSensorThresholds.MAX_HIGH && !(warningHigh.getPressure() < MIN_PRESSURE_PSI)) {
                    value.setText(pressureDecimalFormat.format(warningHigh.getPressureInDefaultUnit()));
                } else {
                    value.setText(context.getResources().getString(R.string.disabled));
                }
            } else if (row == 2) {
                if (alarmLow.getPressure() != PressureSensorThresholds.MAX_LOW && !(alarmLow.getPressure() < MIN_PRESSURE_PSI)) {
                    value.setText(pressureDecimalFormat.format(alarmLow.getPressureInDefaultUnit()));
                } else {
                    value.setText(context.getResources().getString(R.string.disabled));
                }
            } else if (row == 3) {
                if (warningLow.getPressure() != PressureSensorThresholds.MAX_LOW && !(warningLow.getPressure() < MIN_PRESSURE_PSI)) {
                    value.setText(pressureDecimalFormat.format(warningLow.getPressureInDefaultUnit()));
                } else {
                    value.setText(context.getResources().getString(R.string.disabled));
                }
            }
        } else {
            // Temperature text is converted through devicename before formatting, as in getView.
            if (row == 0) {
                if (alarmHigh.getTemperature() != PressureSensorThresholds.MAX_HIGH && alarmHigh.getTemperature() != PressureSensorThresholds.MIN_TEMP.intValue()) {
                    value.setText(temperatureDecimalFormat.format(alarmHigh.getTemperatureInDefaultUnit(devicename)));
                } else {
                    value.setText(context.getResources().getString(R.string.disabled));
                }
            } else if (row == 1) {
                if (warningHigh.getTemperature() != PressureSensorThresholds.MAX_HIGH && warningHigh.getTemperature() != PressureSensorThresholds.MIN_TEMP.intValue()) {
                    value.setText(temperatureDecimalFormat.format(warningHigh.getTemperatureInDefaultUnit(devicename)));
                } else {
                    value.setText(context.getResources().getString(R.string.disabled));
                }
            } else if (row == 2) {
                if (alarmLow.getTemperature() != PressureSensorThresholds.MAX_LOW && alarmLow.getTemperature() != PressureSensorThresholds.MIN_TEMP.intValue()) {
                    value.setText(temperatureDecimalFormat.format(alarmLow.getTemperatureInDefaultUnit(devicename)));
                } else {
                    value.setText(context.getResources().getString(R.string.disabled));
                }
            } else if (row == 3) {
                if (warningLow.getTemperature() != PressureSensorThresholds.MAX_LOW && warningLow.getTemperature() != PressureSensorThresholds.MIN_TEMP.intValue()) {
                    value.setText(temperatureDecimalFormat.format(warningLow.getTemperatureInDefaultUnit(devicename)));
                } else {
                    value.setText(context.getResources().getString(R.string.disabled));
                }
            }
        }
    }
}
