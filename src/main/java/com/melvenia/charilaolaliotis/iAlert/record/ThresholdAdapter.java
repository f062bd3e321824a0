/*
 * Shows two threshold records as a list of four editable rows, each with velocity limits for X, Y
 * and Z and a temperature limit, and lets the user step each limit up or down. Rows 0 and 2 are
 * headers for alarms and warnings, row 1 edits the first record and row 3 the second, which must
 * be a ThresholdLowRecord. The constructor picks the step size and velocity range for the current
 * unit system and stores them in static fields. The click handlers in getView and the setData
 * method both read those fields. Each press changes the record in place, then either redraws the
 * whole list or, in setData, rewrites one value view. A value sitting at a marker constant is
 * shown as disabled, and stepping past a limit puts that value onto its marker.
 */
package com.melvenia.charilaolaliotis.iAlert.record;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.charparser.ThresholdHighRecord;
import com.melvenia.charilaolaliotis.iAlert.charparser.ThresholdLowRecord;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;
import com.melvenia.iAlert.equipactivities.SensorOpenSpace;

import java.text.DecimalFormat;

public class ThresholdAdapter extends ArrayAdapter<ThresholdHighRecord> {

    /**
     * Upper velocity bound in the default unit, set by the constructor. Plus steps that go above
     * it disable the axis, and minus steps that leave a value above it clamp to it.
     */
    private static Double MAX_VRMS;
    private static final double VRMS_DELTA_MMS = 0.1;
    private static final double VRMS_DELTA_IPS = 0.01;
    /**
     * Step for one press, copied by the constructor from VRMS_DELTA_MMS or VRMS_DELTA_IPS. Because
     * it is static, the unit choice of the most recently built adapter applies to every instance.
     */
    private static double VRMS_DELTA;
    private LEPacket packet;
    private ThresholdHighRecord thresholdHighRecord;
    private ThresholdLowRecord thresholdLowRecord;
    /**
     * Supplies the velocity and temperature symbols that getView appends to formatted values.
     */
    private UnitsManager um;
    /**
     * Lower velocity bound in the default unit. A plus press on a disabled axis restarts it here,
     * and a minus step below it disables the axis.
     */
    private static Double MIN_VRMS;
    /**
     * Raw values read from the first record. An X or Y value equal to MIN_VRMS_XY, or a Z value
     * equal to MIN_VRMS_Z, is displayed as disabled, and this holds for both rows.
     */
    private static Integer MIN_VRMS_XY, MIN_VRMS_Z;
    private LayoutInflater inflater;
    private String devicename;
    /**
     * Provides the X, Y and Z labels for threshold rows, so it must be non-null by the time
     * getView builds one.
     */
    private SensorOpenSpace openSpace;
    private DBHelper db;
    private Typeface mFont;
    private Context mContext;


    /**
     * Exposes the one-degree temperature step. getView itself steps the raw temperature by 1 and
     * does not read this value.
     */
    public static double getTemperatureDeltaCelsius() {
        return TEMPERATURE_DELTA_CELSIUS;
    }


    private static final double TEMPERATURE_DELTA_CELSIUS = 1;

    public static double getVrmsDeltaIps() {
        return VRMS_DELTA_IPS;
    }


