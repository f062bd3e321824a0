/*
 * Shows and edits the alarm and warning threshold settings of an iAlert3 sensor as a fixed list of
 * header rows and editor rows. getView maps each position to one of six row layouts and binds
 * values from two threshold records held by the adapter: the first array element is edited as the
 * high (alarm) record and the second as the low (warning) record. Each plus or minus tap steps one
 * value through its range, clearing or wrapping it at the ends, then calls notifyDataSetChanged so
 * every row is rebuilt and the red conflict marks are recomputed. setData repeats the same steps
 * for the button-type strings handed to each AutoRepeatButton, but refreshes only one TextView.
 * Step sizes and limits sit in static fields that the constructor fills, so one construction sets
 * them for every instance.
 */
package com.melvenia.charilaolaliotis.iAlert.iAlert3.SensorSettings;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3ThresholdRecord;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3TimestampedRecord;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;
import com.melvenia.charilaolaliotis.iAlert.record.AutoRepeatButton;
import com.melvenia.iAlert.equipactivities.SensorOpenSpace;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

/**
 * ArrayAdapter whose rows are not one per record: the two records feed many editor rows, and extra
 * header and configuration rows are added on top of the array's count.
 */
public class iAlert3ThresholdAdapter extends ArrayAdapter<iAlert3ThresholdRecord>  {

    /**
     * Velocity step used when the units type is not metric; the constructor copies it into
     * VRMS_DELTA.
     */
    private static final double VRMS_DELTA_IPS = 0.01;
    private LayoutInflater inflater;
    private Context mContext;
    /**
     * The two records are mutated in place by every button handler and by setData, so edits live
     * in these objects and not in the list views.
     */
    private iAlert3ThresholdRecord thresholdLowRecord, thresholdHighRecord;
    private String devicename;
    private SensorOpenSpace openSpace;


    private Typeface mFont;
    /**
     * Supplies the unit symbols that the formatters append after each number, and that
     * showTextViewWithColor uses to know how many trailing characters to leave uncolored.
     */
    private UnitsManager um;
    /**
     * Six formatters built once by setDecimalFormatters and used by setData; getView builds its
     * own formatters with the same patterns, so both paths show a value the same way.
     */
    private DecimalFormat decimalFormat1;
    private DecimalFormat decimalFormat2;
    private DecimalFormat decimalFormat3;
    private DecimalFormat decimalFormat4;
    private DecimalFormat decimalFormat5;
    private DecimalFormat decimalFormat6;
    private final int velocityFractionDigits = 2;

    /**
     * Static and mutable: each constructor call sets it from the current units type, so the latest
     * adapter built decides the velocity step for every instance.
     */
    private static double VRMS_DELTA = 0.00;
    private static final double VRMS_DELTA_MMS = 0.1;

    /**
     * Step for acceleration-type values, used by the high band threshold and the smart trend
     * threshold.
     */
    private static final double GRMS_DELTA = 0.01;

    /**
     * Step in percentage points for the runtime sensitivity threshold.
     */
    private static final double RUNTIME_SENSITIVITY_DELTA = 1;
    private static final double BAND_DELTA_HZ = 1.0;

    /**
     * Limits shared by all instances; the constructor refills them from the static getters of
     * iAlert3ThresholdRecord on each construction, and the handlers compare against them unboxed.
     */
    private static Double MAX_VRMS, MIN_VRMS, MAX_TEMP, MIN_TEMP, MAX_SMART_TREND_THRESHOLD, MIN_SMART_TREND_THRESHOLD,
            MAX_RUNNING_THRESHOLD, MIN_RUNNING_THRESHOLD, MAX_BAND_2_THRESHOLD, MIN_BAND_2_THRESHOLD,
            MAX_BAND_1_THRESHOLD, MIN_BAND_1_THRESHOLD, MAX_BAND_2, MIN_BAND_2, MAX_BAND_1, MIN_BAND_1, band1MaxToUse, band1MinToUse, band2MaxToUse, band2MinToUse;

    private LEPacket packet;

    private DBHelper db;

    /**
     * Stores the two records, builds the formatters, picks the velocity step from the units type,
     * loads every limit and copies the band limits; only after all of this can getView bind rows,
     * because the handlers read these fields.
     */
    public iAlert3ThresholdAdapter(Context context, int resource, iAlert3ThresholdRecord[] objects, String devicename,
                                   SensorOpenSpace openSpace, LEPacket packet) {
        super(context, resource, objects);
        this.mFont = Typeface.createFromAsset(context.getAssets(), "fonts/BlenderPro-Book.ttf");
        this.mContext = context;
        // The array must hold at least two records; index 0 is treated as the high (alarm) record
        // and index 1 as the low (warning) record throughout the adapter.
        this.thresholdHighRecord = objects[0];
        this.thresholdLowRecord = objects[1];
        this.devicename = devicename;
        this.packet = packet;
        this.um = new UnitsManager();
        // Needs um, which is assigned on the line above, because every pattern embeds a unit
        // symbol from it.
        setDecimalFormatters();
        this.openSpace = openSpace;
        this.db = DBHelper.getInstance();

        // Metric units step velocity by 0.1 per tap; any other units type steps by 0.01.
        if (UnitsManager.getUnitsType() == UnitsManager.UnitsType.METRIC) {
            VRMS_DELTA = VRMS_DELTA_MMS;
        } else {
            VRMS_DELTA = VRMS_DELTA_IPS;
        }

        // Limits for the velocity, temperature, band threshold and smart trend values are fetched
        // in the record's default unit, the same unit getValueInDefaultUnit returns, so the
        // handlers compare like with like; the running limits are in sensitivity percentage.
        MAX_VRMS = iAlert3ThresholdRecord.getMaxThresVibInDefaultUnit();
        MIN_VRMS = iAlert3ThresholdRecord.getMinThresVibInDefaultUnit();
        MAX_TEMP = iAlert3ThresholdRecord.getMaxTemperatureThresholdInDefaultUnit();
        MIN_TEMP = iAlert3ThresholdRecord.getMinTemperatureThresholdInDefaultUnit();
        MAX_BAND_1_THRESHOLD = iAlert3ThresholdRecord.getMaxBand1VelocityThresholdInDefaultUnit();
        MIN_BAND_1_THRESHOLD = iAlert3ThresholdRecord.getMinBand1VelocityThresholdInDefaultUnit();
        MAX_BAND_2_THRESHOLD = iAlert3ThresholdRecord.getMaxBand2AccelerationThresholdInDefaultUnit();
        MIN_BAND_2_THRESHOLD = iAlert3ThresholdRecord.getMinBand2AccelerationThresholdInDefaultUnit();
        MAX_RUNNING_THRESHOLD = iAlert3ThresholdRecord.getMaxRunningThresholdInSensitivityPercentage();
        MIN_RUNNING_THRESHOLD = iAlert3ThresholdRecord.getMinRunningThresholdInSensitivityPercentage();
        MAX_SMART_TREND_THRESHOLD = iAlert3ThresholdRecord.getMaxSmartTrendThresholdInDefaultUnit();
        MIN_SMART_TREND_THRESHOLD = iAlert3ThresholdRecord.getMinSmartTrendThresholdInDefaultUnit();
        MAX_BAND_1 = iAlert3ThresholdRecord.getMaxBand1InDefaultUnit();
        MIN_BAND_1 = iAlert3ThresholdRecord.getMinBand1InDefaultUnit();
        MAX_BAND_2 = iAlert3ThresholdRecord.getMaxBand2InDefaultUnit();
        MIN_BAND_2 = iAlert3ThresholdRecord.getMinBand2InDefaultUnit();

        // Must run after MAX_BAND_1 through MIN_BAND_2 are loaded above, otherwise the band start
        // and stop handlers would see the values left by an earlier construction, or null.
        setBandLimits();

        // Inflater taken from the adapter's context and used for every row in getView.
        inflater = LayoutInflater.from(getContext());
    }

    /**
     * Builds the six patterns; the text inside single quotes is a literal suffix, so each number
     * prints followed by a space and a unit symbol.
     */
    private void setDecimalFormatters() {

        // Whole numbers followed by " k" and the frequency symbol.
        String formatterString1 = "###' k" + this.um.defaultFrequencySymbol() + "'";
        this.decimalFormat1 = new DecimalFormat(formatterString1);
        decimalFormat1.setMaximumFractionDigits(0);

        // Whole frequency values, the same pattern getView uses for the band start and stop rows.
        String formatterString2 = "###' " + this.um.defaultFrequencySymbol() + "'";
        this.decimalFormat2 = new DecimalFormat(formatterString2);
        decimalFormat2.setMaximumFractionDigits(0);

        // Velocity with exactly two decimals and at least one integer digit, so 0.5 prints as
        // "0.50" followed by the velocity symbol, not ".50".
        String formatterString3 = "###' " + this.um.defaultVelocitySymbol() + "'";
        this.decimalFormat3 = new DecimalFormat(formatterString3);
        decimalFormat3.setMaximumFractionDigits(2);
        decimalFormat3.setMinimumFractionDigits(2);
        decimalFormat3.setMinimumIntegerDigits(1);

        // Acceleration with the same two-decimal layout as velocity; used for the high band
        // threshold and the smart trend value.
        String formatterString4 = "###' " + this.um.defaultAccelerationSymbol() + "'";
        this.decimalFormat4 = new DecimalFormat(formatterString4);
        decimalFormat4.setMaximumFractionDigits(2);
        decimalFormat4.setMinimumFractionDigits(2);
        decimalFormat4.setMinimumIntegerDigits(1);

        // Temperature with no decimals; DecimalFormat rounds half-even by default, so 21.6 shows
        // as "22".
        String formatterString5 = "###' " + this.um.defaultTemperatureSymbol() + "'";
        this.decimalFormat5 = new DecimalFormat(formatterString5);
        decimalFormat5.setMaximumFractionDigits(0);
        decimalFormat5.setMinimumFractionDigits(0);
        decimalFormat5.setMinimumIntegerDigits(1);

        // The percent sign is quoted, so DecimalFormat treats it as text and does not multiply by
        // 100; a sensitivity of 35 shows as "35 %".
        String formatterString6 = "###' %'";
        this.decimalFormat6 = new DecimalFormat(formatterString6);
        decimalFormat6.setMaximumFractionDigits(0);
    }