    /**
     * objects needs at least two elements, with index 1 a ThresholdLowRecord. Otherwise the index
     * read or the cast below throws. The array also backs ArrayAdapter, so super.getCount() equals
     * its length.
     */
    public ThresholdAdapter(Context context, int textViewResourceId,
                            ThresholdHighRecord[] objects, String devicename, SensorOpenSpace openSpace, LEPacket packet) {

        super(context, textViewResourceId, objects);
        //load text font
        mFont = Typeface.createFromAsset(context.getAssets(),
                "fonts/BlenderPro-Book.ttf");
        mContext=context;


        thresholdHighRecord = objects[0];
        // The cast lets the warnings row share the ThresholdHighRecord getters and setters while
        // keeping its own type.
        thresholdLowRecord = (ThresholdLowRecord) objects[1];
        this.devicename = devicename;
        this.packet = packet;
        // The disabled markers come only from the first record, yet getView and setData compare
        // both rows against them.
        MIN_VRMS_XY = thresholdHighRecord.getMIN_VRMS_XY();
        MIN_VRMS_Z = thresholdHighRecord.getMIN_VRMS_Z();

        um = new UnitsManager();
        this.openSpace = openSpace;
        db = DBHelper.getInstance();
        // When the caller passes no open space, it is looked up in the database by device name so
        // the axis labels can still be filled.
        if (this.openSpace == null){
            this.openSpace = db.getOpenSpace(this.devicename);
        }


        // The metric branch uses the mm/s constants and any other unit type uses the in/s ones.
        // This fixes delta, maximum and minimum together, so all three always share one unit.
        if (UnitsManager.getUnitsType() == UnitsManager.UnitsType.METRIC) {
            this.VRMS_DELTA = VRMS_DELTA_MMS;
            this.MAX_VRMS = ThresholdHighRecord.getMaxVrmsMms();
            this.MIN_VRMS = ThresholdHighRecord.getMinVrmsMms();

        } else {
            this.VRMS_DELTA = VRMS_DELTA_IPS;
            this.MAX_VRMS = ThresholdHighRecord.getMaxVrmsIps();
            this.MIN_VRMS = ThresholdHighRecord.getMinVrmsIps();


        }

        inflater = LayoutInflater.from(getContext());


    }

    @Override
    public int getCount() {
        // Adds the two header rows. With the usual two-record array this gives four positions: 0
        // header, 1 first record, 2 header, 3 second record. Any extra positions would also render
        // the second record.
        return super.getCount() + 2;

    }

    /**
     * One type for the header layout and one for the threshold layout.
     */
    @Override public int getViewTypeCount() {
        return 2;
    }



    /**
     * convertView is never reused, so every call inflates a new row. Each notifyDataSetChanged
     * therefore rebuilds all rows and attaches new listeners bound to the current records.
     */
    @SuppressWarnings("deprecation")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = null;
        final Viewholder viewholder;


        // Positions 0 and 2 are headers. The same test is repeated below to decide which fields to
        // fill.
        if (position == 0 || position == 2) {
            row = inflater.inflate(R.layout.listheader, parent, false);
            viewholder = new Viewholder();
            viewholder.headerTitleLabel = (TextView) row
                    .findViewById(R.id.textlist_header);
            viewholder.headerButton = (Button) row
                    .findViewById(R.id.scanheaderbutton);


        } else {
            row = inflater.inflate(R.layout.threshold_row_registration,
                    parent, false);

            viewholder = new Viewholder();
            viewholder.descriptionX = (TextView) row
                    .findViewById(R.id.vrmsx_desc);
            // The axis labels come from the open space rather than from resources, so they follow
            // the device.
            viewholder.descriptionX.setText(openSpace.getXLabel());
            viewholder.valueX = (TextView) row.findViewById(R.id.vrmsx_val);
            viewholder.plusX = (ImageButton) row.findViewById(R.id.vrmsx_plus);
            viewholder.minusX = (ImageButton) row
                    .findViewById(R.id.vrmsx_minus);
            viewholder.descriptionY = (TextView) row
                    .findViewById(R.id.vrmsy_desc);
            viewholder.descriptionY.setText(openSpace.getYLabel());
            viewholder.valueY = (TextView) row.findViewById(R.id.vrmsy_val);
            viewholder.plusY = (ImageButton) row.findViewById(R.id.vrmsy_plus);
            viewholder.minusY = (ImageButton) row
                    .findViewById(R.id.vrmsy_minus);
            viewholder.descriptionZ = (TextView) row
                    .findViewById(R.id.vrmsz_desc);
            viewholder.descriptionZ.setText(openSpace.getZLabel());
            viewholder.valueZ = (TextView) row.findViewById(R.id.vrmsz_val);
            viewholder.plusZ = (ImageButton) row.findViewById(R.id.vrmsz_plus);
            viewholder.minusZ = (ImageButton) row
                    .findViewById(R.id.vrmsz_minus);

            viewholder.descriptionT = (TextView) row
                    .findViewById(R.id.temp_desc);
            viewholder.valueT = (TextView) row.findViewById(R.id.temp_val);
            viewholder.plusT = (ImageButton) row.findViewById(R.id.temp_plus);
            viewholder.minusT = (ImageButton) row.findViewById(R.id.temp_minus);


            viewholder.descriptionX.setTypeface(mFont);
            viewholder.descriptionY.setTypeface(mFont);
            viewholder.descriptionZ.setTypeface(mFont);
            viewholder.valueX.setTypeface(mFont);
            viewholder.valueY.setTypeface(mFont);
            viewholder.valueZ.setTypeface(mFont);
            viewholder.descriptionT.setTypeface(mFont);
            viewholder.valueT.setTypeface(mFont);

        }