    /**
     * The band start and stop handlers read only these four copies, never the MAX_BAND or MIN_BAND
     * fields directly.
     */
    private void setBandLimits() {
        this.band1MaxToUse = MAX_BAND_1;
        this.band1MinToUse = MIN_BAND_1;
        this.band2MaxToUse = MAX_BAND_2;
        this.band2MinToUse = MIN_BAND_2;
    }


    // ----------------------------------------------------------------------------------
    // region getCount
    // ----------------------------------------------------------------------------------

    @Override
    public int getCount() {
        // The array's own count is the base; with exactly two records this gives 12 rows,
        // positions 0 to 11, matching the layout map in getView where position 11 is the runtime
        // row.
        int superCount = super.getCount();
        return superCount + 10; // adding the headers and the configuration rows
    }

    // endregion


    // ----------------------------------------------------------------------------------
    // region getView
    // ----------------------------------------------------------------------------------

    // Implementing the viewholder pattern
    // Determines how each row will look
    @Override public View getView(final int position, View convertView, ViewGroup parent) {

        // A new row is inflated on every call; convertView is not used, so each bind starts from
        // the layout's defaults, with no old text or red spans left over.
        View rowView;
        final Viewholder viewholder;



        // Headers we have headers in our listView
        if (position == 0 || position == 2 || position == 4 || position == 6 || position == 8 || position == 10) {
            // Positions 0, 2, 4, 6, 8 and 10 are section headers; only the title label and the
            // header button are looked up.
            rowView = inflater.inflate(R.layout.listheader, parent, false);
            viewholder = new Viewholder();

            viewholder.headerTitleLabel = rowView.findViewById(R.id.textlist_header);
            viewholder.headerButton = rowView.findViewById(R.id.scanheaderbutton);
        }

        else if (position == 1 || position == 3) {
            // Positions 1 and 3 share one layout holding X, Y, Z velocity editors and a
            // temperature editor; they differ only in which record is bound below.
            rowView = inflater.inflate(R.layout.threshold_row_registration, parent, false);
            viewholder = new Viewholder();

            viewholder.descriptionX = rowView.findViewById(R.id.vrmsx_desc);
            // Axis captions come from openSpace for the iAlert3 sensor type, not from the layout.
            viewholder.descriptionX.setText(openSpace.getXLabel(ITTPeripheral.SensorType.iAlert3));
            viewholder.valueX = rowView.findViewById(R.id.vrmsx_val);
            viewholder.plusX = rowView.findViewById(R.id.vrmsx_plus);
            viewholder.minusX = rowView.findViewById(R.id.vrmsx_minus);

            viewholder.descriptionY = rowView.findViewById(R.id.vrmsy_desc);
            viewholder.descriptionY.setText(openSpace.getYLabel(ITTPeripheral.SensorType.iAlert3));
            viewholder.valueY  = rowView.findViewById(R.id.vrmsy_val);
            viewholder.plusY = rowView.findViewById(R.id.vrmsy_plus);
            viewholder.minusY = rowView.findViewById(R.id.vrmsy_minus);

            viewholder.descriptionZ = rowView.findViewById(R.id.vrmsz_desc);
            viewholder.descriptionZ.setText(openSpace.getZLabel(ITTPeripheral.SensorType.iAlert3));
            viewholder.valueZ = rowView.findViewById(R.id.vrmsz_val);
            viewholder.plusZ = rowView.findViewById(R.id.vrmsz_plus);
            viewholder.minusZ = rowView.findViewById(R.id.vrmsz_minus);


            viewholder.descriptionT = rowView.findViewById(R.id.temp_desc);
            viewholder.valueT = rowView.findViewById(R.id.temp_val);
            viewholder.plusT = rowView.findViewById(R.id.temp_plus);
            viewholder.minusT = rowView.findViewById(R.id.temp_minus);

            // The custom font is applied to labels and values only; the image buttons have no
            // text.
            viewholder.descriptionX.setTypeface(mFont);
            viewholder.descriptionY.setTypeface(mFont);
            viewholder.descriptionZ.setTypeface(mFont);
            viewholder.valueX.setTypeface(mFont);
            viewholder.valueY.setTypeface(mFont);
            viewholder.valueZ.setTypeface(mFont);
            viewholder.descriptionT.setTypeface(mFont);
            viewholder.valueT.setTypeface(mFont);

        }

        else if (position == 5) {
            // Position 5 holds the band alarm thresholds; a BandsViewholder is used so the
            // band-specific fields exist.
            rowView = inflater.inflate(R.layout.ialert3_band_alarms_configuration, parent, false);
            viewholder = new BandsViewholder();

            // Positions 5, 7 and 9 all use BandsViewholder, but each fills only its own subset of
            // fields; the rest stay null for that row.
            final BandsViewholder thisViewHolder = (BandsViewholder) viewholder;

            thisViewHolder.lowBandThreshold = rowView.findViewById(R.id.low_band_threshold);
            thisViewHolder.lowBandThresholdValue = rowView.findViewById(R.id.low_band_threshold_value);
            thisViewHolder.lowBandThresholdPlus = rowView.findViewById(R.id.low_band_threshold_plus);
            thisViewHolder.lowBandThresholdMinus = rowView.findViewById(R.id.low_band_threshold_minus);
            thisViewHolder.highBandThreshold = rowView.findViewById(R.id.high_band_threshold);
            thisViewHolder.highBandThresholdValue = rowView.findViewById(R.id.high_band_threshold_value);
            thisViewHolder.highBandThresholdPlus = rowView.findViewById(R.id.high_band_threshold_plus);
            thisViewHolder.highBandThresholdMinus = rowView.findViewById(R.id.high_band_threshold_minus);

            thisViewHolder.lowBandThreshold.setTypeface(mFont);
            thisViewHolder.lowBandThresholdValue.setTypeface(mFont);
            thisViewHolder.highBandThreshold.setTypeface(mFont);
            thisViewHolder.highBandThresholdValue.setTypeface(mFont);

        }

        else if (position == 7) {
            // Position 7 holds the start and stop frequencies of the low band (band 1).
            rowView = inflater.inflate(R.layout.ialert3_velocity_band_configuration, parent, false);
            viewholder = new BandsViewholder();

            final BandsViewholder thisViewHolder = (BandsViewholder) viewholder;

            thisViewHolder.lowBandStart = rowView.findViewById(R.id.low_band_start);
            thisViewHolder.lowBandStartValue = rowView.findViewById(R.id.low_band_start_value);
            thisViewHolder.lowBandStartPlus = rowView.findViewById(R.id.low_band_start_plus);
            thisViewHolder.lowBandStartMinus = rowView.findViewById(R.id.low_band_start_minus);
            thisViewHolder.lowBandStop = rowView.findViewById(R.id.low_band_stop);
            thisViewHolder.lowBandStopValue = rowView.findViewById(R.id.low_band_stop_value);
            thisViewHolder.lowBandStopPlus = rowView.findViewById(R.id.low_band_stop_plus);
            thisViewHolder.lowBandStopMinus = rowView.findViewById(R.id.low_band_stop_minus);

            thisViewHolder.lowBandStart.setTypeface(mFont);
            thisViewHolder.lowBandStartValue.setTypeface(mFont);
            thisViewHolder.lowBandStop.setTypeface(mFont);
            thisViewHolder.lowBandStopValue.setTypeface(mFont);

        }

        else if (position == 9) {
            // Position 9 holds the start and stop frequencies of the high band (band 2).
            rowView = inflater.inflate(R.layout.ialert3_acceleration_band_configuration, parent, false);
            viewholder = new BandsViewholder();

            final BandsViewholder thisViewHolder = (BandsViewholder) viewholder;

            thisViewHolder.highBandStart = rowView.findViewById(R.id.high_band_start);
            thisViewHolder.highBandStartValue = rowView.findViewById(R.id.high_band_start_value);
            thisViewHolder.highBandStartPlus = rowView.findViewById(R.id.high_band_start_plus);
            thisViewHolder.highBandStartMinus = rowView.findViewById(R.id.high_band_start_minus);
            thisViewHolder.highBandStop = rowView.findViewById(R.id.high_band_stop);
            thisViewHolder.highBandStopValue = rowView.findViewById(R.id.high_band_stop_value);
            thisViewHolder.highBandStopPlus = rowView.findViewById(R.id.high_band_stop_plus);
            thisViewHolder.highBandStopMinus = rowView.findViewById(R.id.high_band_stop_minus);

            thisViewHolder.highBandStart.setTypeface(mFont);
            thisViewHolder.highBandStartValue.setTypeface(mFont);
            thisViewHolder.highBandStop.setTypeface(mFont);
            thisViewHolder.highBandStopValue.setTypeface(mFont);

        }

        else {
            // Every position not matched above lands here, which with 12 rows is position 11, the
            // smart trend and runtime sensitivity row.
            rowView = inflater.inflate(R.layout.ialert3_runtime_row_configuration, parent, false);
            viewholder = new RuntimeViewholder();

            final RuntimeViewholder thisViewHolder = (RuntimeViewholder) viewholder;

            thisViewHolder.smartTrendDescription = rowView.findViewById(R.id.smart_trend_desc);
            thisViewHolder.smartTrendValue = rowView.findViewById(R.id.smart_trend_val);
            thisViewHolder.smartTrendPlus = rowView.findViewById(R.id.smart_trend_plus);
            thisViewHolder.smartTrendMinus = rowView.findViewById(R.id.smart_trend_minus);

            thisViewHolder.runtimeSensitivityDescription = rowView.findViewById(R.id.runtime_sensitivity_desc);
            thisViewHolder.runtimeSensitivityValue = rowView.findViewById(R.id.runtime_sensitivity_val);
            thisViewHolder.runtimeSensitivityPlus = rowView.findViewById(R.id.runtime_sensitivity_plus);
            thisViewHolder.runtimeSensitivityMinus = rowView.findViewById(R.id.runtime_sensitivity_minus);

            thisViewHolder.smartTrendDescription.setTypeface(mFont);
            thisViewHolder.runtimeSensitivityDescription.setTypeface(mFont);
            thisViewHolder.smartTrendValue.setTypeface(mFont);
            thisViewHolder.runtimeSensitivityValue.setTypeface(mFont);

        }

        // The holder is stored on the row; the same holder object is also handed to each
        // AutoRepeatButton below so setData can reach sibling views.
        rowView.setTag(viewholder);

        // Second pass: the same position tests as above now bind data, and they must stay in step
        // with the inflation branches or the casts to BandsViewholder and RuntimeViewholder fail.
        if (position == 0 || position == 2 || position == 4 || position == 6 || position == 8 || position == 10) {

            // Add the title
            if (position == 0) {
                // Header titles by position: 0 alarms, 2 warnings, 4 band alarms, 6 low band, 8
                // high band, and 10 asset runtime.
                viewholder.headerTitleLabel.setText(mContext.getResources().getString(R.string.alarms));
            } else if (position == 2) {
                viewholder.headerTitleLabel.setText(mContext.getResources().getString(R.string.warnings));
            }
            else if (position == 4) {
                viewholder.headerTitleLabel.setText(mContext.getResources().getString(R.string.band_alarms));
            }
            else if (position == 6) {
                viewholder.headerTitleLabel.setText(mContext.getResources().getString(R.string.low_band_configuration));
            }
            else if (position == 8) {
                viewholder.headerTitleLabel.setText(mContext.getResources().getString(R.string.high_band_configuration));
            }
            else {
                viewholder.headerTitleLabel.setText(mContext.getResources().getString(R.string.asset_runtime_configuration));
            }

            // INVISIBLE hides the button but keeps its space, so header heights stay the same as
            // in other lists that share this layout.
            viewholder.headerButton.setVisibility(View.INVISIBLE);

        }

        else if (position == 1 || position == 3) {
            // position 1 = high (alarm) thresholds, position 3 = low (warning) thresholds
            final iAlert3ThresholdRecord threshold = (position == 1) ? thresholdHighRecord : thresholdLowRecord;

            // A series that the record reports as not enabled shows the "disabled" string instead
            // of a number.
            if (!threshold.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_X)) {
                viewholder.valueX.setText(mContext.getResources().getString(R.string.disabled));
            } else {
                // Velocity values go through decimalFormat3, so they always show two decimals.
                viewholder.valueX.setText(decimalFormat3.format(threshold.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X)));
            }
            if (!threshold.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_Y)) {
                viewholder.valueY.setText(mContext.getResources().getString(R.string.disabled));
            } else {
                viewholder.valueY.setText(decimalFormat3.format(threshold.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y)));
            }
            if (!threshold.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_Z)) {
                viewholder.valueZ.setText(mContext.getResources().getString(R.string.disabled));
            } else {
                viewholder.valueZ.setText(decimalFormat3.format(threshold.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z)));
            }
            if (!threshold.isEnabled(iAlert3TimestampedRecord.SeriesType.TEMPERATURE)) {
                viewholder.valueT.setText(mContext.getResources().getString(R.string.disabled));
            } else {
                // Temperature uses decimalFormat5, whole degrees with no decimals.
                viewholder.valueT.setText(decimalFormat5.format(threshold.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.TEMPERATURE)));
            }

            // Highlight values in red when the high threshold is not above the low threshold

            if (thresholdHighRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_X) &&
                    thresholdLowRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_X) &&
                    (thresholdHighRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X) <=
                            thresholdLowRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X))) {
                // The check reads both records whatever row is bound, so a conflict is marked red
                // on the alarm and the warning row alike; equal values count as a conflict, and
                // nothing is marked if either side is disabled.
                String symbol = this.um.defaultVelocitySymbol();
                showTextViewWithColor(viewholder.valueX, symbol);
            }

            if (thresholdHighRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_Y) &&
                    thresholdLowRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_Y) &&
                    (thresholdHighRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y) <=
                            thresholdLowRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y))) {
                String symbol = this.um.defaultVelocitySymbol();
                showTextViewWithColor(viewholder.valueY, symbol);
            }

            if (thresholdHighRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_Z) &&
                    thresholdLowRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_Z) &&
                    (thresholdHighRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z) <=
                            thresholdLowRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z))) {
                String symbol = this.um.defaultVelocitySymbol();
                showTextViewWithColor(viewholder.valueZ, symbol);
            }

            if (thresholdHighRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.TEMPERATURE) &&
                    thresholdLowRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.TEMPERATURE) &&
                    (thresholdHighRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.TEMPERATURE) <=
                            thresholdLowRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.TEMPERATURE))) {
                String symbol = this.um.defaultTemperatureSymbol();
                showTextViewWithColor(viewholder.valueT, symbol);
            }

            ((AutoRepeatButton) viewholder.plusX).setiAlert3Threshold(threshold, viewholder, viewholder.valueX, iAlert3ThresholdAdapter.this, "X+");
            // The line above gives the AutoRepeatButton the record, holder, value view, adapter
            // and the key "X+" that setData switches on; this listener handles an ordinary tap,
            // and both paths must apply the same step.
            viewholder.plusX.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // From disabled, plus starts at the lowest allowed value, so taps run
                    // disabled, MIN_VRMS, and upward.
                    if (!threshold.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_X)) {
                        threshold.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X, MIN_VRMS);
                    } else {
                        // Rounding to two places removes floating-point drift: with the metric
                        // step, 0.2 plus 0.1 gives 0.30000000000000004, stored as 0.3.
                        threshold.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X, round(threshold.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X) + VRMS_DELTA, 2));
                        // Passing the maximum, or landing on exactly 0.0, stores null, so the next
                        // tap cycles back to MIN_VRMS instead of clamping at the top.
                        if (threshold.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X) > MAX_VRMS || threshold.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X) == 0.0) {
                            threshold.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X, null);
                        }
                    }
                    // Rebuilds every row, which is how the red conflict mark on the other record's
                    // row gets updated too.
                    notifyDataSetChanged();
                }
            });

            ((AutoRepeatButton) viewholder.plusY).setiAlert3Threshold(threshold, viewholder, viewholder.valueY, iAlert3ThresholdAdapter.this, "Y+");
            // Same rule as X, applied to the Y velocity series of the bound record.
            viewholder.plusY.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!threshold.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_Y)) {
                        threshold.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y, MIN_VRMS);
                    } else {
                        threshold.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y, round(threshold.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y) + VRMS_DELTA, 2));
                        if (threshold.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y) > MAX_VRMS || threshold.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y) == 0.0) {
                            threshold.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y, null);
                        }
                    }
                    notifyDataSetChanged();
                }
            });

            ((AutoRepeatButton) viewholder.plusZ).setiAlert3Threshold(threshold, viewholder, viewholder.valueZ, iAlert3ThresholdAdapter.this, "Z+");
            // Same rule as X, applied to the Z velocity series of the bound record.
            viewholder.plusZ.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!threshold.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_Z)) {
                        threshold.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z, MIN_VRMS);
                    } else {
                        threshold.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z, round(threshold.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z) + VRMS_DELTA, 2));
                        if (threshold.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z) > MAX_VRMS || threshold.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z) == 0.0) {
                            threshold.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z, null);
                        }
                    }
                    notifyDataSetChanged();
                }
            });

            ((AutoRepeatButton) viewholder.plusT).setiAlert3Threshold(threshold, viewholder, viewholder.valueT, iAlert3ThresholdAdapter.this, "T+");
            // Temperature steps by a fixed 1.0 without rounding, from MIN_TEMP when disabled, and
            // is cleared once it passes MAX_TEMP.
            viewholder.plusT.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!threshold.isEnabled(iAlert3TimestampedRecord.SeriesType.TEMPERATURE)) {
                        threshold.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.TEMPERATURE, MIN_TEMP);
                    } else {
                        threshold.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.TEMPERATURE, threshold.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.TEMPERATURE) + 1.0);
                        if (threshold.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.TEMPERATURE) > MAX_TEMP) {
                            threshold.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.TEMPERATURE, null);
                        }
                    }
                    notifyDataSetChanged();
                }
            });

            ((AutoRepeatButton) viewholder.minusX).setiAlert3Threshold(threshold, viewholder, viewholder.valueX, iAlert3ThresholdAdapter.this, "X-");
            // Minus mirrors plus: from disabled it starts at MAX_VRMS, so taps run disabled,
            // maximum, downward, then disabled again.
            viewholder.minusX.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!threshold.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_X)) {
                        threshold.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X, MAX_VRMS);
                    } else {
                        threshold.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X, round(threshold.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X) - VRMS_DELTA, 2));
                        // Dropping below MIN_VRMS, or to zero or less, stores null, so a
                        // non-positive velocity threshold is never kept.
                        if (threshold.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X) < MIN_VRMS || threshold.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X) <= 0.0) {
                            threshold.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X, null);
                        }
                    }
                    notifyDataSetChanged();
                }
            });

            ((AutoRepeatButton) viewholder.minusY).setiAlert3Threshold(threshold, viewholder, viewholder.valueY, iAlert3ThresholdAdapter.this, "Y-");
            // Same downward rule as X, applied to Y.
            viewholder.minusY.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!threshold.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_Y)) {
                        threshold.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y, MAX_VRMS);
                    } else {
                        threshold.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y, round(threshold.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y) - VRMS_DELTA, 2));
                        if (threshold.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y) < MIN_VRMS || threshold.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y) <= 0.0) {
                            threshold.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y, null);
                        }
                    }
                    notifyDataSetChanged();
                }
            });

            ((AutoRepeatButton) viewholder.minusZ).setiAlert3Threshold(threshold, viewholder, viewholder.valueZ, iAlert3ThresholdAdapter.this, "Z-");
            // Same downward rule as X, applied to Z.
            viewholder.minusZ.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!threshold.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_Z)) {
                        threshold.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z, MAX_VRMS);
                    } else {
                        threshold.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z, round(threshold.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z) - VRMS_DELTA, 2));
                        if (threshold.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z) < MIN_VRMS || threshold.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z) <= 0.0) {
                            threshold.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z, null);
                        }
                    }
                    notifyDataSetChanged();
                }
            });

            ((AutoRepeatButton) viewholder.minusT).setiAlert3Threshold(threshold, viewholder, viewholder.valueT, iAlert3ThresholdAdapter.this, "T-");
            viewholder.minusT.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // From disabled, minus starts at MAX_TEMP; stepping below MIN_TEMP clears the
                    // value.
                    if (!threshold.isEnabled(iAlert3TimestampedRecord.SeriesType.TEMPERATURE)) {
                        threshold.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.TEMPERATURE, MAX_TEMP);
                    } else {
                        threshold.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.TEMPERATURE, threshold.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.TEMPERATURE) - 1.0);
                        if (threshold.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.TEMPERATURE) < MIN_TEMP) {
                            threshold.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.TEMPERATURE, null);
                        }
                    }
                    notifyDataSetChanged();
                }
            });


        } else if (position == 5) {
            // Band alarm thresholds exist only on the high record, so the warning record has no
            // counterpart here.
            final iAlert3ThresholdRecord threshold = thresholdHighRecord; // using high record
            final BandsViewholder thisViewHolder = (BandsViewholder) viewholder;

            // Local formatters configured like decimalFormat3 and decimalFormat4, so this row
            // matches what setData writes after an auto-repeat step.
            String formatterString3 = "###' " + this.um.defaultVelocitySymbol() + "'";
            DecimalFormat velocityFormatter = new DecimalFormat(formatterString3);
            velocityFormatter.setMaximumFractionDigits(2);
            velocityFormatter.setMinimumFractionDigits(2);
            velocityFormatter.setMinimumIntegerDigits(1);

            String formatterString4 = "###' " + this.um.defaultAccelerationSymbol() + "'";
            DecimalFormat accelerationFormatter = new DecimalFormat(formatterString4);
            accelerationFormatter.setMaximumFractionDigits(2);
            accelerationFormatter.setMinimumFractionDigits(2);
            accelerationFormatter.setMinimumIntegerDigits(1);

            // The band 1 threshold is read from the BRMS1_X series and shown as a velocity.
            if (!threshold.isEnabled(iAlert3TimestampedRecord.SeriesType.BRMS1_X)) {
                thisViewHolder.lowBandThresholdValue.setText(mContext.getResources().getString(R.string.disabled));
            } else {
                thisViewHolder.lowBandThresholdValue.setText(velocityFormatter.format(threshold.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS1_X)));
            }

            // The band 2 threshold is read from the BRMS2_Z series and shown as an acceleration.
            if (!threshold.isEnabled(iAlert3TimestampedRecord.SeriesType.BRMS2_Z)) {
                thisViewHolder.highBandThresholdValue.setText(mContext.getResources().getString(R.string.disabled));
            } else {
                thisViewHolder.highBandThresholdValue.setText(accelerationFormatter.format(threshold.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS2_Z)));
            }

            ((AutoRepeatButton) thisViewHolder.lowBandThresholdPlus).setiAlert3Threshold(threshold, viewholder, thisViewHolder.lowBandThresholdValue, iAlert3ThresholdAdapter.this, "LowBandThreshold+");
            // The band 1 threshold steps by VRMS_DELTA, so it follows the same metric or
            // non-metric step as the velocity rows; it is cleared past MAX_BAND_1_THRESHOLD.
            thisViewHolder.lowBandThresholdPlus.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!threshold.isEnabled(iAlert3TimestampedRecord.SeriesType.BRMS1_X)) {
                        threshold.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS1_X, MIN_BAND_1_THRESHOLD);
                    } else {
                        threshold.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS1_X, round(threshold.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS1_X) + VRMS_DELTA, 2));
                        // Unlike the velocity rows, there is no zero check; only the band limit
                        // decides when the value is cleared.
                        if (threshold.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS1_X) > MAX_BAND_1_THRESHOLD) {
                            threshold.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS1_X, null);
                        }
                    }
                    notifyDataSetChanged();
                }
            });

            ((AutoRepeatButton) thisViewHolder.lowBandThresholdMinus).setiAlert3Threshold(threshold, viewholder, thisViewHolder.lowBandThresholdValue, iAlert3ThresholdAdapter.this, "LowBandThreshold-");
            // From disabled, minus starts at MAX_BAND_1_THRESHOLD; going below
            // MIN_BAND_1_THRESHOLD clears it.
            thisViewHolder.lowBandThresholdMinus.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!threshold.isEnabled(iAlert3TimestampedRecord.SeriesType.BRMS1_X)) {
                        threshold.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS1_X, MAX_BAND_1_THRESHOLD);
                    } else {
                        threshold.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS1_X, round(threshold.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS1_X) - VRMS_DELTA, 2));
                        if (threshold.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS1_X) < MIN_BAND_1_THRESHOLD) {
                            threshold.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS1_X, null);
                        }
                    }
                    notifyDataSetChanged();
                }
            });

            ((AutoRepeatButton) thisViewHolder.highBandThresholdPlus).setiAlert3Threshold(threshold, viewholder, thisViewHolder.highBandThresholdValue, iAlert3ThresholdAdapter.this, "HighBandThreshold+");
            // The band 2 threshold steps by GRMS_DELTA and cycles disabled, minimum, upward,
            // disabled.
            thisViewHolder.highBandThresholdPlus.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!threshold.isEnabled(iAlert3TimestampedRecord.SeriesType.BRMS2_Z)) {
                        threshold.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS2_Z, MIN_BAND_2_THRESHOLD);
                    } else {
                        threshold.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS2_Z, round(threshold.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS2_Z) + GRMS_DELTA, 2));
                        if (threshold.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS2_Z) > MAX_BAND_2_THRESHOLD) {
                            threshold.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS2_Z, null);
                        }
                    }
                    notifyDataSetChanged();
                }
            });

            ((AutoRepeatButton) thisViewHolder.highBandThresholdMinus).setiAlert3Threshold(threshold, viewholder, thisViewHolder.highBandThresholdValue, iAlert3ThresholdAdapter.this, "HighBandThreshold-");
            // Downward counterpart for band 2: disabled goes to MAX_BAND_2_THRESHOLD, and going
            // below the minimum clears it.
            thisViewHolder.highBandThresholdMinus.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!threshold.isEnabled(iAlert3TimestampedRecord.SeriesType.BRMS2_Z)) {
                        threshold.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS2_Z, MAX_BAND_2_THRESHOLD);
                    } else {
                        threshold.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS2_Z, round(threshold.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS2_Z) - GRMS_DELTA, 2));
                        if (threshold.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS2_Z) < MIN_BAND_2_THRESHOLD) {
                            threshold.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS2_Z, null);
                        }
                    }
                    notifyDataSetChanged();
                }
            });

        } else if (position == 7) {

            // Band 1 start and stop frequencies are stored only on the high record.
            final iAlert3ThresholdRecord threshold = thresholdHighRecord; // using high record
            final BandsViewholder thisViewHolder = (BandsViewholder) viewholder;

            // Same pattern as decimalFormat2, whole frequency values with the unit symbol.
            String formatterString2 = "###' " + this.um.defaultFrequencySymbol() + "'";
            DecimalFormat formatter = new DecimalFormat(formatterString2);
            formatter.setMaximumFractionDigits(0);

            // Band frequencies have no disabled state, so they are always shown as numbers.
            thisViewHolder.lowBandStartValue.setText(formatter.format(threshold.getStartBand1()));
            thisViewHolder.lowBandStopValue.setText(formatter.format(threshold.getStopBand1()));

            // Both start and stop turn red when stop is not above start, so a band of zero or
            // negative width is visible on both values.
            if(threshold.getStopBand1() <= threshold.getStartBand1()) {
                String symbol = this.um.defaultFrequencySymbol();
                showTextViewWithColor(thisViewHolder.lowBandStartValue, symbol);
                showTextViewWithColor(thisViewHolder.lowBandStopValue, symbol);
            }

            ((AutoRepeatButton) thisViewHolder.lowBandStartPlus).setiAlert3Threshold(threshold, viewholder, thisViewHolder.lowBandStartValue, iAlert3ThresholdAdapter.this, "LowBandStart+");
            // Start wraps instead of clearing: with limits of 10 and 20, a start of 15 becomes 16,
            // a start of 20 wraps to 10, and an out-of-range 5 also jumps to 10.
            thisViewHolder.lowBandStartPlus.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The first test sends both an out-of-range value and one already at the top
                    // straight to the minimum.
                    if (threshold.getStartBand1() < band1MinToUse || threshold.getStartBand1() >= band1MaxToUse) {
                        threshold.setStartBand1(band1MinToUse.longValue());
                    } else {
                        threshold.setStartBand1(threshold.getStartBand1() + 1);
                        // Catches a step that lands above a fractional maximum, for example 19
                        // plus 1 against a maximum of 19.5, and wraps it to the minimum as well.
                        if (threshold.getStartBand1() > band1MaxToUse) {
                            threshold.setStartBand1(band1MinToUse.longValue());
                        }
                    }
                    notifyDataSetChanged();
                }
            });

            ((AutoRepeatButton) thisViewHolder.lowBandStartMinus).setiAlert3Threshold(threshold, viewholder, thisViewHolder.lowBandStartValue, iAlert3ThresholdAdapter.this, "LowBandStart-");
            // Downward wrap: with limits of 10 and 20, 15 becomes 14, 10 wraps to 20, and an
            // out-of-range 25 also jumps to 20.
            thisViewHolder.lowBandStartMinus.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (threshold.getStartBand1() <= band1MinToUse || threshold.getStartBand1() > band1MaxToUse) {
                        threshold.setStartBand1(band1MaxToUse.longValue());
                    } else {
                        threshold.setStartBand1(threshold.getStartBand1() - 1);
                        if (threshold.getStartBand1() < band1MinToUse) {
                            threshold.setStartBand1(band1MaxToUse.longValue());
                        }
                    }
                    notifyDataSetChanged();
                }
            });

            ((AutoRepeatButton) thisViewHolder.lowBandStopPlus).setiAlert3Threshold(threshold, viewholder, thisViewHolder.lowBandStopValue, iAlert3ThresholdAdapter.this, "LowBandStop+");
            // Stop uses the same upward wrap as start; start and stop are not tied together, so
            // stop can end up at or below start, which the red mark shows.
            thisViewHolder.lowBandStopPlus.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (threshold.getStopBand1() < band1MinToUse || threshold.getStopBand1() >= band1MaxToUse) {
                        threshold.setStopBand1(band1MinToUse.longValue());
                    } else {
                        threshold.setStopBand1(threshold.getStopBand1() + 1);
                        if (threshold.getStopBand1() > band1MaxToUse) {
                            threshold.setStopBand1(band1MinToUse.longValue());
                        }
                    }
                    notifyDataSetChanged();
                }
            });

            ((AutoRepeatButton) thisViewHolder.lowBandStopMinus).setiAlert3Threshold(threshold, viewholder, thisViewHolder.lowBandStopValue, iAlert3ThresholdAdapter.this, "LowBandStop-");
            // Downward wrap for the band 1 stop frequency, same rule as the start.
            thisViewHolder.lowBandStopMinus.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (threshold.getStopBand1() <= band1MinToUse || threshold.getStopBand1() > band1MaxToUse) {
                        threshold.setStopBand1(band1MaxToUse.longValue());
                    } else {
                        threshold.setStopBand1(threshold.getStopBand1() - 1);
                        if (threshold.getStopBand1() < band1MinToUse) {
                            threshold.setStopBand1(band1MaxToUse.longValue());
                        }
                    }
                    notifyDataSetChanged();
                }
            });

        } else if (position == 9) {

            // Band 2 start and stop frequencies are also stored only on the high record and bound
            // against band2MinToUse and band2MaxToUse.
            final iAlert3ThresholdRecord threshold = thresholdHighRecord; // using high record
            final BandsViewholder thisViewHolder = (BandsViewholder) viewholder;

            String formatterString2 = "###' " + this.um.defaultFrequencySymbol() + "'";
            DecimalFormat formatter = new DecimalFormat(formatterString2);
            formatter.setMaximumFractionDigits(0);

            thisViewHolder.highBandStartValue.setText(formatter.format(threshold.getStartBand2()));
            thisViewHolder.highBandStopValue.setText(formatter.format(threshold.getStopBand2()));


            // Marks both band 2 values red when stop is not above start.
            if(threshold.getStopBand2() <= threshold.getStartBand2()) {
                String symbol = this.um.defaultFrequencySymbol();
                showTextViewWithColor(thisViewHolder.highBandStartValue, symbol);
                showTextViewWithColor(thisViewHolder.highBandStopValue, symbol);
            }


            ((AutoRepeatButton) thisViewHolder.highBandStartPlus).setiAlert3Threshold(threshold, viewholder, thisViewHolder.highBandStartValue, iAlert3ThresholdAdapter.this, "HighBandStart+");
            // Upward wrap for the band 2 start, using the band 2 limits.
            thisViewHolder.highBandStartPlus.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (threshold.getStartBand2() < band2MinToUse || threshold.getStartBand2() >= band2MaxToUse) {
                        threshold.setStartBand2(band2MinToUse.longValue());
                    } else {
                        threshold.setStartBand2(threshold.getStartBand2() + 1);
                        if (threshold.getStartBand2() > band2MaxToUse) {
                            threshold.setStartBand2(band2MinToUse.longValue());
                        }
                    }
                    notifyDataSetChanged();
                }
            });

            ((AutoRepeatButton) thisViewHolder.highBandStartMinus).setiAlert3Threshold(threshold, viewholder, thisViewHolder.highBandStartValue, iAlert3ThresholdAdapter.this, "HighBandStart-");
            // Downward wrap for the band 2 start.
            thisViewHolder.highBandStartMinus.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (threshold.getStartBand2() <= band2MinToUse || threshold.getStartBand2() > band2MaxToUse) {
                        threshold.setStartBand2(band2MaxToUse.longValue());
                    } else {
                        threshold.setStartBand2(threshold.getStartBand2() - 1);
                        if (threshold.getStartBand2() < band2MinToUse) {
                            threshold.setStartBand2(band2MaxToUse.longValue());
                        }
                    }
                    notifyDataSetChanged();
                }
            });

            ((AutoRepeatButton) thisViewHolder.highBandStopPlus).setiAlert3Threshold(threshold, viewholder, thisViewHolder.highBandStopValue, iAlert3ThresholdAdapter.this, "HighBandStop+");
            // Upward wrap for the band 2 stop; independent of the start value.
            thisViewHolder.highBandStopPlus.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (threshold.getStopBand2() < band2MinToUse || threshold.getStopBand2() >= band2MaxToUse) {
                        threshold.setStopBand2(band2MinToUse.longValue());
                    } else {
                        threshold.setStopBand2(threshold.getStopBand2() + 1);
                        if (threshold.getStopBand2() > band2MaxToUse) {
                            threshold.setStopBand2(band2MinToUse.longValue());
                        }
                    }
                    notifyDataSetChanged();
                }
            });

            ((AutoRepeatButton) thisViewHolder.highBandStopMinus).setiAlert3Threshold(threshold, viewholder, thisViewHolder.highBandStopValue, iAlert3ThresholdAdapter.this, "HighBandStop-");
            // Downward wrap for the band 2 stop.
            thisViewHolder.highBandStopMinus.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (threshold.getStopBand2() <= band2MinToUse || threshold.getStopBand2() > band2MaxToUse) {
                        threshold.setStopBand2(band2MaxToUse.longValue());
                    } else {
                        threshold.setStopBand2(threshold.getStopBand2() - 1);
                        if (threshold.getStopBand2() < band2MinToUse) {
                            threshold.setStopBand2(band2MaxToUse.longValue());
                        }
                    }
                    notifyDataSetChanged();
                }
            });

        } else {

            // Smart trend and runtime sensitivity are stored only on the high record.
            final iAlert3ThresholdRecord threshold = thresholdHighRecord; // using high record
            final RuntimeViewholder thisViewHolder = (RuntimeViewholder) viewholder;

            // Same setup as decimalFormat4 and decimalFormat6, which setData uses for these two
            // values.
            String formatterString4 = "###' " + this.um.defaultAccelerationSymbol() + "'";
            DecimalFormat formatter = new DecimalFormat(formatterString4);
            formatter.setMaximumFractionDigits(2);
            formatter.setMinimumFractionDigits(2);
            formatter.setMinimumIntegerDigits(1);

            DecimalFormat formatter2 = new DecimalFormat("###' %'");
            formatter2.setMaximumFractionDigits(0);

            // Neither value has a disabled state; both are always shown as numbers.
            thisViewHolder.smartTrendValue.setText(formatter.format(threshold.getSmartTrendThresholdInG()));
            thisViewHolder.runtimeSensitivityValue.setText(formatter2.format(threshold.getRuntimeSensitivityThresholdInPercentage()));

            ((AutoRepeatButton) thisViewHolder.smartTrendPlus).setiAlert3Threshold(threshold, viewholder, thisViewHolder.smartTrendValue, iAlert3ThresholdAdapter.this, "SmartTrend+");
            // Smart trend steps by GRMS_DELTA with two-place rounding and wraps from the top back
            // to MIN_SMART_TREND_THRESHOLD instead of clearing.
            thisViewHolder.smartTrendPlus.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A value at or above the maximum, or below the minimum, jumps straight to the
                    // minimum.
                    if (threshold.getSmartTrendThresholdInG() < MIN_SMART_TREND_THRESHOLD || threshold.getSmartTrendThresholdInG() >= MAX_SMART_TREND_THRESHOLD) {
                        threshold.setSmartTrendThresholdInG(MIN_SMART_TREND_THRESHOLD);
                    } else {
                        threshold.setSmartTrendThresholdInG(round(threshold.getSmartTrendThresholdInG() + GRMS_DELTA, 2));
                        if (threshold.getSmartTrendThresholdInG() > MAX_SMART_TREND_THRESHOLD) {
                            threshold.setSmartTrendThresholdInG(MIN_SMART_TREND_THRESHOLD);
                        }
                    }
                    notifyDataSetChanged();
                }
            });

            ((AutoRepeatButton) thisViewHolder.smartTrendMinus).setiAlert3Threshold(threshold, viewholder, thisViewHolder.smartTrendValue, iAlert3ThresholdAdapter.this, "SmartTrend-");
            // Downward wrap: a value at or below the minimum, or above the maximum, jumps to
            // MAX_SMART_TREND_THRESHOLD; otherwise it drops by one step, rounded.
            thisViewHolder.smartTrendMinus.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (threshold.getSmartTrendThresholdInG() <= MIN_SMART_TREND_THRESHOLD || threshold.getSmartTrendThresholdInG() > MAX_SMART_TREND_THRESHOLD) {
                        threshold.setSmartTrendThresholdInG(MAX_SMART_TREND_THRESHOLD);
                    } else {
                        threshold.setSmartTrendThresholdInG(round(threshold.getSmartTrendThresholdInG() - GRMS_DELTA, 2));
                        if (threshold.getSmartTrendThresholdInG() < MIN_SMART_TREND_THRESHOLD) {
                            threshold.setSmartTrendThresholdInG(MAX_SMART_TREND_THRESHOLD);
                        }
                    }
                    notifyDataSetChanged();
                }
            });

            ((AutoRepeatButton) thisViewHolder.runtimeSensitivityPlus).setiAlert3Threshold(threshold, viewholder, thisViewHolder.runtimeSensitivityValue, iAlert3ThresholdAdapter.this, "RuntimeSensitivity+");
            // Sensitivity steps by one percentage point without rounding and wraps from
            // MAX_RUNNING_THRESHOLD to MIN_RUNNING_THRESHOLD.
            thisViewHolder.runtimeSensitivityPlus.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (threshold.getRuntimeSensitivityThresholdInPercentage() < MIN_RUNNING_THRESHOLD || threshold.getRuntimeSensitivityThresholdInPercentage() >= MAX_RUNNING_THRESHOLD) {
                        threshold.setRuntimeSensitivityThresholdInPercentage(MIN_RUNNING_THRESHOLD);
                    } else {
                        threshold.setRuntimeSensitivityThresholdInPercentage(threshold.getRuntimeSensitivityThresholdInPercentage() + RUNTIME_SENSITIVITY_DELTA);
                        if (threshold.getRuntimeSensitivityThresholdInPercentage() > MAX_RUNNING_THRESHOLD) {
                            threshold.setRuntimeSensitivityThresholdInPercentage(MIN_RUNNING_THRESHOLD);
                        }
                    }
                    notifyDataSetChanged();
                }
            });

            ((AutoRepeatButton) thisViewHolder.runtimeSensitivityMinus).setiAlert3Threshold(threshold, viewholder, thisViewHolder.runtimeSensitivityValue, iAlert3ThresholdAdapter.this, "RuntimeSensitivity-");
            // Downward wrap for sensitivity: at or below the minimum it jumps to the maximum.
            thisViewHolder.runtimeSensitivityMinus.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (threshold.getRuntimeSensitivityThresholdInPercentage() <= MIN_RUNNING_THRESHOLD || threshold.getRuntimeSensitivityThresholdInPercentage() > MAX_RUNNING_THRESHOLD) {
                        threshold.setRuntimeSensitivityThresholdInPercentage(MAX_RUNNING_THRESHOLD);
                    } else {
                        threshold.setRuntimeSensitivityThresholdInPercentage(threshold.getRuntimeSensitivityThresholdInPercentage() - RUNTIME_SENSITIVITY_DELTA);
                        if (threshold.getRuntimeSensitivityThresholdInPercentage() < MIN_RUNNING_THRESHOLD) {
                            threshold.setRuntimeSensitivityThresholdInPercentage(MAX_RUNNING_THRESHOLD);
                        }
                    }
                    notifyDataSetChanged();
                }
            });

        }

        // The row now carries fresh values and listeners that refer to the record captured for
        // this position.
        return rowView;
    }

    // endregion

    // ----------------------------------------------------------------------------------
    // region View Type Count
    // ----------------------------------------------------------------------------------

    @Override
    public int getViewTypeCount() {
        // Matches the six layouts getView inflates: header, threshold registration, band alarms,
        // low band, high band and runtime.
        return 6;
    }

    // endregion


    // ----------------------------------------------------------------------------------
    // region Description Value Holder
    // ----------------------------------------------------------------------------------

    // Define the data types in the row
    public class Viewholder {

        /**
         * Editor views for the alarm and warning rows; header rows fill only headerTitleLabel and
         * headerButton, and these stay null there.
         */
        TextView descriptionX;
        TextView descriptionY;
        TextView descriptionZ;
        TextView descriptionT;
        TextView valueX;
        TextView valueY;
        TextView valueZ;
        TextView valueT;
        ImageButton plusX;
        ImageButton minusX;
        ImageButton plusY;
        ImageButton minusY;
        ImageButton plusZ;
        ImageButton minusZ;
        ImageButton plusT;
        ImageButton minusT;

        /**
         * Set only for header positions; the subclasses inherit them but never fill them.
         */
        TextView headerTitleLabel;
        Button headerButton;

    }

    // endregion

    public class BandsViewholder extends Viewholder {

        /**
         * Low band fields are filled at position 7 and high band fields at position 9; setData
         * casts the holder to this type to mark the paired start or stop value red.
         */
        TextView lowBandStart;
        TextView lowBandStartValue;
        ImageButton lowBandStartPlus;
        ImageButton lowBandStartMinus;
        TextView lowBandStop;
        TextView lowBandStopValue;
        ImageButton lowBandStopPlus;
        ImageButton lowBandStopMinus;
        TextView highBandStart;
        TextView highBandStartValue;
        ImageButton highBandStartPlus;
        ImageButton highBandStartMinus;
        TextView highBandStop;
        TextView highBandStopValue;
        ImageButton highBandStopPlus;
        ImageButton highBandStopMinus;

        RadioButton bandwidth_low;
        RadioButton bandwidth_high;
        TextView bandwidth;
        TextView bandwidthValue;

        /**
         * Filled only at position 5 for the band 1 and band 2 alarm thresholds.
         */
        TextView lowBandThreshold;
        TextView lowBandThresholdValue;
        ImageButton lowBandThresholdPlus;
        ImageButton lowBandThresholdMinus;
        TextView highBandThreshold;
        TextView highBandThresholdValue;
        ImageButton highBandThresholdPlus;
        ImageButton highBandThresholdMinus;

        public BandsViewholder() {
        }
    }

    /**
     * Holder for the last row; its fields are filled only in the else branches of getView.
     */
    public class RuntimeViewholder extends Viewholder {

        TextView smartTrendDescription;
        TextView smartTrendValue;
        ImageButton smartTrendPlus;
        ImageButton smartTrendMinus;
        TextView runtimeSensitivityDescription;
        TextView runtimeSensitivityValue;
        ImageButton runtimeSensitivityPlus;
        ImageButton runtimeSensitivityMinus;

        public RuntimeViewholder() {
        }
    }

    /**
     * Colors the number red but not the unit: the span runs from 0 to the text length minus the
     * symbol length, so a 9-character text ending in a 4-character symbol gets its first 5
     * characters red, the number and the space.
     */
    private void showTextViewWithColor (TextView textView, String symbol)
    {
        // Reads whatever text is already set, so callers must call setText with the formatted
        // value first; a later setText drops the span.
        CharSequence cs = textView.getText();
        SpannableString formattedString = new SpannableString(cs);
        formattedString.setSpan(new ForegroundColorSpan(Color.RED), 0, cs.length() - symbol.length(), 0);
        textView.setText(formattedString);
    }


    /**
     * BigDecimal.valueOf uses the double's shortest decimal string, so HALF_UP acts on the digits
     * a person would read: 0.125 to two places gives 0.13.
     */
    private double round(double value, int places) {
        BigDecimal bd = BigDecimal.valueOf(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    /**
     * Steps one value exactly as the matching click listener in getView does, keyed by the same
     * strings passed to setiAlert3Threshold, then refreshes only textView and any paired band
     * view; it does not call notifyDataSetChanged, so other rows keep their old text and marks.
     */
    public void setData(final iAlert3ThresholdRecord threshold,
                        final Viewholder viewHolder,
                        TextView textView,
                        String buttonType) {

        // Mutation pass: each key here must match a string given in getView, and an unknown key
        // changes nothing.
        if (buttonType.equals("T+")) {
            if (!threshold.isEnabled(iAlert3TimestampedRecord.SeriesType.TEMPERATURE)) {
                threshold.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.TEMPERATURE, MIN_TEMP);
            } else {
                threshold.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.TEMPERATURE, threshold.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.TEMPERATURE) + 1.0);
                if (threshold.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.TEMPERATURE) > MAX_TEMP) {
                    threshold.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.TEMPERATURE, null);
                }
            }
        } else if (buttonType.equals("T-")) {
            if (!threshold.isEnabled(iAlert3TimestampedRecord.SeriesType.TEMPERATURE)) {
                threshold.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.TEMPERATURE, MAX_TEMP);
            } else {
                threshold.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.TEMPERATURE, threshold.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.TEMPERATURE) - 1.0);
                if (threshold.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.TEMPERATURE) < MIN_TEMP) {
                    threshold.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.TEMPERATURE, null);
                }
            }
        } else if (buttonType.equals("X+")) {
            if (!threshold.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_X)) {
                threshold.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X, MIN_VRMS);
            } else {
                // Same two-place rounding and clearing rule as the X+ listener; keep the two in
                // step when changing either.
                threshold.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X, round(threshold.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X) + VRMS_DELTA, 2));
                if (threshold.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X) > MAX_VRMS || threshold.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X) == 0.0) {
                    threshold.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X, null);
                }
            }
        } else if (buttonType.equals("X-")) {
            if (!threshold.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_X)) {
                threshold.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X, MAX_VRMS);
            } else {
                threshold.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X, round(threshold.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X) - VRMS_DELTA, 2));
                if (threshold.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X) < MIN_VRMS || threshold.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X) <= 0.0) {
                    threshold.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X, null);
                }
            }
        } else if (buttonType.equals("Y+")) {
            if (!threshold.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_Y)) {
                threshold.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y, MIN_VRMS);
            } else {
                threshold.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y, round(threshold.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y) + VRMS_DELTA, 2));
                if (threshold.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y) > MAX_VRMS || threshold.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y) == 0.0) {
                    threshold.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y, null);
                }
            }
        } else if (buttonType.equals("Y-")) {
            if (!threshold.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_Y)) {
                threshold.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y, MAX_VRMS);
            } else {
                threshold.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y, round(threshold.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y) - VRMS_DELTA, 2));
                if (threshold.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y) < MIN_VRMS || threshold.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y) <= 0.0) {
                    threshold.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y, null);
                }
            }
        } else if (buttonType.equals("Z+")) {
            if (!threshold.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_Z)) {
                threshold.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z, MIN_VRMS);
            } else {
                threshold.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z, round(threshold.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z) + VRMS_DELTA, 2));
                if (threshold.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z) > MAX_VRMS || threshold.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z) == 0.0) {
                    threshold.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z, null);
                }
            }
        } else if (buttonType.equals("Z-")) {
            if (!threshold.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_Z)) {
                threshold.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z, MAX_VRMS);
            } else {
                threshold.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z, round(threshold.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z) - VRMS_DELTA, 2));
                if (threshold.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z) < MIN_VRMS || threshold.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z) <= 0.0) {
                    threshold.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z, null);
                }
            }
        } else if (buttonType.equals("LowBandStart+")) {
            // Same wrapping rule as the LowBandStart+ listener, against band1MinToUse and
            // band1MaxToUse.
            if (threshold.getStartBand1() < band1MinToUse || threshold.getStartBand1() >= band1MaxToUse) {
                threshold.setStartBand1(band1MinToUse.longValue());
            } else {
                threshold.setStartBand1(threshold.getStartBand1() + 1);
                if (threshold.getStartBand1() > band1MaxToUse) {
                    threshold.setStartBand1(band1MinToUse.longValue());
                }
            }
        } else if (buttonType.equals("LowBandStart-")) {
            if (threshold.getStartBand1() <= band1MinToUse || threshold.getStartBand1() > band1MaxToUse) {
                threshold.setStartBand1(band1MaxToUse.longValue());
            } else {
                threshold.setStartBand1(threshold.getStartBand1() - 1);
                if (threshold.getStartBand1() < band1MinToUse) {
                    threshold.setStartBand1(band1MaxToUse.longValue());
                }
            }
        } else if (buttonType.equals("LowBandStop+")) {
            if (threshold.getStopBand1() < band1MinToUse || threshold.getStopBand1() >= band1MaxToUse) {
                threshold.setStopBand1(band1MinToUse.longValue());
            } else {
                threshold.setStopBand1(threshold.getStopBand1() + 1);
                if (threshold.getStopBand1() > band1MaxToUse) {
                    threshold.setStopBand1(band1MinToUse.longValue());
                }
            }
        } else if (buttonType.equals("LowBandStop-")) {
            if (threshold.getStopBand1() <= band1MinToUse || threshold.getStopBand1() > band1MaxToUse) {
                threshold.setStopBand1(band1MaxToUse.longValue());
            } else {
                threshold.setStopBand1(threshold.getStopBand1() - 1);
                if (threshold.getStopBand1() < band1MinToUse) {
                    threshold.setStopBand1(band1MaxToUse.longValue());
                }
            }
        } else if (buttonType.equals("LowBandThreshold+")) {
            // Band 1 threshold steps by VRMS_DELTA here too, matching the tap handler.
            if (!threshold.isEnabled(iAlert3TimestampedRecord.SeriesType.BRMS1_X)) {
                threshold.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS1_X, MIN_BAND_1_THRESHOLD);
            } else {
                threshold.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS1_X, round(threshold.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS1_X) + VRMS_DELTA, 2));
                if (threshold.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS1_X) > MAX_BAND_1_THRESHOLD) {
                    threshold.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS1_X, null);
                }
            }
        } else if (buttonType.equals("LowBandThreshold-")) {
            if (!threshold.isEnabled(iAlert3TimestampedRecord.SeriesType.BRMS1_X)) {
                threshold.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS1_X, MAX_BAND_1_THRESHOLD);
            } else {
                threshold.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS1_X, round(threshold.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS1_X) - VRMS_DELTA, 2));
                if (threshold.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS1_X) < MIN_BAND_1_THRESHOLD) {
                    threshold.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS1_X, null);
                }
            }
        } else if (buttonType.equals("HighBandStart+")) {
            if (threshold.getStartBand2() < band2MinToUse || threshold.getStartBand2() >= band2MaxToUse) {
                threshold.setStartBand2(band2MinToUse.longValue());
            } else {
                threshold.setStartBand2(threshold.getStartBand2() + 1);
                if (threshold.getStartBand2() > band2MaxToUse) {
                    threshold.setStartBand2(band2MinToUse.longValue());
                }
            }
        } else if (buttonType.equals("HighBandStart-")) {
            if (threshold.getStartBand2() <= band2MinToUse || threshold.getStartBand2() > band2MaxToUse) {
                threshold.setStartBand2(band2MaxToUse.longValue());
            } else {
                threshold.setStartBand2(threshold.getStartBand2() - 1);
                if (threshold.getStartBand2() < band2MinToUse) {
                    threshold.setStartBand2(band2MaxToUse.longValue());
                }
            }
        } else if (buttonType.equals("HighBandStop+")) {
            if (threshold.getStopBand2() < band2MinToUse || threshold.getStopBand2() >= band2MaxToUse) {
                threshold.setStopBand2(band2MinToUse.longValue());
            } else {
                threshold.setStopBand2(threshold.getStopBand2() + 1);
                if (threshold.getStopBand2() > band2MaxToUse) {
                    threshold.setStopBand2(band2MinToUse.longValue());
                }
            }
        } else if (buttonType.equals("HighBandStop-")) {
            if (threshold.getStopBand2() <= band2MinToUse || threshold.getStopBand2() > band2MaxToUse) {
                threshold.setStopBand2(band2MaxToUse.longValue());
            } else {
                threshold.setStopBand2(threshold.getStopBand2() - 1);
                if (threshold.getStopBand2() < band2MinToUse) {
                    threshold.setStopBand2(band2MaxToUse.longValue());
                }
            }
        } else if (buttonType.equals("HighBandThreshold+")) {
            // Band 2 threshold steps by GRMS_DELTA and is cleared outside its limits, as in the
            // tap handler.
            if (!threshold.isEnabled(iAlert3TimestampedRecord.SeriesType.BRMS2_Z)) {
                threshold.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS2_Z, MIN_BAND_2_THRESHOLD);
            } else {
                threshold.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS2_Z, round(threshold.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS2_Z) + GRMS_DELTA, 2));
                if (threshold.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS2_Z) > MAX_BAND_2_THRESHOLD) {
                    threshold.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS2_Z, null);
                }
            }
        } else if (buttonType.equals("HighBandThreshold-")) {
            if (!threshold.isEnabled(iAlert3TimestampedRecord.SeriesType.BRMS2_Z)) {
                threshold.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS2_Z, MAX_BAND_2_THRESHOLD);
            } else {
                threshold.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS2_Z, round(threshold.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS2_Z) - GRMS_DELTA, 2));
                if (threshold.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS2_Z) < MIN_BAND_2_THRESHOLD) {
                    threshold.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS2_Z, null);
                }
            }
        } else if (buttonType.equals("SmartTrend+")) {
            // Smart trend wraps between its limits instead of clearing, matching the tap handler.
            if (threshold.getSmartTrendThresholdInG() < MIN_SMART_TREND_THRESHOLD || threshold.getSmartTrendThresholdInG() >= MAX_SMART_TREND_THRESHOLD) {
                threshold.setSmartTrendThresholdInG(MIN_SMART_TREND_THRESHOLD);
            } else {
                threshold.setSmartTrendThresholdInG(round(threshold.getSmartTrendThresholdInG() + GRMS_DELTA, 2));
                if (threshold.getSmartTrendThresholdInG() > MAX_SMART_TREND_THRESHOLD) {
                    threshold.setSmartTrendThresholdInG(MIN_SMART_TREND_THRESHOLD);
                }
            }
        } else if (buttonType.equals("SmartTrend-")) {
            if (threshold.getSmartTrendThresholdInG() <= MIN_SMART_TREND_THRESHOLD || threshold.getSmartTrendThresholdInG() > MAX_SMART_TREND_THRESHOLD) {
                threshold.setSmartTrendThresholdInG(MAX_SMART_TREND_THRESHOLD);
            } else {
                threshold.setSmartTrendThresholdInG(round(threshold.getSmartTrendThresholdInG() - GRMS_DELTA, 2));
                if (threshold.getSmartTrendThresholdInG() < MIN_SMART_TREND_THRESHOLD) {
                    threshold.setSmartTrendThresholdInG(MAX_SMART_TREND_THRESHOLD);
                }
            }
        } else if (buttonType.equals("RuntimeSensitivity+")) {
            // Sensitivity wraps by whole percentage points, matching the tap handler.
            if (threshold.getRuntimeSensitivityThresholdInPercentage() < MIN_RUNNING_THRESHOLD || threshold.getRuntimeSensitivityThresholdInPercentage() >= MAX_RUNNING_THRESHOLD) {
                threshold.setRuntimeSensitivityThresholdInPercentage(MIN_RUNNING_THRESHOLD);
            } else {
                threshold.setRuntimeSensitivityThresholdInPercentage(threshold.getRuntimeSensitivityThresholdInPercentage() + RUNTIME_SENSITIVITY_DELTA);
                if (threshold.getRuntimeSensitivityThresholdInPercentage() > MAX_RUNNING_THRESHOLD) {
                    threshold.setRuntimeSensitivityThresholdInPercentage(MIN_RUNNING_THRESHOLD);
                }
            }
        } else if (buttonType.equals("RuntimeSensitivity-")) {
            if (threshold.getRuntimeSensitivityThresholdInPercentage() <= MIN_RUNNING_THRESHOLD || threshold.getRuntimeSensitivityThresholdInPercentage() > MAX_RUNNING_THRESHOLD) {
                threshold.setRuntimeSensitivityThresholdInPercentage(MAX_RUNNING_THRESHOLD);
            } else {
                threshold.setRuntimeSensitivityThresholdInPercentage(threshold.getRuntimeSensitivityThresholdInPercentage() - RUNTIME_SENSITIVITY_DELTA);
                if (threshold.getRuntimeSensitivityThresholdInPercentage() < MIN_RUNNING_THRESHOLD) {
                    threshold.setRuntimeSensitivityThresholdInPercentage(MAX_RUNNING_THRESHOLD);
                }
            }
        }

        // Display pass, dispatched by prefix: X, Y, Z and T are tested first, so any new key
        // starting with one of those letters would be caught here instead of by a later branch.
        if (buttonType.startsWith("X")) {
            if (!threshold.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_X)) {
                textView.setText(mContext.getResources().getString(R.string.disabled));
            } else {
                textView.setText(decimalFormat3 .format(threshold.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X)));
            }

            // Rechecks the pair across both records, but only the view passed in is marked; the
            // other record's row is updated by the next full rebuild.
            if (thresholdHighRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_X) &&
                    thresholdLowRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_X) &&
                    (thresholdHighRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X) <=
                            thresholdLowRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X))) {
                String symbol = this.um.defaultVelocitySymbol();
                showTextViewWithColor(textView, symbol);
            }
        } else if (buttonType.startsWith("Y")) {
            if (!threshold.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_Y)) {
                textView.setText(mContext.getResources().getString(R.string.disabled));
            } else {
                textView.setText(decimalFormat3 .format(threshold.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y)));
            }

            if (thresholdHighRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_Y) &&
                    thresholdLowRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_Y) &&
                    (thresholdHighRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y) <=
                            thresholdLowRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y))) {
                String symbol = this.um.defaultVelocitySymbol();
                showTextViewWithColor(textView, symbol);
            }

        } else if (buttonType.startsWith("Z")) {
            if (!threshold.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_Z)) {
                textView.setText(mContext.getResources().getString(R.string.disabled));
            } else {
                textView.setText(decimalFormat3 .format(threshold.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z)));
            }

            if (thresholdHighRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_Z) &&
                    thresholdLowRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_Z) &&
                    (thresholdHighRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z) <=
                            thresholdLowRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z))) {
                String symbol = this.um.defaultVelocitySymbol();
                showTextViewWithColor(textView, symbol);
            }
        } else if (buttonType.startsWith("T")) {
            if (!threshold.isEnabled(iAlert3TimestampedRecord.SeriesType.TEMPERATURE)) {
                textView.setText(mContext.getResources().getString(R.string.disabled));
            } else {
                // Whole-degree display, the same as getView.
                textView.setText(decimalFormat5 .format(threshold.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.TEMPERATURE)));
            }

            if (thresholdHighRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.TEMPERATURE) &&
                    thresholdLowRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.TEMPERATURE) &&
                    (thresholdHighRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.TEMPERATURE) <=
                            thresholdLowRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.TEMPERATURE))) {
                String symbol = this.um.defaultTemperatureSymbol();
                showTextViewWithColor(textView, symbol);
            }

        } else if (buttonType.startsWith("LowBandStart")) {
            // decimalFormat2 prints the same text as the local frequency formatter in getView.
            textView.setText(decimalFormat2.format(threshold.getStartBand1()));

            if(threshold.getStopBand1() <= threshold.getStartBand1()) {
                String symbol = this.um.defaultFrequencySymbol();
                showTextViewWithColor(textView, symbol);
                // Relies on the holder being a BandsViewholder filled at position 7, so
                // lowBandStopValue is set; marks the partner value red too.
                showTextViewWithColor(((BandsViewholder) viewHolder).lowBandStopValue, symbol);
            }

        } else if (buttonType.startsWith("LowBandStop")) {
            textView.setText(decimalFormat2.format(threshold.getStopBand1()));

            if(threshold.getStopBand1() <= threshold.getStartBand1()) {
                String symbol = this.um.defaultFrequencySymbol();
                // Marks the start value together with the stop value, mirroring the LowBandStart
                // branch.
                showTextViewWithColor(((BandsViewholder) viewHolder).lowBandStartValue, symbol);
                showTextViewWithColor(textView, symbol);
            }

        } else if (buttonType.startsWith("LowBandThreshold")) {

            if (!threshold.isEnabled(iAlert3TimestampedRecord.SeriesType.BRMS1_X)) {
                textView.setText(mContext.getResources().getString(R.string.disabled));
            } else {
                // decimalFormat3 matches the velocity formatter used for this row in getView.
                textView.setText(decimalFormat3.format(threshold.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS1_X)));
            }

        } else if (buttonType.startsWith("HighBandStart")) {

            textView.setText(decimalFormat2.format(threshold.getStartBand2()));

            if(threshold.getStopBand2() <= threshold.getStartBand2()) {
                String symbol = this.um.defaultFrequencySymbol();
                showTextViewWithColor(textView, symbol);
                // Relies on the holder from position 9, where highBandStopValue is set.
                showTextViewWithColor(((BandsViewholder) viewHolder).highBandStopValue, symbol);
            }

        } else if (buttonType.startsWith("HighBandStop")) {

            textView.setText(decimalFormat2.format(threshold.getStopBand2()));

            if(threshold.getStopBand2() <= threshold.getStartBand2()) {
                String symbol = this.um.defaultFrequencySymbol();
                // Marks the band 2 start value together with the stop value.
                showTextViewWithColor(((BandsViewholder) viewHolder).highBandStartValue, symbol);
                showTextViewWithColor(textView, symbol);
            }

        } else if (buttonType.startsWith("HighBandThreshold")) {

            if (!threshold.isEnabled(iAlert3TimestampedRecord.SeriesType.BRMS2_Z)) {
                textView.setText(mContext.getResources().getString(R.string.disabled));
            } else {
                // decimalFormat4 matches the acceleration formatter used for this row in getView.
                textView.setText(decimalFormat4.format(threshold.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS2_Z)));
            }

        } else if (buttonType.startsWith("SmartTrend")) {

            // Smart trend has no disabled state here either, so it is always formatted.
            textView.setText(decimalFormat4.format(threshold.getSmartTrendThresholdInG()));

        } else if (buttonType.startsWith("RuntimeSensitivity")) {

            // Percent sign is literal text, so the value prints as stored, not multiplied by 100.
            textView.setText(decimalFormat6.format(threshold.getRuntimeSensitivityThresholdInPercentage()));

        }

    }

}