        // The holder is stored as the row's tag, but getView never reads it back because it never
        // reuses convertView.
        row.setTag(viewholder);

        if (position == 0 || position == 2) {
            if (position == 0)
                viewholder.headerTitleLabel.setText(mContext.getResources().getString(R.string.alarms));
            else
                viewholder.headerTitleLabel.setText(mContext.getResources().getString(R.string.warnings));

            // INVISIBLE hides the header button but keeps its layout space.
            viewholder.headerButton.setVisibility(View.INVISIBLE);

        } else {

            final ThresholdHighRecord threshold;
            // Position 1 edits the first record; every other non-header position edits the second.
            if (position == 1) {
                threshold = thresholdHighRecord;
            } else {
                threshold = thresholdLowRecord;

            }



            // The quoted part appends a space and the velocity symbol as literal text. With
            // exactly two fraction digits and at least one integer digit, 0.5 formats as "0.50"
            // and 3.1 as "3.10", each followed by the symbol.
            String pattern = "###' " + um.defaultVelocitySymbol() + "'";
            DecimalFormat formatter = new DecimalFormat(pattern);
            formatter.setMaximumFractionDigits(2);
            formatter.setMinimumFractionDigits(2);
            formatter.setMinimumIntegerDigits(1);

            // The test uses the raw value, not the default-unit value, so either marker shows the
            // disabled text instead of a number.
            if (threshold.getXvrms() == ThresholdHighRecord.MAX_VRMS_XYZ || threshold.getXvrms() == MIN_VRMS_XY
                    ) {
                viewholder.valueX.setText(mContext.getResources().getString(R.string.disabled));

            } else {
                viewholder.valueX.setText(formatter.format(threshold
                        .getXvrmsInDefaultUnit()));

            }
            if (threshold.getYvrms() == ThresholdHighRecord.MAX_VRMS_XYZ || threshold.getYvrms() == MIN_VRMS_XY
                    ) {

                viewholder.valueY.setText(mContext.getResources().getString(R.string.disabled));
            } else {
                viewholder.valueY.setText(formatter.format(threshold
                        .getYvrmsInDefaultUnit()));
            }
            if (threshold.getZvrms() == ThresholdHighRecord.MAX_VRMS_XYZ || threshold.getZvrms() == MIN_VRMS_Z
                    ) {
                viewholder.valueZ.setText(mContext.getResources().getString(R.string.disabled));
            } else {
                viewholder.valueZ.setText(formatter.format(threshold
                        .getZvrmsInDefaultUnit()));
            }


            String degree_unit = um.defaultTemperatureSymbol();

            // The velocity formatter is reused. applyPattern swaps in a whole-number pattern with
            // the degree symbol, so 21.4 shows as "21" followed by the symbol.
            String temp_pattern = "###" + "' " + degree_unit + "'";
            formatter.applyPattern(temp_pattern);
            formatter.setMaximumFractionDigits(0);

            // Temperature is disabled at either end marker, MAX_TEMP or MIN_TEMP.
            if (threshold.getTemperature() == ThresholdHighRecord.MAX_TEMP
                    || threshold.getTemperature() == ThresholdHighRecord.MIN_TEMP
                    ) {

                viewholder.valueT.setText(mContext.getResources().getString(R.string.disabled));

            } else {
                // The conversion to the default unit takes the device name, so the same raw value
                // may display differently per device.
                viewholder.valueT
                        .setText(formatter.format(threshold
                                .getTemperatureInDefaultUnit(devicename)));

            }


            ((AutoRepeatButton) viewholder.plusX).setThreshold(threshold,
                    viewholder.valueX, this,"X+");

            // From the disabled marker, a press restarts X at MIN_VRMS. Otherwise it adds one
            // step, for example 0.3 to 0.4 in metric. If the result passes MAX_VRMS, X goes back
            // to the marker, so repeated presses cycle minimum, up to maximum, disabled, minimum.
            viewholder.plusX.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (threshold.getXvrms() == ThresholdHighRecord.MAX_VRMS_XYZ) {
                        threshold.setXvrmsInDefaultUnit(MIN_VRMS);
                    } else {
                        threshold.setXvrmsInDefaultUnit(threshold
                                .getXvrmsInDefaultUnit() + VRMS_DELTA);

                        // A result of exactly zero is also treated as disabled, so zero never
                        // shows as a live limit.
                        if ((threshold.getXvrmsInDefaultUnit() > MAX_VRMS)
                                || threshold.getXvrmsInDefaultUnit() == 0) {

                            threshold
                                    .setXvrms(ThresholdHighRecord.MAX_VRMS_XYZ);

                        }
                    }

                    // Redraws every row so the new value and the disabled state appear on screen.
                    ThresholdAdapter.this.notifyDataSetChanged();
                }
            });

            ((AutoRepeatButton) viewholder.plusY).setThreshold(threshold,
                    viewholder.valueY, this,"Y+");
            // Same cycle as the X plus button, applied to the Y value.
            viewholder.plusY.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (threshold.getYvrms() == ThresholdHighRecord.MAX_VRMS_XYZ) {
                        threshold.setYvrmsInDefaultUnit(MIN_VRMS);
                    } else {
                        threshold.setYvrmsInDefaultUnit(threshold
                                .getYvrmsInDefaultUnit() + VRMS_DELTA);
                        if ((threshold.getYvrmsInDefaultUnit() > MAX_VRMS)
                                || threshold.getYvrmsInDefaultUnit() == 0) {
                            threshold
                                    .setYvrms(ThresholdHighRecord.MAX_VRMS_XYZ);

                        }
                    }

                    ThresholdAdapter.this.notifyDataSetChanged();
                }
            });


            ((AutoRepeatButton) viewholder.plusZ).setThreshold(threshold,
                    viewholder.valueZ, this,"Z+");
            // Same cycle as the X plus button, applied to the Z value.
            viewholder.plusZ.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (threshold.getZvrms() == ThresholdHighRecord.MAX_VRMS_XYZ) {
                        threshold.setZvrmsInDefaultUnit(MIN_VRMS);
                    } else {
                        threshold.setZvrmsInDefaultUnit(threshold
                                .getZvrmsInDefaultUnit() + VRMS_DELTA);
                        if ((threshold.getZvrmsInDefaultUnit() > MAX_VRMS)
                                || threshold.getZvrmsInDefaultUnit() == 0) {
                            threshold
                                    .setZvrms(ThresholdHighRecord.MAX_VRMS_XYZ);

                        }
                    }

                    ThresholdAdapter.this.notifyDataSetChanged();
                }
            });


            ((AutoRepeatButton) viewholder.plusT).setThreshold(threshold,
                    viewholder.valueT, this,"T+");
            // From the disabled marker, the temperature is first set to 0.01 in the default unit
            // and then raised by one raw count. Otherwise the raw value rises by 1 and switches to
            // the MAX_TEMP marker once it exceeds MAX_TEMP_COUNT.
            viewholder.plusT.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (threshold.getTemperature() == ThresholdHighRecord.MAX_TEMP) {
                        threshold.setTemperatureInDefaultUnit(0.01);
                        threshold.setTemperature(threshold.getTemperature() + 1);
                    } else {
                        threshold.setTemperature(threshold.getTemperature() + 1);
                        if (threshold.getTemperature() > ThresholdHighRecord.MAX_TEMP_COUNT) {
                            threshold.setTemperature(ThresholdHighRecord.MAX_TEMP);
                        }
                    }

                    ThresholdAdapter.this.notifyDataSetChanged();
                }
            });

            ((AutoRepeatButton) viewholder.minusX).setThreshold(threshold,
                    viewholder.valueX, this,"X-");
            // Subtracts one step. A result below MIN_VRMS or not positive disables X. For example,
            // in metric a value at MIN_VRMS minus 0.1 falls below it. A value still above MAX_VRMS
            // after the step is clamped to MAX_VRMS.
            viewholder.minusX.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    threshold.setXvrmsInDefaultUnit(threshold
                            .getXvrmsInDefaultUnit() - VRMS_DELTA);

                    if (threshold.getXvrmsInDefaultUnit() < MIN_VRMS
                            || threshold.getXvrmsInDefaultUnit() <= 0) {
                        // show label
                        threshold.setXvrms(ThresholdHighRecord.MAX_VRMS_XYZ);
                    } else if (threshold.getXvrmsInDefaultUnit() > MAX_VRMS) {
                        threshold.setXvrmsInDefaultUnit(MAX_VRMS);
                    }

                    ThresholdAdapter.this.notifyDataSetChanged();
                }
            });

            ((AutoRepeatButton) viewholder.minusY).setThreshold(threshold,
                    viewholder.valueY, this,"Y-");
            // Same rule as the X minus button, applied to the Y value.
            viewholder.minusY.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    threshold.setYvrmsInDefaultUnit(threshold
                            .getYvrmsInDefaultUnit() - VRMS_DELTA);

                    if (threshold.getYvrmsInDefaultUnit() < MIN_VRMS
                            || threshold.getYvrmsInDefaultUnit() <= 0) {
                        // show label
                        threshold.setYvrms(ThresholdHighRecord.MAX_VRMS_XYZ);
                    } else if (threshold.getYvrmsInDefaultUnit() > MAX_VRMS) {
                        threshold.setYvrmsInDefaultUnit(MAX_VRMS);
                    }
                    ThresholdAdapter.this.notifyDataSetChanged();
                }
            });


            ((AutoRepeatButton) viewholder.minusZ).setThreshold(threshold,
                    viewholder.valueZ, this,"Z-");
            // Same rule as the X minus button, applied to the Z value.
            viewholder.minusZ.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    threshold.setZvrmsInDefaultUnit(threshold
                            .getZvrmsInDefaultUnit() - VRMS_DELTA);

                    if (threshold.getZvrmsInDefaultUnit() < MIN_VRMS
                            || threshold.getZvrmsInDefaultUnit() <= 0) {
                        // show label
                        threshold.setZvrms(ThresholdHighRecord.MAX_VRMS_XYZ);
                    } else if (threshold.getZvrmsInDefaultUnit() > MAX_VRMS) {
                        threshold.setZvrmsInDefaultUnit(MAX_VRMS);
                    }

                    ThresholdAdapter.this.notifyDataSetChanged();
                }
            });


            ((AutoRepeatButton) viewholder.minusT).setThreshold(threshold,
                    viewholder.valueT, this,"T-");
            // Lowers the raw temperature by one count.
            viewholder.minusT.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    threshold.setTemperature(threshold.getTemperature() - 1);

                    // Reaching MIN_TEMP or any non-positive count, for example 1 stepped down to
                    // 0, disables the temperature by setting it to the MAX_TEMP marker.
                    if (threshold.getTemperature() <= ThresholdHighRecord.MIN_TEMP
                            || threshold.getTemperature() <= 0) {
                        // show label
                        threshold.setTemperature(ThresholdHighRecord.MAX_TEMP);
                    } else if (threshold.getTemperature() > ThresholdHighRecord.MAX_TEMP_COUNT) {
                        // A count still above MAX_TEMP_COUNT after the step is clamped to that
                        // count.
                        threshold.setTemperature(ThresholdHighRecord.MAX_TEMP_COUNT.intValue());
                    }
                    ThresholdAdapter.this.notifyDataSetChanged();
                }
            });

        }

        return row;
    }

    /**
     * Header rows fill only headerTitleLabel and headerButton; threshold rows fill the value,
     * label and button fields.
     */
    public class Viewholder {

        TextView descriptionX, valueX, descriptionY, valueY, headerTitleLabel, descriptionZ, valueZ, descriptionT, valueT;
        ImageButton plusX, minusX, plusY, minusY, plusZ, minusZ, plusT, minusT;
        Button headerButton;
    }


    /**
     * Applies one step to threshold using the same codes the buttons are registered with ("X+",
     * "X-", "Y+", "Y-", "Z+", "Z-", "T+", "T-"), then rewrites only the given TextView. msg must
     * be non-null because it is compared with equals.
     */
    public void setData(ThresholdHighRecord threshold, TextView button,
                        String msg) {
        // A new UnitsManager is built here, so the symbols follow the current unit setting rather
        // than the adapter's field.
        UnitsManager um = new UnitsManager();

        String pattern = "###' " + um.defaultVelocitySymbol() + "'";
        DecimalFormat formatter = new DecimalFormat(pattern);

        formatter.setMaximumFractionDigits(2);
        formatter.setMinimumFractionDigits(2);
        formatter.setMinimumIntegerDigits(1);

        // Each branch matches the click listener for that code. An unmatched code changes nothing.
        if (msg.equals("T+")) {
            if (threshold.getTemperature() == ThresholdHighRecord.MAX_TEMP) {
                threshold.setTemperatureInDefaultUnit(0.01);
                threshold.setTemperature(threshold.getTemperature() + 1);
            } else {
                threshold.setTemperature(threshold.getTemperature() + 1);
                if (threshold.getTemperature() > ThresholdHighRecord.MAX_TEMP_COUNT) {
                    threshold.setTemperature(ThresholdHighRecord.MAX_TEMP);
                }
            }
        } else if (msg.equals("T-")) {
            threshold.setTemperature(threshold.getTemperature() - 1);

            if (threshold.getTemperature() <= ThresholdHighRecord.MIN_TEMP
                    || threshold.getTemperature() <= 0) {
                threshold.setTemperature(ThresholdHighRecord.MAX_TEMP);
            } else if (threshold.getTemperature() > ThresholdHighRecord.MAX_TEMP_COUNT) {
                threshold.setTemperature(ThresholdHighRecord.MAX_TEMP_COUNT.intValue());
            }
        } else if (msg.equals("X+")) {
            if (threshold.getXvrms() == ThresholdHighRecord.MAX_VRMS_XYZ) {
                threshold.setXvrmsInDefaultUnit(MIN_VRMS);
            } else {
                threshold.setXvrmsInDefaultUnit(threshold.getXvrmsInDefaultUnit() + VRMS_DELTA);

                if ((threshold.getXvrmsInDefaultUnit() > MAX_VRMS)
                        || threshold.getXvrmsInDefaultUnit() == 0) {
                    threshold
                            .setXvrms(ThresholdHighRecord.MAX_VRMS_XYZ);
                }
            }
        } else if (msg.equals("X-")) {
            threshold.setXvrmsInDefaultUnit(threshold.getXvrmsInDefaultUnit() - VRMS_DELTA);

            if (threshold.getXvrmsInDefaultUnit() < MIN_VRMS
                    || threshold.getXvrmsInDefaultUnit() <= 0) {
                threshold.setXvrms(ThresholdHighRecord.MAX_VRMS_XYZ);
            } else if (threshold.getXvrmsInDefaultUnit() > MAX_VRMS) {
                threshold.setXvrmsInDefaultUnit(MAX_VRMS);
            }
        } else if (msg.equals("Y+")) {
            if (threshold.getYvrms() == ThresholdHighRecord.MAX_VRMS_XYZ) {
                threshold.setYvrmsInDefaultUnit(MIN_VRMS);
            } else {
                threshold.setYvrmsInDefaultUnit(threshold.getYvrmsInDefaultUnit() + VRMS_DELTA);
                if ((threshold.getYvrmsInDefaultUnit() > MAX_VRMS)
                        || threshold.getYvrmsInDefaultUnit() == 0) {
                    threshold
                            .setYvrms(ThresholdHighRecord.MAX_VRMS_XYZ);
                }
            }

        } else if (msg.equals("Y-")) {
            threshold.setYvrmsInDefaultUnit(threshold.getYvrmsInDefaultUnit() - VRMS_DELTA);

            if (threshold.getYvrmsInDefaultUnit() < MIN_VRMS
                    || threshold.getYvrmsInDefaultUnit() <= 0) {
                threshold.setYvrms(ThresholdHighRecord.MAX_VRMS_XYZ);
            } else if (threshold.getYvrmsInDefaultUnit() > MAX_VRMS) {
                threshold.setYvrmsInDefaultUnit(MAX_VRMS);
            }
        } else if (msg.equals("Z+")) {
            if (threshold.getZvrms() == ThresholdHighRecord.MAX_VRMS_XYZ) {
                threshold.setZvrmsInDefaultUnit(MIN_VRMS);
            } else {
                threshold.setZvrmsInDefaultUnit(threshold.getZvrmsInDefaultUnit() + VRMS_DELTA);
                if ((threshold.getZvrmsInDefaultUnit() > MAX_VRMS)
                        || threshold.getZvrmsInDefaultUnit() == 0) {
                    threshold
                            .setZvrms(ThresholdHighRecord.MAX_VRMS_XYZ);
                }
            }

        } else if (msg.equals("Z-")) {

            threshold.setZvrmsInDefaultUnit(threshold.getZvrmsInDefaultUnit() - VRMS_DELTA);

            if (threshold.getZvrmsInDefaultUnit() < MIN_VRMS
                    || threshold.getZvrmsInDefaultUnit() <= 0) {
                threshold.setZvrms(ThresholdHighRecord.MAX_VRMS_XYZ);
            } else if (threshold.getZvrmsInDefaultUnit() > MAX_VRMS) {
                threshold.setZvrmsInDefaultUnit(MAX_VRMS);
            }
        }

        // The first letter of the code picks which value to show. Only the passed view changes,
        // and notifyDataSetChanged is not called, so the other rows keep their current text.
        if (msg.startsWith("X")) {
            if (threshold.getXvrms() == ThresholdHighRecord.MAX_VRMS_XYZ || threshold.getXvrms() == MIN_VRMS_XY
                    ) {
                button.setText(mContext.getResources().getString(R.string.disabled));

            } else {
                button.setText(formatter.format(threshold.getXvrmsInDefaultUnit()));

            }
        } else if (msg.startsWith("Y")) {
            if (threshold.getYvrms() == ThresholdHighRecord.MAX_VRMS_XYZ || threshold.getYvrms() == MIN_VRMS_XY
                    ) {
                button.setText(mContext.getResources().getString(R.string.disabled));
            } else {
                button.setText(formatter.format(threshold.getYvrmsInDefaultUnit()));

            }
        } else if (msg.startsWith("Z")) {
            if (threshold.getZvrms() == ThresholdHighRecord.MAX_VRMS_XYZ || threshold.getZvrms() == MIN_VRMS_Z
                    ) {
                button.setText(mContext.getResources().getString(R.string.disabled));
            } else {
                button.setText(formatter.format(threshold.getZvrmsInDefaultUnit()));

            }

        } else if (msg.startsWith("T")) {
            // The temperature display replaces the velocity pattern with a whole-number degree
            // pattern, as in getView.
            String degree_unit = um.defaultTemperatureSymbol();

            String temp_pattern = "###" + "' " + degree_unit + "'";
            formatter.applyPattern(temp_pattern);
            formatter.setMaximumFractionDigits(0);

            if (threshold.getTemperature() == ThresholdHighRecord.MAX_TEMP
                    || threshold.getTemperature() == ThresholdHighRecord.MIN_TEMP
                    ) {
                button.setText(mContext.getResources().getString(R.string.disabled));
            } else {
                // Uses the same device-dependent conversion as getView, so both paths show
                // identical text for the same record.
                button.setText(formatter.format(threshold
                        .getTemperatureInDefaultUnit(devicename)));

            }
        }

    }

}
