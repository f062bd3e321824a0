/*
 * Builds the rows of an editable sensor-limits list. Even positions 0 to 12 are section headers.
 * The odd positions hold rows for oil-health limits, alarm and warning velocity and temperature
 * limits, two band alarm levels, two band frequency windows, and smart-trend and
 * runtime-sensitivity settings. The constructor takes two threshold records and four oil records,
 * loads range bounds into static fields and prepares number formatters. getView then inflates a
 * fresh row, fills it from the records, colours limits that break the required order red and
 * attaches plus and minus handlers. Each click changes the shared record in place and calls
 * notifyDataSetChanged; setData applies the same steps and redraws only one given view.
 */
package com.melvenia.charilaolaliotis.iAlert.iAlert3.SensorSettings;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3OHSThresholdRecord;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3ThresholdRecord;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3TimestampedRecord;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;
import com.melvenia.charilaolaliotis.iAlert.record.AutoRepeatButton;
import com.melvenia.iAlert.equipactivities.SensorOpenSpace;
import com.norreria.iAlert.R;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

/**
 * The records array given to ArrayAdapter only sets the base count. getCount adds twelve rows to
 * it, and getView chooses content by position alone, never through getItem. All editing is done on
 * the six record fields below, which the handlers change in place. Whoever built the adapter holds
 * those same record objects, so it sees every change.
 */
public class iAlert3OHSThresholdAdapter extends
		ArrayAdapter<iAlert3ThresholdRecord> {

	/**
	 * records[0]. It fills the row under the alarms header (position 3). It is also the only
	 * record used by the band alarm, band window and runtime rows at positions 7, 9, 11 and 13.
	 */
	private iAlert3ThresholdRecord thresholdHighRecord;
	/**
	 * records[1]. It fills the row under the warnings header (position 5). Every velocity and
	 * temperature conflict check compares it with thresholdHighRecord and requires the high value
	 * to stay strictly above this one.
	 */
	private iAlert3ThresholdRecord thresholdLowRecord;
	/**
	 * oilRecords[0]. It holds the upper alarm limit for oil level and the only alarm limit for
	 * water content, dielectric and oil temperature. Each series is addressed by its SeriesType
	 * within this one record.
	 */
	private iAlert3OHSThresholdRecord alarmHighThresholdRecord;
	/**
	 * oilRecords[1]. It holds the upper warning limit for oil level and the warning limit for the
	 * other three oil series. Each of these must stay strictly below the matching value in
	 * alarmHighThresholdRecord.
	 */
	private iAlert3OHSThresholdRecord warningHighThresholdRecord;
	/**
	 * oilRecords[2]. It is read only for oil level, as the lower warning limit. It must sit
	 * strictly below both upper oil-level limits and strictly above alarmLowThresholdRecord.
	 */
	private iAlert3OHSThresholdRecord warningLowThresholdRecord;
	/**
	 * oilRecords[3]. It is read only for oil level, as the lowest limit. The checks require it to
	 * sit strictly below each of the other three oil-level limits.
	 */
	private iAlert3OHSThresholdRecord alarmLowThresholdRecord;
	/**
	 * Used to read string resources: header titles and the text shown in place of a disabled
	 * value.
	 */
	private Context mContext;
	/**
	 * Assigned as the constructor's last step. getView inflates every row through it, so getView
	 * must not run before construction finishes.
	 */
	private LayoutInflater inflater;	
	/**
	 * These formatters are built once by setDecimalFormatters and used by getView and setData. For
	 * the band alarm, band window and runtime rows, getView builds local formatters with the same
	 * patterns, so a format change must be made in both places to keep the text identical.
	 */
	private DecimalFormat decimalFormat1;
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
	 * Digits after the point for velocity text in decimalFormat3: 1.5 prints as 1.50 followed by
	 * the velocity symbol.
	 */
	private final int velocityFractionDigits = 2;
	/**
	 * Supplies the unit symbol appended to each formatted value. showTextViewWithColor receives
	 * the same symbol to know how many trailing characters to leave uncoloured.
	 */
	private UnitsManager um;
	private String devicename;
	/**
	 * Gives the axis labels for the X, Y and Z descriptions on the two velocity rows, looked up
	 * for the iAlert3OHS sensor type.
	 */
	private SensorOpenSpace openSpace;
	private LEPacket packet;
	/**
	 * Loaded once in the constructor and applied to the description and value views of every row
	 * type.
	 */
	private Typeface mFont;
	
	private DBHelper db;
	
	
	/**
	 * These four bounds are static, so every instance of this adapter shares them and the most
	 * recent constructor call decides their values. The band start and stop handlers in getView
	 * and setData wrap inside them.
	 */
	private static Double band1MaxToUse;
	private static Double band1MinToUse;
	private static Double band2MaxToUse;
	private static Double band2MinToUse;
	
	/**
	 * Velocity bounds. Like every bound below they are static and set in the constructor, so a
	 * second adapter replaces the values the first one compares against. Plus on a disabled axis
	 * starts at MIN_VRMS, and minus starts at MAX_VRMS.
	 */
	private static Double MAX_VRMS;
	private static Double MIN_VRMS;
	
	/**
	 * Frequency bounds for the band 1 window. setBandLimits copies them into band1MinToUse and
	 * band1MaxToUse, which the handlers actually read.
	 */
	private static Double MAX_BAND_1;
	private static Double MIN_BAND_1;
	
	/**
	 * Bounds for the two band alarm levels. Band 1 steps by VRMS_DELTA and band 2 by 0.01. Going
	 * past either bound clears the level with null rather than wrapping.
	 */
	private static Double MAX_BAND_1_THRESHOLD;
	private static Double MIN_BAND_1_THRESHOLD;
	private static Double MAX_BAND_2_THRESHOLD;
	private static Double MIN_BAND_2_THRESHOLD;
	
	/**
	 * Frequency bounds for the band 2 window, reached by the handlers only through band2MinToUse
	 * and band2MaxToUse.
	 */
	private static Double MAX_BAND_2;
	private static Double MIN_BAND_2;
	
	/**
	 * Temperature bounds for the two velocity rows. Temperature moves in whole steps and has no
	 * zero test, so a limit of 0 is kept.
	 */
	private static Double MAX_TEMP;
	private static Double MIN_TEMP;
	
	/**
	 * Runtime sensitivity bounds in percent. Stepping past either end wraps to the opposite end;
	 * this setting has no disabled state.
	 */
	private static Double MAX_RUNNING_THRESHOLD;
	private static Double MIN_RUNNING_THRESHOLD;

	/**
	 * Smart-trend bounds. The value steps by 0.01, is rounded to two places and wraps at both ends
	 * in the same way as runtime sensitivity.
	 */
	private static Double MAX_SMART_TREND_THRESHOLD;
	private static Double MIN_SMART_TREND_THRESHOLD;
	
	/**
	 * Oil-level bounds shared by all four oil-level limits. Stepping past either end writes null
	 * instead of wrapping or clamping.
	 */
	private static Double MAX_OIL_LEVEL;
	private static Double MIN_OIL_LEVEL;
	
	/**
	 * Water-content bounds for the upper alarm and warning limits, stepped by 1.0.
	 */
	private static Double MAX_OIL_RH;
	private static Double MIN_OIL_RH;
	
	/**
	 * Dielectric bounds. This is the only oil series stepped by 0.1, which matches the one-decimal
	 * decimalFormat9.
	 */
	private static Double MAX_OIL_DIELECTRIC;
	private static Double MIN_OIL_DIELECTRIC;
	
	/**
	 * Oil temperature bounds, stepped by 1.0 and shown as whole numbers through decimalFormat10.
	 */
	private static Double MAX_OIL_TEMP;
	private static Double MIN_OIL_TEMP;
	
	/**
	 * Step for the velocity axes and the band 1 alarm level. The constructor sets it to 0.1 when
	 * UnitsManager reports METRIC and to 0.01 otherwise. Because the field is static, it follows
	 * the unit system in force when the newest adapter was built.
	 */
	private static double VRMS_DELTA;
	private static final double GRMS_DELTA = 0.01;
	/**
	 * The constructor picks one of these two constants for VRMS_DELTA.
	 */
	private static final double VRMS_DELTA_MMS = 0.1;
	private static final double VRMS_DELTA_IPS = 0.01;
	private static final double BAND_DELTA_HZ = 1;
	private static final double RUNTIME_SENSITIVITY_DELTA = 1;
	private static final double OIL_LEVEL_DELTA = 1;
	private static final double OIL_DIELECTRIC_DELTA = .1;
	private static final double OIL_RH_DELTA = 1;
	
	/**
	 * Reads records[0], records[1] and oilRecords[0] to oilRecords[3] by index with no length
	 * check, so a shorter array throws ArrayIndexOutOfBoundsException. A null array throws
	 * NullPointerException. The records are kept by reference and changed in place by the
	 * handlers.
	 */
	public iAlert3OHSThresholdAdapter(Context context, int layout, iAlert3ThresholdRecord[] records, String devicename,SensorOpenSpace openSpace, LEPacket packet, iAlert3OHSThresholdRecord[] oilRecords) {
		// ArrayAdapter keeps the records array as its item list; getCount builds on its size.
		super(context, layout, records);
		// Every branch of getView applies this typeface, so it is loaded before any row can be
		// drawn.
		mFont = (Typeface.createFromAsset(context.getAssets(),  "fonts/BlenderPro-Book.ttf"));
		this.mContext = context;
		// Index 0 becomes the record under the alarms header and index 1 the record under the
		// warnings header.
		this.thresholdHighRecord = records[0];
		this.thresholdLowRecord = records [1];
		this.devicename = devicename;
		this.packet = packet;
		// The four oil records must come in this order: upper alarm, upper warning, lower warning,
		// lower alarm. The red conflict checks depend on that descending order.
		this.alarmHighThresholdRecord = oilRecords[0];
		this.warningHighThresholdRecord = oilRecords[1];
		this.warningLowThresholdRecord = oilRecords[2];
		this.alarmLowThresholdRecord = oilRecords[3];
		// um must exist before setDecimalFormatters runs, because every pattern there is built
		// from a unit symbol it supplies.
		um = new UnitsManager();
		setDecimalFormatters();
		this.openSpace = openSpace;
		db = DBHelper.getInstance();
		// The step is chosen only here. Changing the unit system later leaves VRMS_DELTA as it is
		// until another adapter is constructed.
		if(UnitsManager.getUnitsType() == UnitsManager.UnitsType.METRIC) {
			VRMS_DELTA = VRMS_DELTA_MMS;
		} else {
			VRMS_DELTA = VRMS_DELTA_IPS;
		}
		
		// All bounds are read before any row is drawn. Every handler compares a record value
		// against one of them, and a bound that came back null would throw NullPointerException
		// when unboxed in those comparisons.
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
		MAX_OIL_LEVEL = iAlert3OHSThresholdRecord.getMaxOilLevelThresholdInDefaultUnit();
		MIN_OIL_LEVEL = iAlert3OHSThresholdRecord.getMinOilLevelThresholdInDefaultUnit();
		MAX_OIL_RH = iAlert3OHSThresholdRecord.getMaxRHThresholdInDefaultUnit();
		MIN_OIL_RH = iAlert3OHSThresholdRecord.getMinRHThresholdInDefaultUnit();
		MAX_OIL_DIELECTRIC = iAlert3OHSThresholdRecord.getMaxOilDielectricThresholdInDefaultUnit();
		MIN_OIL_DIELECTRIC = iAlert3OHSThresholdRecord.getMinOilDielectricThresholdInDefaultUnit();
		MAX_OIL_TEMP = iAlert3OHSThresholdRecord.getMaxOilTemperatureThresholdInDefaultUnit();
		MIN_OIL_TEMP = iAlert3OHSThresholdRecord.getMinOilTemperatureThresholdInDefaultUnit();
		// Must run after the band bounds above are loaded, because it copies MAX_BAND_1 and the
		// others into the fields the band handlers read.
		setBandLimits();
		// getContext() returns the context passed to super, the same object kept in mContext.
		inflater = LayoutInflater.from(getContext());
	}

	/**
	 * Builds the formatters. Each pattern is an integer part followed by a quoted literal suffix,
	 * so the unit text is printed as written and never read as pattern symbols. The digit settings
	 * applied after construction override what the ### pattern would imply. DecimalFormat rounds
	 * half-even by default, which decides how values ending in 5 are cut.
	 */
	private void setDecimalFormatters() {
		String formatString = "###" + "' k" + um.defaultFrequencySymbol() + "'";
		decimalFormat1 = new DecimalFormat(formatString);
		decimalFormat1.setMaximumFractionDigits(0);
		// decimalFormat2 formats the band start and stop values. It shows no digits after the
		// point, and setData's band window branches depend on that.
		formatString = "###" + "' " + um.defaultFrequencySymbol() + "'";
		decimalFormat2 = new DecimalFormat(formatString);
		decimalFormat2.setMaximumFractionDigits(0);
		// decimalFormat3 always prints two decimals and a leading zero: 0.5 becomes 0.50, and
		// 0.125 becomes 0.12 under half-even rounding. setData uses it for the velocity axes and
		// the band 1 alarm level.
		formatString = "###" + "' " + um.defaultVelocitySymbol() + "'";
		decimalFormat3 = new DecimalFormat(formatString);
		decimalFormat3.setMaximumFractionDigits(velocityFractionDigits);
		decimalFormat3.setMinimumFractionDigits(velocityFractionDigits);
		decimalFormat3.setMinimumIntegerDigits(1);
		// Has the same digit rules as decimalFormat3 but the acceleration symbol. setData uses it
		// for the band 2 alarm level and the smart-trend value.
		formatString = "###" + "' " + um.defaultAccelerationSymbol() + "'";
		decimalFormat4 = new DecimalFormat(formatString);
		decimalFormat4.setMaximumFractionDigits(2);
		decimalFormat4.setMinimumFractionDigits(2);
		decimalFormat4.setMinimumIntegerDigits(1);
		// Temperatures print as whole numbers. Under half-even rounding 21.5 prints as 22 and 22.5
		// also prints as 22.
		formatString = "###" + "' " + um.defaultTemperatureSymbol() + "'";
		decimalFormat5 = new DecimalFormat(formatString);
		decimalFormat5.setMaximumFractionDigits(0);
		decimalFormat5.setMinimumFractionDigits(0);
		decimalFormat5.setMinimumIntegerDigits(1);
		// The percent sign is quoted, so DecimalFormat treats it as plain text and does not
		// multiply by 100: 35.0 prints as "35 %". Without the quotes it would print 3500 %.
		formatString = "###" + "' %'";
		decimalFormat6 = new DecimalFormat(formatString);
		decimalFormat6.setMaximumFractionDigits(0);
		// decimalFormat7 prints oil-level limits as whole numbers, which matches their 1.0 step.
		formatString = "###" + "' " + um.defaultOilLevelSymbol() + "'";
		decimalFormat7 = new DecimalFormat(formatString);
		decimalFormat7.setMaximumFractionDigits(0);
		decimalFormat7.setMinimumFractionDigits(0);
		decimalFormat7.setMinimumIntegerDigits(1);
		// decimalFormat8 prints water-content limits as whole numbers, which matches their 1.0
		// step.
		formatString = "###" + "' " + um.defaultOilWaterSymbol() + "'";
		decimalFormat8 = new DecimalFormat(formatString);
		decimalFormat8.setMaximumFractionDigits(0);
		decimalFormat8.setMinimumFractionDigits(0);
		decimalFormat8.setMinimumIntegerDigits(1);
		// decimalFormat9 keeps exactly one decimal, which matches the 0.1 dielectric step: 2.3
		// prints as 2.3 and 2 prints as 2.0.
		formatString = "###" + "' " + um.defaultOilDielectricSymbol() + "'";
		decimalFormat9 = new DecimalFormat(formatString);
		decimalFormat9.setMaximumFractionDigits(1);
		decimalFormat9.setMinimumFractionDigits(1);
		decimalFormat9.setMinimumIntegerDigits(1);
		// decimalFormat10 prints oil temperature limits as whole numbers, with at least one
		// integer digit so 0 shows as 0.
		formatString = "###" + "' " + um.defaultOilTemperatureSymbol() + "'";
		decimalFormat10 = new DecimalFormat(formatString);
		decimalFormat10.setMaximumFractionDigits(0);
		decimalFormat10.setMinimumFractionDigits(0);
		decimalFormat10.setMinimumIntegerDigits(1);
	}
	
	/**
	 * Copies the band bounds into the fields that the band start and stop handlers read. Those
	 * handlers never read MAX_BAND_1 or the other band bounds directly.
	 */
	private void setBandLimits() {
		band1MaxToUse = MAX_BAND_1;
		band1MinToUse = MIN_BAND_1;
		band2MaxToUse = MAX_BAND_2;
		band2MinToUse = MIN_BAND_2;
	}
	
	/**
	 * Adds twelve rows to the record count. With the two records the constructor needs, the list
	 * has 14 rows, numbered 0 to 13. getView's last else branch draws position 13, and any higher
	 * position, as a runtime row.
	 */
	@Override
	public int getCount() {
		return super.getCount() + 12;
	}

    /**
     * Inflates a new row on every call and never reads convertView, so holders and listeners are
     * rebuilt each time. The first if chain chooses a layout and holder by position. The second
     * chain fills in values, marks conflicts and attaches handlers for the same position. Both
     * chains must group the positions the same way.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Declared as the base type. The oil, band and runtime branches store a subclass here, and
        // the second chain casts back to it. Those casts hold only while both chains agree on
        // which positions get which holder.
        Viewholder holder = null;
        View rowView;

        // Even positions 0 to 12 are section headers; odd positions are editor rows.
        if((position == 0) || (position == 2) || (position == 4) || (position == 6) || (position == 8) || (position == 10) || (position == 12))
        {
            //create a listheader row
            rowView = inflater.inflate(R.layout.listheader, parent, false);
            // Headers use the base Viewholder, which carries the title and button fields.
            holder = new Viewholder();

            // Only these two fields are set for a header. All other Viewholder fields stay null on
            // header rows.
            holder.headerTitleLabel = (TextView)rowView.findViewById(R.id.textlist_header);
            holder.headerButton = (Button)rowView.findViewById(R.id.scanheaderbutton);
        }
        else if (position == 1)
        {
            //create an oil health thresholds row
            rowView = inflater.inflate(R.layout.oil_health_threshold_row_registration, parent, false);
            // The oil row needs the OilViewholder fields. castHolder only saves repeating the cast
            // while the views are looked up.
            holder = new OilViewholder();
            final OilViewholder castHolder = (OilViewholder)holder;

            // Each oil limit has four views: description, value, plus and minus. The IDs must
            // exist in the oil layout, or findViewById returns null and the setTypeface calls
            // below throw.
            castHolder.oilLevelHighAlarmDescription = (TextView) rowView.findViewById(R.id.oil_level_high_alarm_desc);
            castHolder.oilLevelHighAlarmValue = (TextView) rowView.findViewById(R.id.oil_level_high_alarm_val);
            castHolder.oilLevelHighAlarmPlus = (ImageButton) rowView.findViewById(R.id.oil_level_high_alarm_plus);
            castHolder.oilLevelHighAlarmMinus = (ImageButton) rowView.findViewById(R.id.oil_level_high_alarm_minus);
            castHolder.oilLevelHighWarningDescription = (TextView) rowView.findViewById(R.id.oil_level_high_warning_desc);
            castHolder.oilLevelHighWarningValue = (TextView) rowView.findViewById(R.id.oil_level_high_warning_val);
            castHolder.oilLevelHighWarningPlus = (ImageButton) rowView.findViewById(R.id.oil_level_high_warning_plus);
            castHolder.oilLevelHighWarningMinus = (ImageButton) rowView.findViewById(R.id.oil_level_high_warning_minus);
            castHolder.oilLevelLowAlarmDescription = (TextView) rowView.findViewById(R.id.oil_level_low_alarm_desc);
            castHolder.oilLevelLowAlarmValue = (TextView) rowView.findViewById(R.id.oil_level_low_alarm_val);
            castHolder.oilLevelLowAlarmPlus = (ImageButton) rowView.findViewById(R.id.oil_level_low_alarm_plus);
            castHolder.oilLevelLowAlarmMinus = (ImageButton) rowView.findViewById(R.id.oil_level_low_alarm_minus);
            castHolder.oilLevelLowWarningDescription = (TextView) rowView.findViewById(R.id.oil_level_low_warning_desc);
            castHolder.oilLevelLowWarningValue = (TextView) rowView.findViewById(R.id.oil_level_low_warning_val);
            castHolder.oilLevelLowWarningPlus = (ImageButton) rowView.findViewById(R.id.oil_level_low_warning_plus);
            castHolder.oilLevelLowWarningMinus = (ImageButton) rowView.findViewById(R.id.oil_level_low_warning_minus);
            castHolder.oilRHAlarmDescription = (TextView) rowView.findViewById(R.id.oil_rh_alarm_desc);
            castHolder.oilRHAlarmValue = (TextView) rowView.findViewById(R.id.oil_rh_alarm_val);
            castHolder.oilRHAlarmPlus = (ImageButton) rowView.findViewById(R.id.oil_rh_alarm_plus);
            castHolder.oilRHAlarmMinus = (ImageButton) rowView.findViewById(R.id.oil_rh_alarm_minus);
            castHolder.oilRHWarningDescription = (TextView) rowView.findViewById(R.id.oil_rh_warning_desc);
            castHolder.oilRHWarningValue = (TextView) rowView.findViewById(R.id.oil_rh_warning_val);
            castHolder.oilRHWarningPlus = (ImageButton) rowView.findViewById(R.id.oil_rh_warning_plus);
            castHolder.oilRHWarningMinus = (ImageButton) rowView.findViewById(R.id.oil_rh_warning_minus);
            castHolder.oilDielectricAlarmDescription = (TextView) rowView.findViewById(R.id.oil_dielectric_alarm_desc);
            castHolder.oilDielectricAlarmValue = (TextView) rowView.findViewById(R.id.oil_dielectric_alarm_val);
            castHolder.oilDielectricAlarmPlus = (ImageButton) rowView.findViewById(R.id.oil_dielectric_alarm_plus);
            castHolder.oilDielectricAlarmMinus = (ImageButton) rowView.findViewById(R.id.oil_dielectric_alarm_minus);
            castHolder.oilDielectricWarningDescription = (TextView) rowView.findViewById(R.id.oil_dielectric_warning_desc);
            castHolder.oilDielectricWarningValue = (TextView) rowView.findViewById(R.id.oil_dielectric_warning_val);
            castHolder.oilDielectricWarningPlus = (ImageButton) rowView.findViewById(R.id.oil_dielectric_warning_plus);
            castHolder.oilDielectricWarningMinus = (ImageButton) rowView.findViewById(R.id.oil_dielectric_warning_minus);
            castHolder.oilTemperatureAlarmDescription = (TextView) rowView.findViewById(R.id.oil_temperature_alarm_desc);
            castHolder.oilTemperatureAlarmValue = (TextView) rowView.findViewById(R.id.oil_temperature_alarm_val);
            castHolder.oilTemperatureAlarmPlus = (ImageButton) rowView.findViewById(R.id.oil_temperature_alarm_plus);
            castHolder.oilTemperatureAlarmMinus = (ImageButton) rowView.findViewById(R.id.oil_temperature_alarm_minus);
            castHolder.oilTemperatureWarningDescription = (TextView) rowView.findViewById(R.id.oil_temperature_warning_desc);
            castHolder.oilTemperatureWarningValue = (TextView) rowView.findViewById(R.id.oil_temperature_warning_val);
            castHolder.oilTemperatureWarningPlus = (ImageButton) rowView.findViewById(R.id.oil_temperature_warning_plus);
            castHolder.oilTemperatureWarningMinus = (ImageButton) rowView.findViewById(R.id.oil_temperature_warning_minus);

            // Only the description and value text views get the custom font; the plus and minus
            // ImageButtons have no text to style.
            castHolder.oilLevelHighAlarmDescription.setTypeface(mFont);
            castHolder.oilLevelHighAlarmValue.setTypeface(mFont);
            castHolder.oilLevelHighWarningDescription.setTypeface(mFont);
            castHolder.oilLevelHighWarningValue.setTypeface(mFont);
            castHolder.oilLevelLowAlarmDescription.setTypeface(mFont);
            castHolder.oilLevelLowAlarmValue.setTypeface(mFont);
            castHolder.oilLevelLowWarningDescription.setTypeface(mFont);
            castHolder.oilLevelLowWarningValue.setTypeface(mFont);
            castHolder.oilRHAlarmDescription.setTypeface(mFont);
            castHolder.oilRHAlarmValue.setTypeface(mFont);
            castHolder.oilRHWarningDescription.setTypeface(mFont);
            castHolder.oilRHWarningValue.setTypeface(mFont);
            castHolder.oilDielectricAlarmDescription.setTypeface(mFont);
            castHolder.oilDielectricAlarmValue.setTypeface(mFont);
            castHolder.oilDielectricWarningDescription.setTypeface(mFont);
            castHolder.oilDielectricWarningValue.setTypeface(mFont);
            castHolder.oilTemperatureAlarmDescription.setTypeface(mFont);
            castHolder.oilTemperatureAlarmValue.setTypeface(mFont);
            castHolder.oilTemperatureWarningDescription.setTypeface(mFont);
            castHolder.oilTemperatureWarningValue.setTypeface(mFont);
        }
        else if ((position == 3) || (position == 5))
        {
            //create a velocity thresholds row
            rowView = inflater.inflate(R.layout.threshold_row_registration, parent, false);
            // Positions 3 and 5 share one layout. The record chosen in the second chain decides
            // whether the row shows alarm or warning values.
            holder = new Viewholder();

            holder.descriptionX = (TextView)rowView.findViewById(R.id.vrmsx_desc);
            // The axis descriptions are set from openSpace for the iAlert3OHS sensor type, not
            // taken from the layout. The temperature description keeps whatever text the layout
            // gives it.
            holder.descriptionX.setText(openSpace.getXLabel(ITTPeripheral.SensorType.iAlert3OHS));
            holder.valueX = (TextView)rowView.findViewById(R.id.vrmsx_val);
            holder.plusX = (ImageButton)rowView.findViewById(R.id.vrmsx_plus);
            holder.minusX = (ImageButton)rowView.findViewById(R.id.vrmsx_minus);
            holder.descriptionY = (TextView)rowView.findViewById(R.id.vrmsy_desc);
            holder.descriptionY.setText(openSpace.getYLabel(ITTPeripheral.SensorType.iAlert3OHS));
            holder.valueY = (TextView)rowView.findViewById(R.id.vrmsy_val);
            holder.plusY = (ImageButton)rowView.findViewById(R.id.vrmsy_plus);
            holder.minusY = (ImageButton)rowView.findViewById(R.id.vrmsy_minus);
            holder.descriptionZ = (TextView)rowView.findViewById(R.id.vrmsz_desc);
            holder.descriptionZ.setText(openSpace.getZLabel(ITTPeripheral.SensorType.iAlert3OHS));
            holder.valueZ = (TextView)rowView.findViewById(R.id.vrmsz_val);
            holder.plusZ = (ImageButton)rowView.findViewById(R.id.vrmsz_plus);
            holder.minusZ = (ImageButton)rowView.findViewById(R.id.vrmsz_minus);
            holder.descriptionT = (TextView)rowView.findViewById(R.id.temp_desc);
            holder.valueT = (TextView)rowView.findViewById(R.id.temp_val);
            holder.plusT = (ImageButton)rowView.findViewById(R.id.temp_plus);
            holder.minusT = (ImageButton)rowView.findViewById(R.id.temp_minus);

            // Every description and value view on this row gets the custom font before any value
            // text is set.
            holder.descriptionX.setTypeface(mFont);
            holder.descriptionY.setTypeface(mFont);
            holder.descriptionZ.setTypeface(mFont);
            holder.valueX.setTypeface(mFont);
            holder.valueY.setTypeface(mFont);
            holder.valueZ.setTypeface(mFont);
            holder.descriptionT.setTypeface(mFont);
            holder.valueT.setTypeface(mFont);
        }
        else if (position == 7)
        {
            //create a band alarms row
            rowView = inflater.inflate(R.layout.ialert3_band_alarms_configuration, parent, false);
            // The band alarm, band 1 and band 2 rows all use BandsViewholder, but each fills a
            // separate group of its fields. Fields from the other groups stay null on a given row.
            holder = new BandsViewholder();
            final BandsViewholder castHolder = (BandsViewholder)holder;

            // Only the band alarm fields are looked up here. Both levels are later read from
            // thresholdHighRecord.
            castHolder.lowBandThreshold = (TextView)rowView.findViewById(R.id.low_band_threshold);
            castHolder.lowBandThresholdValue = (TextView)rowView.findViewById(R.id.low_band_threshold_value);
            castHolder.lowBandThresholdPlus = (ImageButton)rowView.findViewById(R.id.low_band_threshold_plus);
            castHolder.lowBandThresholdMinus = (ImageButton)rowView.findViewById(R.id.low_band_threshold_minus);
            castHolder.highBandThreshold = (TextView)rowView.findViewById(R.id.high_band_threshold);
            castHolder.highBandThresholdValue = (TextView)rowView.findViewById(R.id.high_band_threshold_value);
            castHolder.highBandThresholdPlus = (ImageButton)rowView.findViewById(R.id.high_band_threshold_plus);
            castHolder.highBandThresholdMinus = (ImageButton)rowView.findViewById(R.id.high_band_threshold_minus);

            castHolder.lowBandThreshold.setTypeface(mFont);
            castHolder.lowBandThresholdValue.setTypeface(mFont);
            castHolder.highBandThreshold.setTypeface(mFont);
            castHolder.highBandThresholdValue.setTypeface(mFont);
        }
        else if (position == 9)
        {
            //create a band 1 configuration row
            rowView = inflater.inflate(R.layout.ialert3_velocity_band_configuration, parent, false);
            // Only the band 1 start and stop fields are set on this row. setData reads
            // lowBandStartValue or lowBandStopValue from this holder to colour both ends of the
            // window.
            holder = new BandsViewholder();
            final BandsViewholder castHolder = (BandsViewholder)holder;

            // The low_band_* IDs must exist in the velocity band layout for the second chain's
            // band 1 branch to work.
            castHolder.lowBandStart = (TextView)rowView.findViewById(R.id.low_band_start);
            castHolder.lowBandStartValue = (TextView)rowView.findViewById(R.id.low_band_start_value);
            castHolder.lowBandStartPlus = (ImageButton)rowView.findViewById(R.id.low_band_start_plus);
            castHolder.lowBandStartMinus = (ImageButton)rowView.findViewById(R.id.low_band_start_minus);
            castHolder.lowBandStop = (TextView)rowView.findViewById(R.id.low_band_stop);
            castHolder.lowBandStopValue = (TextView)rowView.findViewById(R.id.low_band_stop_value);
            castHolder.lowBandStopPlus = (ImageButton)rowView.findViewById(R.id.low_band_stop_plus);
            castHolder.lowBandStopMinus = (ImageButton)rowView.findViewById(R.id.low_band_stop_minus);

            castHolder.lowBandStart.setTypeface(mFont);
            castHolder.lowBandStartValue.setTypeface(mFont);
            castHolder.lowBandStop.setTypeface(mFont);
            castHolder.lowBandStopValue.setTypeface(mFont);
        }
        else if (position == 11)
        {
            //create a band 2 configuration row
            rowView = inflater.inflate(R.layout.ialert3_acceleration_band_configuration, parent, false);
            // Only the band 2 start and stop fields are set here. setData reads highBandStartValue
            // or highBandStopValue from this holder in the same way as for band 1.
            holder = new BandsViewholder();
            final BandsViewholder castHolder = (BandsViewholder)holder;

            // The high_band_* IDs must exist in the acceleration band layout.
            castHolder.highBandStart = (TextView)rowView.findViewById(R.id.high_band_start);
            castHolder.highBandStartValue = (TextView)rowView.findViewById(R.id.high_band_start_value);
            castHolder.highBandStartPlus = (ImageButton)rowView.findViewById(R.id.high_band_start_plus);
            castHolder.highBandStartMinus = (ImageButton)rowView.findViewById(R.id.high_band_start_minus);
            castHolder.highBandStop = (TextView)rowView.findViewById(R.id.high_band_stop);
            castHolder.highBandStopValue = (TextView)rowView.findViewById(R.id.high_band_stop_value);
            castHolder.highBandStopPlus = (ImageButton)rowView.findViewById(R.id.high_band_stop_plus);
            castHolder.highBandStopMinus = (ImageButton)rowView.findViewById(R.id.high_band_stop_minus);

            castHolder.highBandStart.setTypeface(mFont);
            castHolder.highBandStartValue.setTypeface(mFont);
            castHolder.highBandStop.setTypeface(mFont);
            castHolder.highBandStopValue.setTypeface(mFont);
        }
        else
        {
            //create a runtime configuration row
            rowView = inflater.inflate(R.layout.ialert3_runtime_row_configuration, parent, false);
            // Reached for position 13 and any higher position, because the chain ends in a bare
            // else rather than a test for 13.
            holder = new RuntimeViewholder();
            final RuntimeViewholder castHolder = (RuntimeViewholder)holder;

            // The smart-trend and runtime-sensitivity views each get a description, a value and
            // plus and minus buttons.
            castHolder.smartTrendDescription = (TextView)rowView.findViewById(R.id.smart_trend_desc);
            castHolder.smartTrendValue = (TextView)rowView.findViewById(R.id.smart_trend_val);
            castHolder.smartTrendPlus = (ImageButton)rowView.findViewById(R.id.smart_trend_plus);
            castHolder.smartTrendMinus = (ImageButton)rowView.findViewById(R.id.smart_trend_minus);
            castHolder.runtimeSensitivityDescription = (TextView)rowView.findViewById(R.id.runtime_sensitivity_desc);
            castHolder.runtimeSensitivityValue = (TextView)rowView.findViewById(R.id.runtime_sensitivity_val);
            castHolder.runtimeSensitivityPlus = (ImageButton)rowView.findViewById(R.id.runtime_sensitivity_plus);
            castHolder.runtimeSensitivityMinus = (ImageButton)rowView.findViewById(R.id.runtime_sensitivity_minus);

            // Only description and value views get the custom font, as in the other rows.
            castHolder.smartTrendDescription.setTypeface(mFont);
            castHolder.runtimeSensitivityDescription.setTypeface(mFont);
            castHolder.smartTrendValue.setTypeface(mFont);
            castHolder.runtimeSensitivityValue.setTypeface(mFont);
        }

        // The holder is stored as the row's tag. The AutoRepeatButton registrations below also
        // receive it, and setData casts the holder it is given to the subclass for the row.
        rowView.setTag(holder);

        // This is the same header test as in the first chain. Keep the two lists identical, or a
        // header position will reach an editor branch holding the wrong holder type.
        if((position == 0) || (position == 2) || (position == 4) || (position == 6) || (position == 8) || (position == 10) || (position == 12))
        {
            //set listheader texts
            if(position == 0)
            {
                // Header order from the top: oil health, alarms (row 3), warnings (row 5), band
                // alarms (row 7), low band configuration (row 9), high band configuration (row 11)
                // and runtime configuration (row 13).
                holder.headerTitleLabel.setText(mContext.getResources().getString(R.string.oil_health_thresholds));
            }
            else if(position == 2)
            {
                // The alarms header sits above position 3, the row that edits thresholdHighRecord.
                holder.headerTitleLabel.setText(mContext.getResources().getString(R.string.alarms));
            }
            else if(position == 4)
            {
                // The warnings header sits above position 5, the row that edits
                // thresholdLowRecord.
                holder.headerTitleLabel.setText(mContext.getResources().getString(R.string.warnings));
            }
            else if(position == 6)
            {
                // The band alarms header sits above position 7, where both band levels come from
                // thresholdHighRecord.
                holder.headerTitleLabel.setText(mContext.getResources().getString(R.string.band_alarms));
            }
            else if(position == 8)
            {
                // The low band configuration header introduces the band 1 start and stop row.
                holder.headerTitleLabel.setText(mContext.getResources().getString(R.string.low_band_configuration));
            }
            else if((position == 10))
            {
                // The high band configuration header introduces the band 2 start and stop row.
                holder.headerTitleLabel.setText(mContext.getResources().getString(R.string.high_band_configuration));
            }
            else
            {
                // The bare else covers position 12, the last even position in the header test.
                holder.headerTitleLabel.setText(mContext.getResources().getString(R.string.asset_runtime_configuration));
            }

            // The header button from the shared layout is hidden. INVISIBLE, unlike GONE, keeps
            // its space, so all header rows line up the same way.
            holder.headerButton.setVisibility(View.INVISIBLE);
        }
        else if (position == 1) // fill in values for oil health thresholds
        {
            // A series that is not enabled shows the disabled string instead of a number. Each
            // conflict check below skips any pair where either side is not enabled.
            if(!alarmHighThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL))
            {
                ((OilViewholder)holder).oilLevelHighAlarmValue.setText(mContext.getResources().getString(R.string.disabled));
            }
            else
            {
                ((OilViewholder)holder).oilLevelHighAlarmValue.setText(decimalFormat7.format(alarmHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL)));
            }

            // The upper warning value for oil level comes from oilRecords[1] and uses the same
            // whole-number format as the upper alarm.
            if(!warningHighThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL))
            {
                ((OilViewholder)holder).oilLevelHighWarningValue.setText(mContext.getResources().getString(R.string.disabled));
            }
            else
            {
                ((OilViewholder)holder).oilLevelHighWarningValue.setText(decimalFormat7.format(warningHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL)));
            }

            // The two lower oil-level values come from oilRecords[3] (alarm) and oilRecords[2]
            // (warning). Only oil level uses these two records.
            if(!alarmLowThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL))
            {
                ((OilViewholder)holder).oilLevelLowAlarmValue.setText(mContext.getResources().getString(R.string.disabled));
            }
            else
            {
                ((OilViewholder)holder).oilLevelLowAlarmValue.setText(decimalFormat7.format(alarmLowThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL)));
            }

            // The lower warning is formatted with decimalFormat7, like every other oil-level
            // value.
            if(!warningLowThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL))
            {
                ((OilViewholder)holder).oilLevelLowWarningValue.setText(mContext.getResources().getString(R.string.disabled));
            }
            else
            {
                ((OilViewholder)holder).oilLevelLowWarningValue.setText(decimalFormat7.format(warningLowThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL)));
            }

            // Water content, dielectric and oil temperature have only upper limits. Both are read
            // from the alarm-high and warning-high records under their own SeriesType.
            if(!alarmHighThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT))
            {
                ((OilViewholder)holder).oilRHAlarmValue.setText(mContext.getResources().getString(R.string.disabled));
            }
            else
            {
                ((OilViewholder)holder).oilRHAlarmValue.setText(decimalFormat8.format(alarmHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT)));
            }

            // The water-content warning comes from oilRecords[1] and is printed as a whole number.
            if(!warningHighThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT))
            {
                ((OilViewholder)holder).oilRHWarningValue.setText(mContext.getResources().getString(R.string.disabled));
            }
            else
            {
                ((OilViewholder)holder).oilRHWarningValue.setText(decimalFormat8.format(warningHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT)));
            }

            // The dielectric values use decimalFormat9, the only oil format that shows a decimal.
            if(!alarmHighThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC))
            {
                ((OilViewholder)holder).oilDielectricAlarmValue.setText(mContext.getResources().getString(R.string.disabled));
            }
            else
            {
                ((OilViewholder)holder).oilDielectricAlarmValue.setText(decimalFormat9.format(alarmHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC)));
            }

            // The dielectric warning shares the one-decimal format, so alarm and warning line up
            // visually.
            if(!warningHighThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC))
            {
                ((OilViewholder)holder).oilDielectricWarningValue.setText(mContext.getResources().getString(R.string.disabled));
            }
            else
            {
                ((OilViewholder)holder).oilDielectricWarningValue.setText(decimalFormat9.format(warningHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC)));
            }

            // The oil temperature values use decimalFormat10, which prints whole numbers.
            if(!alarmHighThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE))
            {
                ((OilViewholder)holder).oilTemperatureAlarmValue.setText(mContext.getResources().getString(R.string.disabled));
            }
            else
            {
                ((OilViewholder)holder).oilTemperatureAlarmValue.setText(decimalFormat10.format(alarmHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE)));
            }

            // This is the last value filled in before the conflict checks below run. Every value
            // text must already be set, because showTextViewWithColor colours the existing text.
            if(!warningHighThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE))
            {
                ((OilViewholder)holder).oilTemperatureWarningValue.setText(mContext.getResources().getString(R.string.disabled));
            }
            else
            {
                ((OilViewholder)holder).oilTemperatureWarningValue.setText(decimalFormat10.format(warningHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE)));
            }

            //ensure OIL_LEVEL thresholds are correct

            //mark conflicting values in red
            if (alarmHighThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) && warningHighThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL))
            {
                // Oil-level limits must fall strictly in this order: alarm high, warning high,
                // warning low, alarm low. This check and the five after it cover all six pairs of
                // the four limits, and equal values count as a conflict. Example: alarm high 80
                // with warning high 80 turns both values red.
                if(alarmHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) <= warningHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL))
                {
                    // The symbol tells showTextViewWithColor how many trailing characters to leave
                    // uncoloured.
                    String aUnit = um.defaultOilLevelSymbol();
                    showTextViewWithColor(((OilViewholder)holder).oilLevelHighAlarmValue, aUnit);
                    showTextViewWithColor(((OilViewholder)holder).oilLevelHighWarningValue, aUnit);
                }
            }

            // Checked only when both lower oil-level limits are enabled; a disabled side skips the
            // check.
            if (alarmLowThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) && warningLowThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL))
            {
                // The lower pair is the other way round: the alarm must stay strictly below the
                // warning. Alarm low 20 with warning low 20, or alarm low 25 with warning low 20,
                // marks both values.
                if(alarmLowThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) >= warningLowThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL))
                {
                    String aUnit = um.defaultOilLevelSymbol();
                    showTextViewWithColor(((OilViewholder)holder).oilLevelLowAlarmValue, aUnit);
                    showTextViewWithColor(((OilViewholder)holder).oilLevelLowWarningValue, aUnit);
                }
            }

            // Checked only when both warning limits for oil level are enabled.
            if (warningHighThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) && warningLowThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL))
            {
                // The upper warning must stay strictly above the lower warning. Warning high 30
                // with warning low 40 colours both warning values.
                if(warningHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) <= warningLowThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL))
                {
                    String aUnit = um.defaultOilLevelSymbol();
                    showTextViewWithColor(((OilViewholder)holder).oilLevelHighWarningValue, aUnit);
                    showTextViewWithColor(((OilViewholder)holder).oilLevelLowWarningValue, aUnit);
                }
            }

            // Crosses the high and low sides, so a bad order is still caught when warning low is
            // disabled.
            if (warningHighThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) && alarmLowThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL))
            {
                // The upper warning must also stay strictly above the lower alarm. Warning high 15
                // with alarm low 15 colours both values.
                if(warningHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) <= alarmLowThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL))
                {
                    String aUnit = um.defaultOilLevelSymbol();
                    showTextViewWithColor(((OilViewholder)holder).oilLevelHighWarningValue, aUnit);
                    showTextViewWithColor(((OilViewholder)holder).oilLevelLowAlarmValue, aUnit);
                }
            }

            // Checked only when alarm high and warning low are both enabled.
            if (alarmHighThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) && warningLowThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL))
            {
                // The upper alarm must stay strictly above the lower warning.
                if(alarmHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) <= warningLowThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL))
                {
                    String aUnit = um.defaultOilLevelSymbol();
                    showTextViewWithColor(((OilViewholder)holder).oilLevelHighAlarmValue, aUnit);
                    showTextViewWithColor(((OilViewholder)holder).oilLevelLowWarningValue, aUnit);
                }
            }

            // This is the widest pair, covering the outer limits of the oil-level range.
            if (alarmHighThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) && alarmLowThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL))
            {
                // The upper alarm must stay strictly above the lower alarm. Alarm high 10 with
                // alarm low 10 colours both alarm values. A view can be coloured by several
                // checks; colouring it again changes nothing.
                if(alarmHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) <= alarmLowThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL))
                {
                    String aUnit = um.defaultOilLevelSymbol();
                    showTextViewWithColor(((OilViewholder)holder).oilLevelHighAlarmValue, aUnit);
                    showTextViewWithColor(((OilViewholder)holder).oilLevelLowAlarmValue, aUnit);
                }
            }

            //ensure OIL_WATER_CONTENT thresholds are correct

            if (alarmHighThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT) && warningHighThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT))
            {
                // Water content has only an upper pair. The alarm must be strictly above the
                // warning, so 60 against 60 or 55 against 60 marks both values.
                if (alarmHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT) <= warningHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT))
                {
                    // The water symbol length decides where the red colour stops in each value
                    // view.
                    String aUnit = um.defaultOilWaterSymbol();
                    showTextViewWithColor(((OilViewholder)holder).oilRHAlarmValue, aUnit);
                    showTextViewWithColor(((OilViewholder)holder).oilRHWarningValue, aUnit);
                }
            }

            //ensure OIL_DIELECTRIC thresholds are correct

            if (alarmHighThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC) && warningHighThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC))
            {
                // Dielectric follows the same upper-pair rule: alarm 2.0 with warning 2.1 marks
                // both values.
                if (alarmHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC) <= warningHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC))
                {
                    String aUnit = um.defaultOilDielectricSymbol();
                    showTextViewWithColor(((OilViewholder)holder).oilDielectricAlarmValue, aUnit);
                    showTextViewWithColor(((OilViewholder)holder).oilDielectricWarningValue, aUnit);
                }
            }

            //ensure OIL_TEMPERATURE thresholds are correct

            if (alarmHighThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE) && warningHighThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE))
            {
                // Oil temperature follows the same upper-pair rule: alarm 70 with warning 75 marks
                // both values.
                if (alarmHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE) <= warningHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE))
                {
                    String aUnit = um.defaultOilTemperatureSymbol();
                    showTextViewWithColor(((OilViewholder)holder).oilTemperatureAlarmValue, aUnit);
                    showTextViewWithColor(((OilViewholder)holder).oilTemperatureWarningValue, aUnit);
                }
            }

            //these can be modified
            ((AutoRepeatButton)(((OilViewholder)holder).oilLevelHighAlarmPlus)).setiAlert3Threshold(alarmHighThresholdRecord, holder, ((OilViewholder) holder).oilLevelHighAlarmValue, this, "OilLevel+");
            ((OilViewholder)holder).oilLevelHighAlarmPlus.setOnClickListener(new View.OnClickListener()
            {
                // Each plus and minus ImageButton is cast to AutoRepeatButton, so the layout must
                // declare that class or the cast throws ClassCastException. The button is
                // registered with the record, holder, value view, this adapter and a feature key
                // that matches a branch of setData. The click listener below handles one tap: it
                // steps the value once and rebuilds the list.
                @Override
                public void onClick(View view)
                {
                    // Plus on a disabled limit starts it at the bottom of the oil-level range.
                    if(!alarmHighThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL))
                    {
                        // The first press after the value was cleared always gives MIN_OIL_LEVEL,
                        // whatever value was stored before.
                        alarmHighThresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL, MIN_OIL_LEVEL);
                    }
                    else
                    {
                        // The stored value is unboxed, so this line is reached only after
                        // isEnabled reported true. The sum is stored without rounding.
                        alarmHighThresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL, alarmHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) + 1.0);

                        // Stepping above MAX_OIL_LEVEL clears the limit instead of clamping. With
                        // a maximum of 100, plus at 100 gives 101 and the value is cleared.
                        if (alarmHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) > MAX_OIL_LEVEL)
                        {
                            // Writing null is how every oil and velocity handler ends the range,
                            // instead of storing a value outside the bounds.
                            alarmHighThresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL, null);
                        }
                    }

                    // Rebuilds every visible row. That redraws this value and reruns all six
                    // oil-level checks, so colours that no longer apply disappear.
                    notifyDataSetChanged();
                }
            });

            ((AutoRepeatButton)(((OilViewholder)holder).oilLevelHighAlarmMinus)).setiAlert3Threshold(alarmHighThresholdRecord, holder, ((OilViewholder) holder).oilLevelHighAlarmValue, this, "OilLevel-");
            ((OilViewholder)holder).oilLevelHighAlarmMinus.setOnClickListener(new View.OnClickListener()
            {
                // Minus on the upper oil-level alarm mirrors the plus handler above, with the ends
                // of the range swapped.
                @Override
                public void onClick(View view)
                {
                    // Minus on a disabled limit starts it at the top of the range, so holding
                    // minus walks down from MAX_OIL_LEVEL.
                    if(!alarmHighThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL))
                    {
                        // The first minus after the value was cleared always gives MAX_OIL_LEVEL.
                        alarmHighThresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL, MAX_OIL_LEVEL);
                    }
                    else
                    {
                        // Subtracts 1.0 from the unboxed value: 57 becomes 56.
                        alarmHighThresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL, alarmHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) - 1.0);

                        // Dropping below MIN_OIL_LEVEL clears the limit. With a minimum of 0,
                        // minus at 0 gives -1 and the value is replaced by null.
                        if (alarmHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) < MIN_OIL_LEVEL)
                        {
                            // Clearing here mirrors the plus handler clearing above MAX_OIL_LEVEL.
                            alarmHighThresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL, null);
                        }
                    }

                    // Rebuilding the list reruns every oil-level pair check against the new upper
                    // alarm.
                    notifyDataSetChanged();
                }
            });

            ((AutoRepeatButton)(((OilViewholder)holder).oilLevelHighWarningPlus)).setiAlert3Threshold(warningHighThresholdRecord, holder, ((OilViewholder) holder).oilLevelHighWarningValue, this, "OilLevel+");
            ((OilViewholder)holder).oilLevelHighWarningPlus.setOnClickListener(new View.OnClickListener()
            {
                // Plus for oilRecords[1]. It follows the same disabled, MIN, step, clear-above-MAX
                // cycle as the upper alarm. The pairs it takes part in are alarm high above it and
                // warning low and alarm low below it.
                @Override
                public void onClick(View view)
                {
                    // isEnabled is checked for OIL_LEVEL only; the other series in this record are
                    // left alone.
                    if(!warningHighThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL))
                    {
                        // This record is shared with the water-content, dielectric and temperature
                        // warnings; only the OIL_LEVEL entry changes.
                        warningHighThresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL, MIN_OIL_LEVEL);
                    }
                    else
                    {
                        // Raising the upper warning can create a conflict with alarm high. The
                        // rebuild below colours both values when they become equal.
                        warningHighThresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL, warningHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) + 1.0);

                        // Stepping past MAX_OIL_LEVEL clears the upper warning, which also drops
                        // its three pair checks from the next rebuild.
                        if (warningHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) > MAX_OIL_LEVEL)
                        {
                            warningHighThresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL, null);
                        }
                    }

                    notifyDataSetChanged();
                }
            });

            ((AutoRepeatButton)(((OilViewholder)holder).oilLevelHighWarningMinus)).setiAlert3Threshold(warningHighThresholdRecord, holder, ((OilViewholder) holder).oilLevelHighWarningValue, this, "OilLevel-");
            ((OilViewholder)holder).oilLevelHighWarningMinus.setOnClickListener(new View.OnClickListener()
            {
                // Minus for the upper oil-level warning. Lowering it risks crossing warning low or
                // alarm low, both of which the rebuild rechecks.
                @Override
                public void onClick(View view)
                {
                    // A disabled upper warning restarts from the top of the range on minus.
                    if(!warningHighThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL))
                    {
                        // Starting from MAX_OIL_LEVEL means the first press lands above any
                        // enabled alarm high that is lower, and the rebuild colours that pair.
                        warningHighThresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL, MAX_OIL_LEVEL);
                    }
                    else
                    {
                        // One whole step down: 41 becomes 40.
                        warningHighThresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL, warningHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) - 1.0);

                        // Falling below MIN_OIL_LEVEL clears the value rather than wrapping to the
                        // maximum.
                        if (warningHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) < MIN_OIL_LEVEL)
                        {
                            warningHighThresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL, null);
                        }
                    }

                    notifyDataSetChanged();
                }
            });

            ((AutoRepeatButton)(((OilViewholder)holder).oilLevelLowAlarmPlus)).setiAlert3Threshold(alarmLowThresholdRecord, holder, ((OilViewholder) holder).oilLevelLowAlarmValue, this, "OilLevel+");
            ((OilViewholder)holder).oilLevelLowAlarmPlus.setOnClickListener(new View.OnClickListener()
            {
                // Plus for the lowest oil-level limit, oilRecords[3]. Raising it can cross warning
                // low, warning high or alarm high, each of which has its own check in the rebuild.
                @Override
                public void onClick(View view)
                {
                    // A disabled lower alarm starts at MIN_OIL_LEVEL, the end of the range where
                    // this limit is expected to sit.
                    if(!alarmLowThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL))
                    {
                        // The first press after the value was cleared gives MIN_OIL_LEVEL even if
                        // the value before clearing was near the top.
                        alarmLowThresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL, MIN_OIL_LEVEL);
                    }
                    else
                    {
                        // Whole step up: 19 becomes 20. This would conflict with a lower warning
                        // of 20, since the alarm must be strictly below it.
                        alarmLowThresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL, alarmLowThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) + 1.0);

                        // Above MAX_OIL_LEVEL the lower alarm is cleared in the same way as the
                        // upper limits.
                        if (alarmLowThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) > MAX_OIL_LEVEL)
                        {
                            alarmLowThresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL, null);
                        }
                    }

                    notifyDataSetChanged();
                }
            });

            ((AutoRepeatButton)(((OilViewholder)holder).oilLevelLowAlarmMinus)).setiAlert3Threshold(alarmLowThresholdRecord, holder, ((OilViewholder) holder).oilLevelLowAlarmValue, this, "OilLevel-");
            ((OilViewholder)holder).oilLevelLowAlarmMinus.setOnClickListener(new View.OnClickListener()
            {
                // Minus for the lower oil-level alarm, the mirror of the plus handler above.
                @Override
                public void onClick(View view)
                {
                    // A disabled lower alarm restarts at MAX_OIL_LEVEL on minus, which puts it
                    // above every other enabled oil-level limit until it is stepped down.
                    if (!alarmLowThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL))
                    {
                        // The first minus after the value was cleared gives MAX_OIL_LEVEL.
                        alarmLowThresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL, MAX_OIL_LEVEL);
                    }
                    else
                    {
                        // Whole step down: 12 becomes 11.
                        alarmLowThresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL, alarmLowThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) - 1.0);

                        // Below MIN_OIL_LEVEL the lower alarm is cleared, so holding minus at the
                        // bottom turns the limit off.
                        if (alarmLowThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) < MIN_OIL_LEVEL)
                        {
                            alarmLowThresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL, null);
                        }
                    }

                    notifyDataSetChanged();
                }
            });

            ((AutoRepeatButton)(((OilViewholder)holder).oilLevelLowWarningPlus)).setiAlert3Threshold(warningLowThresholdRecord, holder, ((OilViewholder) holder).oilLevelLowWarningValue, this, "OilLevel+");
            ((OilViewholder)holder).oilLevelLowWarningPlus.setOnClickListener(new View.OnClickListener()
            {
                // Plus for the lower warning, oilRecords[2]. It must stay strictly below both
                // upper limits and strictly above alarm low.
                @Override
                public void onClick(View view)
                {
                    // Only the OIL_LEVEL series is checked; the other series of oilRecords[2] are
                    // never shown in this adapter.
                    if(!warningLowThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL))
                    {
                        // The first press after the value was cleared gives MIN_OIL_LEVEL. That
                        // sits at or below any enabled alarm low, which the rebuild then colours.
                        warningLowThresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL, MIN_OIL_LEVEL);
                    }
                    else
                    {
                        // Whole step up: 24 becomes 25.
                        warningLowThresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL, warningLowThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) + 1.0);

                        // Above MAX_OIL_LEVEL the lower warning is cleared rather than wrapped.
                        if (warningLowThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) > MAX_OIL_LEVEL)
                        {
                            warningLowThresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL, null);
                        }
                    }

                    notifyDataSetChanged();
                }
            });

            ((AutoRepeatButton)(((OilViewholder)holder).oilLevelLowWarningMinus)).setiAlert3Threshold(warningLowThresholdRecord, holder, ((OilViewholder) holder).oilLevelLowWarningValue, this, "OilLevel-");
            ((OilViewholder)holder).oilLevelLowWarningMinus.setOnClickListener(new View.OnClickListener()
            {
                // Minus for the lower warning. Its checks pair it with alarm low below and both
                // upper limits above.
                @Override
                public void onClick(View view)
                {
                    // A disabled lower warning restarts at MAX_OIL_LEVEL on minus.
                    if (!warningLowThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL))
                    {
                        // Starting at the maximum puts the lower warning at or above both upper
                        // limits, and the rebuild colours those pairs until it is stepped down.
                        warningLowThresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL, MAX_OIL_LEVEL);
                    }
                    else
                    {
                        // Whole step down: 30 becomes 29.
                        warningLowThresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL, warningLowThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) - 1.0);

                        // Below MIN_OIL_LEVEL the lower warning is cleared.
                        if (warningLowThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) < MIN_OIL_LEVEL)
                        {
                            warningLowThresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL, null);
                        }
                    }

                    notifyDataSetChanged();
                }
            });

            ((AutoRepeatButton)(((OilViewholder)holder).oilRHAlarmPlus)).setiAlert3Threshold(alarmHighThresholdRecord, holder, ((OilViewholder) holder).oilRHAlarmValue, this, "OilRH+");
            ((OilViewholder)holder).oilRHAlarmPlus.setOnClickListener(new View.OnClickListener()
            {
                // Plus for the water-content alarm in oilRecords[0]. That record also holds the
                // oil-level, dielectric and temperature alarms, so each handler touches only its
                // own SeriesType.
                @Override
                public void onClick(View view)
                {
                    // A cleared water-content alarm starts at MIN_OIL_RH.
                    if(!alarmHighThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT))
                    {
                        // The first press after the value was cleared gives MIN_OIL_RH.
                        alarmHighThresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT, MIN_OIL_RH);
                    }
                    else
                    {
                        // Whole step up: 44 becomes 45.
                        alarmHighThresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT, alarmHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT) + 1.0);

                        // With a maximum of 100, plus at 100 gives 101 and clears the alarm.
                        if (alarmHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT) > MAX_OIL_RH)
                        {
                            alarmHighThresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT, null);
                        }
                    }

                    notifyDataSetChanged();
                }
            });

            ((AutoRepeatButton)(((OilViewholder)holder).oilRHAlarmMinus)).setiAlert3Threshold(alarmHighThresholdRecord, holder, ((OilViewholder) holder).oilRHAlarmValue, this, "OilRH-");
            ((OilViewholder)holder).oilRHAlarmMinus.setOnClickListener(new View.OnClickListener()
            {
                // Minus for the water-content alarm, mirroring the plus handler.
                @Override
                public void onClick(View view)
                {
                    // A cleared water-content alarm starts from MAX_OIL_RH on minus.
                    if(!alarmHighThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT))
                    {
                        // The first minus after the value was cleared gives MAX_OIL_RH.
                        alarmHighThresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT, MAX_OIL_RH);
                    }
                    else
                    {
                        // Whole step down: 45 becomes 44. If the warning is also 44, the rebuild
                        // colours both.
                        alarmHighThresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT, alarmHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT) - 1.0);

                        // Below MIN_OIL_RH the alarm is cleared, which also drops the
                        // water-content pair check.
                        if (alarmHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT) < MIN_OIL_RH)
                        {
                            alarmHighThresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT, null);
                        }
                    }

                    notifyDataSetChanged();
                }
            });

            ((AutoRepeatButton)(((OilViewholder)holder).oilRHWarningPlus)).setiAlert3Threshold(warningHighThresholdRecord, holder, ((OilViewholder) holder).oilRHWarningValue, this, "OilRH+");
            ((OilViewholder)holder).oilRHWarningPlus.setOnClickListener(new View.OnClickListener()
            {
                // Plus for the water-content warning in oilRecords[1]. Its only check is that it
                // stays strictly below the alarm.
                @Override
                public void onClick(View view)
                {
                    // A cleared warning starts at MIN_OIL_RH on plus.
                    if(!warningHighThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT))
                    {
                        warningHighThresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT, MIN_OIL_RH);
                    }
                    else
                    {
                        // Whole step up. Raising the warning to equal the alarm, say 50 and 50,
                        // marks both values on the next rebuild.
                        warningHighThresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT, warningHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT) + 1.0);

                        // Above MAX_OIL_RH the warning is cleared.
                        if (warningHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT) > MAX_OIL_RH)
                        {
                            warningHighThresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT, null);
                        }
                    }

                    notifyDataSetChanged();
                }
            });

            ((AutoRepeatButton)(((OilViewholder)holder).oilRHWarningMinus)).setiAlert3Threshold(warningHighThresholdRecord, holder, ((OilViewholder) holder).oilRHWarningValue, this, "OilRH-");
            ((OilViewholder)holder).oilRHWarningMinus.setOnClickListener(new View.OnClickListener()
            {
                // Minus for the water-content warning.
                @Override
                public void onClick(View view)
                {
                    // A cleared warning restarts at MAX_OIL_RH. That is at or above any enabled
                    // alarm, so the pair is coloured until the warning is stepped below the alarm.
                    if (!warningHighThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT))
                    {
                        warningHighThresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT, MAX_OIL_RH);
                    }
                    else
                    {
                        // Whole step down: 60 becomes 59.
                        warningHighThresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT, warningHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT) - 1.0);

                        // Below MIN_OIL_RH the warning is cleared.
                        if (warningHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT) < MIN_OIL_RH)
                        {
                            warningHighThresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT, null);
                        }
                    }

                    notifyDataSetChanged();
                }
            });

            ((AutoRepeatButton)(((OilViewholder)holder).oilDielectricAlarmPlus)).setiAlert3Threshold(alarmHighThresholdRecord, holder, ((OilViewholder) holder).oilDielectricAlarmValue, this, "OilDielectric+");
            ((OilViewholder)holder).oilDielectricAlarmPlus.setOnClickListener(new View.OnClickListener()
            {
                // Plus for the dielectric alarm. Dielectric is the one oil series stepped by 0.1.
                @Override
                public void onClick(View view)
                {
                    // A cleared dielectric alarm starts at MIN_OIL_DIELECTRIC.
                    if(!alarmHighThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC))
                    {
                        alarmHighThresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC, MIN_OIL_DIELECTRIC);
                    }
                    else
                    {
                        // Adds 0.1 and stores the sum as computed, with no call to round.
                        // decimalFormat9 shows the result with one decimal.
                        alarmHighThresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC, alarmHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC) + 0.1);

                        // The comparison with MAX_OIL_DIELECTRIC uses the exact double sum. Above
                        // the maximum the alarm is cleared.
                        if (alarmHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC) > MAX_OIL_DIELECTRIC)
                        {
                            alarmHighThresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC, null);
                        }
                    }

                    notifyDataSetChanged();
                }
            });

            ((AutoRepeatButton)(((OilViewholder)holder).oilDielectricAlarmMinus)).setiAlert3Threshold(alarmHighThresholdRecord, holder, ((OilViewholder) holder).oilDielectricAlarmValue, this, "OilDielectric-");
            ((OilViewholder)holder).oilDielectricAlarmMinus.setOnClickListener(new View.OnClickListener()
            {
                // Minus for the dielectric alarm, the mirror of the plus handler.
                @Override
                public void onClick(View view)
                {
                    // A cleared dielectric alarm restarts at MAX_OIL_DIELECTRIC on minus.
                    if(!alarmHighThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC))
                    {
                        alarmHighThresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC, MAX_OIL_DIELECTRIC);
                    }
                    else
                    {
                        // Subtracts 0.1; 2.5 displays as 2.4 afterwards.
                        alarmHighThresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC, alarmHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC) - 0.1);

                        // Below MIN_OIL_DIELECTRIC the alarm is cleared.
                        if (alarmHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC) < MIN_OIL_DIELECTRIC)
                        {
                            alarmHighThresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC, null);
                        }
                    }

                    notifyDataSetChanged();
                }
            });

            ((AutoRepeatButton)(((OilViewholder)holder).oilDielectricWarningPlus)).setiAlert3Threshold(warningHighThresholdRecord, holder, ((OilViewholder) holder).oilDielectricWarningValue, this, "OilDielectric+");
            ((OilViewholder)holder).oilDielectricWarningPlus.setOnClickListener(new View.OnClickListener()
            {
                // Plus for the dielectric warning in oilRecords[1], which must stay strictly below
                // the alarm.
                @Override
                public void onClick(View view)
                {
                    // A cleared dielectric warning starts at MIN_OIL_DIELECTRIC.
                    if(!warningHighThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC))
                    {
                        warningHighThresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC, MIN_OIL_DIELECTRIC);
                    }
                    else
                    {
                        // Adds 0.1 with no rounding, in the same way as the alarm handler, so both
                        // values are stored by the same rule.
                        warningHighThresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC, warningHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC) + 0.1);

                        if (warningHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC) > MAX_OIL_DIELECTRIC)
                        {
                            warningHighThresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC, null);
                        }
                    }

                    notifyDataSetChanged();
                }
            });

            ((AutoRepeatButton)(((OilViewholder)holder).oilDielectricWarningMinus)).setiAlert3Threshold(warningHighThresholdRecord, holder, ((OilViewholder) holder).oilDielectricWarningValue, this, "OilDielectric-");
            ((OilViewholder)holder).oilDielectricWarningMinus.setOnClickListener(new View.OnClickListener()
            {
                // Minus for the dielectric warning.
                @Override
                public void onClick(View view)
                {
                    // A cleared dielectric warning restarts at MAX_OIL_DIELECTRIC. The pair is
                    // then coloured until the warning drops below the alarm.
                    if (!warningHighThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC))
                    {
                        warningHighThresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC, MAX_OIL_DIELECTRIC);
                    }
                    else
                    {
                        // Subtracts 0.1; below MIN_OIL_DIELECTRIC the next check clears the value.
                        warningHighThresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC, warningHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC) - 0.1);

                        if (warningHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC) < MIN_OIL_DIELECTRIC)
                        {
                            warningHighThresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC, null);
                        }
                    }

                    notifyDataSetChanged();
                }
            });

            ((AutoRepeatButton)(((OilViewholder)holder).oilTemperatureAlarmPlus)).setiAlert3Threshold(alarmHighThresholdRecord, holder, ((OilViewholder) holder).oilTemperatureAlarmValue, this, "OilTemperature+");
            ((OilViewholder)holder).oilTemperatureAlarmPlus.setOnClickListener(new View.OnClickListener()
            {
                // Plus for the oil temperature alarm, stepped in whole units.
                @Override
                public void onClick(View view)
                {
                    // A cleared oil temperature alarm starts at MIN_OIL_TEMP.
                    if(!alarmHighThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE))
                    {
                        alarmHighThresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE, MIN_OIL_TEMP);
                    }
                    else
                    {
                        // Whole step up: 69 becomes 70.
                        alarmHighThresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE, alarmHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE) + 1.0);

                        // Above MAX_OIL_TEMP the alarm is cleared.
                        if (alarmHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE) > MAX_OIL_TEMP)
                        {
                            alarmHighThresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE, null);
                        }
                    }

                    notifyDataSetChanged();
                }
            });

            ((AutoRepeatButton)(((OilViewholder)holder).oilTemperatureAlarmMinus)).setiAlert3Threshold(alarmHighThresholdRecord, holder, ((OilViewholder) holder).oilTemperatureAlarmValue, this, "OilTemperature-");
            ((OilViewholder)holder).oilTemperatureAlarmMinus.setOnClickListener(new View.OnClickListener()
            {
                // Minus for the oil temperature alarm.
                @Override
                public void onClick(View view)
                {
                    // A cleared oil temperature alarm restarts at MAX_OIL_TEMP on minus.
                    if(!alarmHighThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE))
                    {
                        alarmHighThresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE, MAX_OIL_TEMP);
                    }
                    else
                    {
                        // Whole step down. If the alarm reaches the warning value, the rebuild
                        // colours both.
                        alarmHighThresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE, alarmHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE) - 1.0);

                        // Below MIN_OIL_TEMP the alarm is cleared.
                        if (alarmHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE) < MIN_OIL_TEMP)
                        {
                            alarmHighThresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE, null);
                        }
                    }

                    notifyDataSetChanged();
                }
            });

            ((AutoRepeatButton)(((OilViewholder)holder).oilTemperatureWarningPlus)).setiAlert3Threshold(warningHighThresholdRecord, holder, ((OilViewholder) holder).oilTemperatureWarningValue, this, "OilTemperature+");
            ((OilViewholder)holder).oilTemperatureWarningPlus.setOnClickListener(new View.OnClickListener()
            {
                // Plus for the oil temperature warning in oilRecords[1]. Its only check is against
                // the alarm above it.
                @Override
                public void onClick(View view)
                {
                    if(!warningHighThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE))
                    {
                        warningHighThresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE, MIN_OIL_TEMP);
                    }
                    else
                    {
                        // Whole step up; above MAX_OIL_TEMP the next check clears it.
                        warningHighThresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE, warningHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE) + 1.0);

                        if (warningHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE) > MAX_OIL_TEMP)
                        {
                            warningHighThresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE, null);
                        }
                    }

                    notifyDataSetChanged();
                }
            });

            ((AutoRepeatButton)(((OilViewholder)holder).oilTemperatureWarningMinus)).setiAlert3Threshold(warningHighThresholdRecord, holder, ((OilViewholder) holder).oilTemperatureWarningValue, this, "OilTemperature-");
            ((OilViewholder)holder).oilTemperatureWarningMinus.setOnClickListener(new View.OnClickListener()
            {
                // Minus for the oil temperature warning, the last handler on the oil row.
                @Override
                public void onClick(View view)
                {
                    if (!warningHighThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE))
                    {
                        warningHighThresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE, MAX_OIL_TEMP);
                    }
                    else
                    {
                        // Whole step down; below MIN_OIL_TEMP the next check clears it.
                        warningHighThresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE, warningHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE) - 1.0);

                        if (warningHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE) < MIN_OIL_TEMP)
                        {
                            warningHighThresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE, null);
                        }
                    }

                    notifyDataSetChanged();
                }
            });
        }
        else if (position == 3 || position == 5) // fill in values for velocity thresholds
        {
            // final so the anonymous listeners can capture it. Every listener on this row edits
            // only this record.
            final iAlert3ThresholdRecord aRecord;

            // Row 3 sits under the alarms header and edits records[0]. Row 5 sits under the
            // warnings header and edits records[1].
            if (position == 3)
            {
                // Alarm row: its values must stay strictly above the warning row's values.
                aRecord = thresholdHighRecord;
            }
            else
            {
                // Warning row: it shares the layout and listeners with row 3 and differs only in
                // the record.
                aRecord = thresholdLowRecord;
            }

            // A disabled axis shows the disabled string; the conflict checks below skip that axis.
            if(!aRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_X))
            {
                holder.valueX.setText(mContext.getResources().getString(R.string.disabled));
            }
            else
            {
                // decimalFormat3 always shows two decimals, so a metric value stepped by 0.1 shows
                // as 1.30.
                holder.valueX.setText(decimalFormat3.format(aRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X)));
            }

            if(!aRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_Y))
            {
                holder.valueY.setText(mContext.getResources().getString(R.string.disabled));
            }
            else
            {
                holder.valueY.setText(decimalFormat3.format(aRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y)));
            }

            if(!aRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_Z))
            {
                holder.valueZ.setText(mContext.getResources().getString(R.string.disabled));
            }
            else
            {
                holder.valueZ.setText(decimalFormat3.format(aRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z)));
            }

            // Temperature is the fourth value on the velocity rows and comes from the same record.
            if(!aRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.TEMPERATURE))
            {
                holder.valueT.setText(mContext.getResources().getString(R.string.disabled));
            }
            else
            {
                // Temperature uses the whole-number decimalFormat5, which matches its 1.0 step.
                holder.valueT.setText(decimalFormat5.format(aRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.TEMPERATURE)));
            }

            //ensure VRMS_X are correct

            //mark conflicting values in red
            if(thresholdHighRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_X) && thresholdLowRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_X))
            {
                // Only this row's own value view is coloured, but the test reads both records. So
                // with row 3 at 5.00 and row 5 at 6.00, each row's X value turns red when that row
                // is drawn.
                if(thresholdHighRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X) <= thresholdLowRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X))
                {
                    // The velocity symbol keeps the unit text uncoloured.
                    String aUnit = um.defaultVelocitySymbol();
                    showTextViewWithColor(holder.valueX, aUnit);
                }
            }

            //ensure VRMS_Y are correct

            //mark conflicting values in red
            if(thresholdHighRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_Y) && thresholdLowRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_Y))
            {
                // Y axis: the alarm must be strictly above the warning. 3.20 against 3.20 colours
                // the Y value on both rows.
                if(thresholdHighRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y) <= thresholdLowRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y))
                {
                    String aUnit = um.defaultVelocitySymbol();
                    showTextViewWithColor(holder.valueY, aUnit);
                }
            }

            //ensure VRMS_Z thresholds are correct

            //mark conflicting values in red
            if(thresholdHighRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_Z) && thresholdLowRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_Z))
            {
                // Z axis follows the same rule. Disabled on either row means no check.
                if(thresholdHighRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z) <= thresholdLowRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z))
                {
                    String aUnit = um.defaultVelocitySymbol();
                    showTextViewWithColor(holder.valueZ, aUnit);
                }
            }

            //ensure TEMPERATURE thresholds are correct

            //mark conflicting values in red
            if(thresholdHighRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.TEMPERATURE) && thresholdLowRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.TEMPERATURE))
            {
                // Temperature follows the same rule: alarm 80 against warning 85 colours both
                // rows' temperature values.
                if(thresholdHighRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.TEMPERATURE) <= thresholdLowRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.TEMPERATURE))
                {
                    String aUnit = um.defaultTemperatureSymbol();
                    showTextViewWithColor(holder.valueT, aUnit);
                }
            }

            //these can be modified
            ((AutoRepeatButton)(holder.plusX)).setiAlert3Threshold(aRecord, holder, holder.valueX, this, "X+");
            // setData implements the same "X+" step but redraws only the view it is given, instead
            // of rebuilding the list as this listener does.
            holder.plusX.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // A disabled X axis starts at MIN_VRMS.
                    if(!aRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_X))
                    {
                        // The first press after the value was cleared always gives MIN_VRMS.
                        aRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X, MIN_VRMS);
                    }
                    else
                    {
                        // The sum is rounded to two places so repeated steps do not pile up binary
                        // error. For example 0.2 + 0.1 is 0.30000000000000004, and round stores
                        // 0.3.
                        aRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X, round(aRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X) + VRMS_DELTA, 2));

                        // Above MAX_VRMS the axis is cleared. A sum that rounds to exactly 0.0 is
                        // also cleared, so this handler never stores a zero velocity limit.
                        if (aRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X) > MAX_VRMS || aRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X) == 0.0)
                        {
                            // Clearing here is the only way a velocity axis leaves the range
                            // through the plus handler.
                            aRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X, null);
                        }
                    }

                    // The rebuild redraws both velocity rows and rechecks all four high-versus-low
                    // pairs.
                    notifyDataSetChanged();
                }
            });

            ((AutoRepeatButton)(holder.plusY)).setiAlert3Threshold(aRecord, holder, holder.valueY, this, "Y+");
            // The Y axis handlers match the X ones exactly; only the SeriesType and the value view
            // differ.
            holder.plusY.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if(!aRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_Y))
                    {
                        aRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y, MIN_VRMS);
                    }
                    else
                    {
                        // In metric, 1.25 + 0.1 is rounded to 1.35. With other units the step is
                        // 0.01, so 1.25 becomes 1.26.
                        aRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y, round(aRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y) + VRMS_DELTA, 2));

                        // The same clear rule as X: above MAX_VRMS, or exactly zero after
                        // rounding.
                        if (aRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y) > MAX_VRMS || aRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y) == 0.0)
                        {
                            aRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y, null);
                        }
                    }

                    notifyDataSetChanged();
                }
            });

            ((AutoRepeatButton)(holder.plusZ)).setiAlert3Threshold(aRecord, holder, holder.valueZ, this, "Z+");
            // The Z axis handlers match X and Y; Z is read from VRMS_Z of the same record.
            holder.plusZ.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if(!aRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_Z))
                    {
                        aRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z, MIN_VRMS);
                    }
                    else
                    {
                        // Rounded to two places after adding VRMS_DELTA, as for the other axes.
                        aRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z, round(aRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z) + VRMS_DELTA, 2));

                        if (aRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z) > MAX_VRMS || aRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z) == 0.0)
                        {
                            aRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z, null);
                        }
                    }

                    notifyDataSetChanged();
                }
            });

            ((AutoRepeatButton)(holder.plusT)).setiAlert3Threshold(aRecord, holder, holder.valueT, this, "T+");
            // The temperature plus handler differs from the axes in two ways: it steps by a whole
            // 1.0 with no rounding, and it has no zero test, so a limit of 0 is stored.
            holder.plusT.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // A disabled temperature limit starts at MIN_TEMP.
                    if(!aRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.TEMPERATURE))
                    {
                        aRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.TEMPERATURE, MIN_TEMP);
                    }
                    else
                    {
                        // Whole step up: 79 becomes 80.
                        aRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.TEMPERATURE, aRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.TEMPERATURE) + 1.0);

                        // Above MAX_TEMP the temperature limit is cleared.
                        if (aRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.TEMPERATURE) > MAX_TEMP)
                        {
                            aRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.TEMPERATURE, null);
                        }
                    }

                    notifyDataSetChanged();
                }
            });

            ((AutoRepeatButton)(holder.minusX)).setiAlert3Threshold(aRecord, holder, holder.valueX, this, "X-");
            // Minus for the X axis. setData handles the same step under the key "X-".
            holder.minusX.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if(!aRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_X))
                    {
                        // A disabled axis starts at MAX_VRMS on minus, so holding minus walks down
                        // from the top.
                        aRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X, MAX_VRMS);
                    }
                    else
                    {
                        // In metric, 0.30 minus 0.1 is rounded to 0.2. With other units, 0.30
                        // becomes 0.29.
                        aRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X, round(aRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X) - VRMS_DELTA, 2));

                        // The axis is cleared when it falls below MIN_VRMS or reaches zero or
                        // less. With a step of 0.1, 0.1 goes to 0.0 and is cleared even if
                        // MIN_VRMS is zero.
                        if (aRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X) < MIN_VRMS || aRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X) <= 0.0)
                        {
                            aRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X, null);
                        }
                    }

                    notifyDataSetChanged();
                }
            });

            ((AutoRepeatButton)(holder.minusY)).setiAlert3Threshold(aRecord, holder, holder.valueY, this, "Y-");
            // Minus for the Y axis, with the same rules as X.
            holder.minusY.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if(!aRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_Y))
                    {
                        aRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y, MAX_VRMS);
                    }
                    else
                    {
                        // Rounded to two places after subtracting VRMS_DELTA.
                        aRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y, round(aRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y) - VRMS_DELTA, 2));

                        // The same lower clear rule as X: below MIN_VRMS or at or below zero.
                        if (aRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y) < MIN_VRMS || aRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y) <= 0.0)
                        {
                            aRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y, null);
                        }
                    }

                    notifyDataSetChanged();
                }
            });

            ((AutoRepeatButton)(holder.minusZ)).setiAlert3Threshold(aRecord, holder, holder.valueZ, this, "Z-");
            // Minus for the Z axis, the last velocity axis.
            holder.minusZ.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if(!aRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_Z))
                    {
                        aRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z, MAX_VRMS);
                    }
                    else
                    {
                        // Rounded to two places after the step, as for X and Y.
                        aRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z, round(aRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z) - VRMS_DELTA, 2));

                        if (aRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z) < MIN_VRMS || aRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z) <= 0.0)
                        {
                            aRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z, null);
                        }
                    }

                    notifyDataSetChanged();
                }
            });

            ((AutoRepeatButton)(holder.minusT)).setiAlert3Threshold(aRecord, holder, holder.valueT, this, "T-");
            // Minus for temperature. It clears only below MIN_TEMP, so a negative limit above
            // MIN_TEMP is stored.
            holder.minusT.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if(!aRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.TEMPERATURE))
                    {
                        // A disabled temperature limit restarts at MAX_TEMP on minus.
                        aRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.TEMPERATURE, MAX_TEMP);
                    }
                    else
                    {
                        // Whole step down with no rounding: 0 becomes -1.
                        aRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.TEMPERATURE, aRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.TEMPERATURE) - 1.0);

                        // Only the lower bound clears; there is no zero test for temperature.
                        if (aRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.TEMPERATURE) < MIN_TEMP)
                        {
                            aRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.TEMPERATURE, null);
                        }
                    }

                    notifyDataSetChanged();
                }
            });
        }
        else if (position == 7) // fill in values for band alarms thresholds
        {
            // This row always edits records[0]; records[1] has no band alarm row in this adapter.
            iAlert3ThresholdRecord aRecord = null;

            // The same record also feeds the band window and runtime rows.
            aRecord = thresholdHighRecord;

            // Copied to a final local so the anonymous listeners can capture it.
            final iAlert3ThresholdRecord finalRecord = aRecord;

            // Uses the same pattern and digits as decimalFormat3, which setData uses to redraw
            // this value. A change here must be matched there.
            String velocityFormat = "###' " + um.defaultVelocitySymbol() + "'";
            DecimalFormat velocityFormatter = new DecimalFormat(velocityFormat);
            velocityFormatter.setMaximumFractionDigits(2);
            velocityFormatter.setMinimumFractionDigits(2);
            velocityFormatter.setMinimumIntegerDigits(1);

            // Matches decimalFormat4, which setData uses for the band 2 alarm level.
            String accelerationFormat = "###' " + um.defaultAccelerationSymbol() + "'";
            DecimalFormat accelerationFormatter = new DecimalFormat(accelerationFormat);
            accelerationFormatter.setMaximumFractionDigits(2);
            accelerationFormatter.setMinimumFractionDigits(2);
            accelerationFormatter.setMinimumIntegerDigits(1);

            // The band 1 level is read from series BRMS1_X and shown in velocity units. No
            // ordering check applies to band levels, so nothing on this row is coloured red.
            if(!aRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.BRMS1_X))
            {
                ((BandsViewholder)holder).lowBandThresholdValue.setText(mContext.getResources().getString(R.string.disabled));
            }
            else
            {
                ((BandsViewholder)holder).lowBandThresholdValue.setText(velocityFormatter.format(aRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS1_X)));
            }

            // The band 2 level is read from series BRMS2_Z and shown in acceleration units.
            if(!aRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.BRMS2_Z))
            {
                ((BandsViewholder)holder).highBandThresholdValue.setText(mContext.getResources().getString(R.string.disabled));
            }
            else
            {
                ((BandsViewholder)holder).highBandThresholdValue.setText(accelerationFormatter.format(aRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS2_Z)));
            }

            //these can be modified
            ((AutoRepeatButton)(((BandsViewholder)holder).lowBandThresholdPlus)).setiAlert3Threshold(aRecord, holder, ((BandsViewholder)holder).lowBandThresholdValue, this, "LowBandThreshold+");
            ((BandsViewholder)holder).lowBandThresholdPlus.setOnClickListener(new View.OnClickListener()
            {
                // Plus for the band 1 alarm level.
                @Override
                public void onClick(View view)
                {
                    // A disabled band 1 level starts at MIN_BAND_1_THRESHOLD.
                    if(!finalRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.BRMS1_X))
                    {
                        finalRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS1_X, MIN_BAND_1_THRESHOLD);
                    }
                    else
                    {
                        // Band 1 uses VRMS_DELTA, so it moves by 0.1 or 0.01 depending on the unit
                        // system, and it is rounded to two places.
                        finalRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS1_X, round(finalRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS1_X) + VRMS_DELTA, 2));

                        // Only the upper bound is tested; unlike the velocity axes there is no
                        // test for zero.
                        if (finalRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS1_X) > MAX_BAND_1_THRESHOLD)
                        {
                            // Above MAX_BAND_1_THRESHOLD the level is cleared.
                            finalRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS1_X, null);
                        }
                    }

                    notifyDataSetChanged();
                }
            });
            ((AutoRepeatButton)(((BandsViewholder)holder).lowBandThresholdMinus)).setiAlert3Threshold(aRecord, holder, ((BandsViewholder)holder).lowBandThresholdValue, this, "LowBandThreshold-");
            ((BandsViewholder)holder).lowBandThresholdMinus.setOnClickListener(new View.OnClickListener()
            {
                // Minus for the band 1 alarm level.
                @Override
                public void onClick(View view)
                {
                    if(!finalRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.BRMS1_X))
                    {
                        // A disabled band 1 level restarts at MAX_BAND_1_THRESHOLD on minus.
                        finalRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS1_X, MAX_BAND_1_THRESHOLD);
                    }
                    else
                    {
                        // Rounded to two places after subtracting VRMS_DELTA: 0.50 becomes 0.4 in
                        // metric or 0.49 otherwise.
                        finalRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS1_X, round(finalRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS1_X) - VRMS_DELTA, 2));

                        // Below MIN_BAND_1_THRESHOLD the level is cleared. There is no separate
                        // test for zero or negative values.
                        if (finalRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS1_X) < MIN_BAND_1_THRESHOLD)
                        {
                            finalRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS1_X, null);
                        }
                    }

                    notifyDataSetChanged();
                }
            });
            ((AutoRepeatButton)(((BandsViewholder)holder).highBandThresholdPlus)).setiAlert3Threshold(aRecord, holder, ((BandsViewholder)holder).highBandThresholdValue, this, "HighBandThreshold+");
            ((BandsViewholder)holder).highBandThresholdPlus.setOnClickListener(new View.OnClickListener()
            {
                // Plus for the band 2 alarm level.
                @Override
                public void onClick(View view)
                {
                    if(!finalRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.BRMS2_Z))
                    {
                        // A disabled band 2 level starts at MIN_BAND_2_THRESHOLD.
                        finalRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS2_Z, MIN_BAND_2_THRESHOLD);
                    }
                    else
                    {
                        // Band 2 steps by a fixed 0.01 whatever the unit system, rounded to two
                        // places: 0.49 becomes 0.5.
                        finalRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS2_Z, round(finalRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS2_Z) + 0.01, 2));

                        // Above MAX_BAND_2_THRESHOLD the level is cleared.
                        if (finalRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS2_Z) > MAX_BAND_2_THRESHOLD)
                        {
                            finalRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS2_Z, null);
                        }
                    }

                    notifyDataSetChanged();
                }
            });
            ((AutoRepeatButton)(((BandsViewholder)holder).highBandThresholdMinus)).setiAlert3Threshold(aRecord, holder, ((BandsViewholder)holder).highBandThresholdValue, this, "HighBandThreshold-");
            ((BandsViewholder)holder).highBandThresholdMinus.setOnClickListener(new View.OnClickListener()
            {
                // Minus for the band 2 alarm level.
                @Override
                public void onClick(View view)
                {
                    if(!finalRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.BRMS2_Z))
                    {
                        // A disabled band 2 level restarts at MAX_BAND_2_THRESHOLD.
                        finalRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS2_Z, MAX_BAND_2_THRESHOLD);
                    }
                    else
                    {
                        // Step down by 0.01, rounded: 0.10 becomes 0.09.
                        finalRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS2_Z, round(finalRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS2_Z) - 0.01, 2));

                        // Below MIN_BAND_2_THRESHOLD the level is cleared.
                        if (finalRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS2_Z) < MIN_BAND_2_THRESHOLD)
                        {
                            finalRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS2_Z, null);
                        }
                    }

                    notifyDataSetChanged();
                }
            });
        }
        else if (position == 9) // fill in values for band 1 configuration
        {
            // The band 1 window belongs to records[0] only.
            iAlert3ThresholdRecord aRecord = null;

            aRecord = thresholdHighRecord;

            // Final copy for the listeners below.
            final iAlert3ThresholdRecord finalRecord = aRecord;

            //set band 1 rows
            String frequencyFormat = "###' " + um.defaultFrequencySymbol() + "'";
            // Gives the same output as decimalFormat2, which setData uses when it redraws band
            // start and stop.
            DecimalFormat frequencyFormatter = new DecimalFormat(frequencyFormat);
            frequencyFormatter.setMaximumFractionDigits(0);

            ((BandsViewholder)holder).lowBandStartValue.setText(frequencyFormatter.format(finalRecord.getStartBand1()));
            ((BandsViewholder)holder).lowBandStopValue.setText(frequencyFormatter.format(finalRecord.getStopBand1()));

            //mark a stop frequency not above the start in red
            if(finalRecord.getStopBand1() <= finalRecord.getStartBand1())
            {
                // A window whose stop is at or below its start colours both ends: start 500 and
                // stop 500 are both red. Neither handler stops the window from being set this way;
                // the red colour is the only signal.
                String aUnit = um.defaultFrequencySymbol();
                showTextViewWithColor(((BandsViewholder)holder).lowBandStartValue, aUnit);
                showTextViewWithColor(((BandsViewholder)holder).lowBandStopValue, aUnit);
            }

            ((AutoRepeatButton)((BandsViewholder)holder).lowBandStartPlus).setiAlert3Threshold(finalRecord, holder, ((BandsViewholder)holder).lowBandStartValue, this, "LowBandStart+");
            ((BandsViewholder)holder).lowBandStartPlus.setOnClickListener(new View.OnClickListener()
            {
                // Band start has no disabled state; it wraps around the range given by
                // band1MinToUse and band1MaxToUse.
                @Override
                public void onClick(View view)
                {
                    // At or above the maximum, or below the minimum, plus jumps to the minimum.
                    // With bounds 10 and 1000, a start of 1000 becomes 10 and a start of 5 becomes
                    // 10.
                    if((finalRecord.getStartBand1() < band1MinToUse) || (finalRecord.getStartBand1() >= band1MaxToUse))
                    {
                        // longValue drops any fraction of the bound, so a minimum of 10.7 would be
                        // stored as 10.
                        finalRecord.setStartBand1(band1MinToUse.longValue());
                    }
                    else
                    {
                        // Adds 1 as a long: 499 becomes 500.
                        finalRecord.setStartBand1(finalRecord.getStartBand1() + 1L);

                        // A whole-number start below a whole-number maximum cannot pass it by
                        // adding 1. This wrap can only fire when the maximum has a fraction.
                        if (finalRecord.getStartBand1() > band1MaxToUse)
                        {
                            finalRecord.setStartBand1(band1MinToUse.longValue());
                        }
                    }

                    notifyDataSetChanged();
                }
            });

            ((AutoRepeatButton)((BandsViewholder)holder).lowBandStartMinus).setiAlert3Threshold(finalRecord, holder, ((BandsViewholder)holder).lowBandStartValue, this, "LowBandStart-");
            ((BandsViewholder)holder).lowBandStartMinus.setOnClickListener(new View.OnClickListener()
            {
                // Minus mirrors plus: at or below the minimum, or above the maximum, minus jumps
                // to the maximum. With bounds 10 and 1000, a start of 10 becomes 1000.
                @Override
                public void onClick(View view)
                {
                    // Note the reversed edges compared with plus: <= on the minimum and > on the
                    // maximum.
                    if((finalRecord.getStartBand1() <= band1MinToUse) || (finalRecord.getStartBand1() > band1MaxToUse))
                    {
                        // The bound is truncated to a long, as in the plus handler.
                        finalRecord.setStartBand1(band1MaxToUse.longValue());
                    }
                    else
                    {
                        // One whole unit down: 500 becomes 499.
                        finalRecord.setStartBand1(finalRecord.getStartBand1() - 1L);

                        // Wraps to the maximum if the step went below the minimum.
                        if (finalRecord.getStartBand1() < band1MinToUse)
                        {
                            finalRecord.setStartBand1(band1MaxToUse.longValue());
                        }
                    }

                    notifyDataSetChanged();
                }
            });

            ((AutoRepeatButton)((BandsViewholder)holder).lowBandStopPlus).setiAlert3Threshold(finalRecord, holder, ((BandsViewholder)holder).lowBandStopValue, this, "LowBandStop+");
            ((BandsViewholder)holder).lowBandStopPlus.setOnClickListener(new View.OnClickListener()
            {
                // Band stop uses the same wrap rules as band start. The two are stepped
                // separately, so stop can pass start, which the rebuild shows in red.
                @Override
                public void onClick(View view)
                {
                    // At or above the maximum, or below the minimum, the stop jumps to
                    // band1MinToUse.
                    if((finalRecord.getStopBand1() < band1MinToUse) || (finalRecord.getStopBand1() >= band1MaxToUse))
                    {
                        finalRecord.setStopBand1(band1MinToUse.longValue());
                    }
                    else
                    {
                        // One whole unit up for the stop.
                        finalRecord.setStopBand1(finalRecord.getStopBand1() + 1L);

                        if (finalRecord.getStopBand1() > band1MaxToUse)
                        {
                            finalRecord.setStopBand1(band1MinToUse.longValue());
                        }
                    }

                    notifyDataSetChanged();
                }
            });

            ((AutoRepeatButton)((BandsViewholder)holder).lowBandStopMinus).setiAlert3Threshold(finalRecord, holder, ((BandsViewholder)holder).lowBandStopValue, this, "LowBandStop-");
            ((BandsViewholder)holder).lowBandStopMinus.setOnClickListener(new View.OnClickListener()
            {
                // Minus for band 1 stop, wrapping from the minimum to the maximum.
                @Override
                public void onClick(View view)
                {
                    // With bounds 10 and 1000, a stop of 10 becomes 1000.
                    if((finalRecord.getStopBand1() <= band1MinToUse) || (finalRecord.getStopBand1() > band1MaxToUse))
                    {
                        finalRecord.setStopBand1(band1MaxToUse.longValue());
                    }
                    else
                    {
                        // One whole unit down for the stop.
                        finalRecord.setStopBand1(finalRecord.getStopBand1() - 1L);

                        if (finalRecord.getStopBand1() < band1MinToUse)
                        {
                            finalRecord.setStopBand1(band1MaxToUse.longValue());
                        }
                    }

                    notifyDataSetChanged();
                }
            });
        }
        else if (position == 11) // fill in values for band 2 configuration
        {
            // The band 2 window is also stored in records[0].
            iAlert3ThresholdRecord aRecord = null;

            aRecord = thresholdHighRecord;

            final iAlert3ThresholdRecord finalRecord = aRecord;

            //set band 2 rows
            String frequencyFormat = "###' " + um.defaultFrequencySymbol() + "'";
            // Gives the same output as decimalFormat2, which setData uses for band 2 start and
            // stop.
            DecimalFormat frequencyFormatter = new DecimalFormat(frequencyFormat);
            frequencyFormatter.setMaximumFractionDigits(0);

            ((BandsViewholder)holder).highBandStartValue.setText(frequencyFormatter.format(finalRecord.getStartBand2()));
            ((BandsViewholder)holder).highBandStopValue.setText(frequencyFormatter.format(finalRecord.getStopBand2()));

            //mark a stop frequency not above the start in red
            if(finalRecord.getStopBand2() <= finalRecord.getStartBand2())
            {
                // Band 2 follows the same rule as band 1: a stop at or below the start colours
                // both ends.
                String aUnit = um.defaultFrequencySymbol();
                showTextViewWithColor(((BandsViewholder)holder).highBandStartValue, aUnit);
                showTextViewWithColor(((BandsViewholder)holder).highBandStopValue, aUnit);
            }

            ((AutoRepeatButton)((BandsViewholder)holder).highBandStartPlus).setiAlert3Threshold(finalRecord, holder, ((BandsViewholder)holder).highBandStartValue, this, "HighBandStart+");
            ((BandsViewholder)holder).highBandStartPlus.setOnClickListener(new View.OnClickListener()
            {
                // Band 2 start wraps within band2MinToUse and band2MaxToUse.
                @Override
                public void onClick(View view)
                {
                    // At or above the maximum, or below the minimum, plus jumps to the minimum.
                    if((finalRecord.getStartBand2() < band2MinToUse) || (finalRecord.getStartBand2() >= band2MaxToUse))
                    {
                        // longValue drops any fraction of the band 2 minimum.
                        finalRecord.setStartBand2(band2MinToUse.longValue());
                    }
                    else
                    {
                        // Adds 1 as a long; the wrap test below applies only when the maximum has
                        // a fraction.
                        finalRecord.setStartBand2(finalRecord.getStartBand2() + 1L);

                        if (finalRecord.getStartBand2() > band2MaxToUse)
                        {
                            finalRecord.setStartBand2(band2MinToUse.longValue());
                        }
                    }

                    notifyDataSetChanged();
                }
            });

            ((AutoRepeatButton)((BandsViewholder)holder).highBandStartMinus).setiAlert3Threshold(finalRecord, holder, ((BandsViewholder)holder).highBandStartValue, this, "HighBandStart-");
            ((BandsViewholder)holder).highBandStartMinus.setOnClickListener(new View.OnClickListener()
            {
                // Minus for band 2 start, wrapping from the minimum to the maximum.
                @Override
                public void onClick(View view)
                {
                    // The edges are reversed from plus: <= on the minimum and > on the maximum
                    // send the start to band2MaxToUse.
                    if((finalRecord.getStartBand2() <= band2MinToUse) || (finalRecord.getStartBand2() > band2MaxToUse))
                    {
                        finalRecord.setStartBand2(band2MaxToUse.longValue());
                    }
                    else
                    {
                        finalRecord.setStartBand2(finalRecord.getStartBand2() - 1L);

                        if (finalRecord.getStartBand2() < band2MinToUse)
                        {
                            finalRecord.setStartBand2(band2MaxToUse.longValue());
                        }
                    }

                    notifyDataSetChanged();
                }
            });

            ((AutoRepeatButton)((BandsViewholder)holder).highBandStopPlus).setiAlert3Threshold(finalRecord, holder, ((BandsViewholder)holder).highBandStopValue, this, "HighBandStop+");
            ((BandsViewholder)holder).highBandStopPlus.setOnClickListener(new View.OnClickListener()
            {
                // Plus for band 2 stop, with the same wrap rules as start.
                @Override
                public void onClick(View view)
                {
                    // At or above the maximum, or below the minimum, the stop jumps to
                    // band2MinToUse.
                    if((finalRecord.getStopBand2() < band2MinToUse) || (finalRecord.getStopBand2() >= band2MaxToUse))
                    {
                        finalRecord.setStopBand2(band2MinToUse.longValue());
                    }
                    else
                    {
                        finalRecord.setStopBand2(finalRecord.getStopBand2() + 1L);

                        if (finalRecord.getStopBand2() > band2MaxToUse)
                        {
                            finalRecord.setStopBand2(band2MinToUse.longValue());
                        }
                    }

                    notifyDataSetChanged();
                }
            });

            ((AutoRepeatButton)((BandsViewholder)holder).highBandStopMinus).setiAlert3Threshold(finalRecord, holder, ((BandsViewholder)holder).highBandStopValue, this, "HighBandStop-");
            ((BandsViewholder)holder).highBandStopMinus.setOnClickListener(new View.OnClickListener()
            {
                // Minus for band 2 stop.
                @Override
                public void onClick(View view)
                {
                    // At or below the minimum, or above the maximum, the stop jumps to
                    // band2MaxToUse.
                    if((finalRecord.getStopBand2() <= band2MinToUse) || (finalRecord.getStopBand2() > band2MaxToUse))
                    {
                        finalRecord.setStopBand2(band2MaxToUse.longValue());
                    }
                    else
                    {
                        finalRecord.setStopBand2(finalRecord.getStopBand2() - 1L);

                        if (finalRecord.getStopBand2() < band2MinToUse)
                        {
                            finalRecord.setStopBand2(band2MaxToUse.longValue());
                        }
                    }

                    notifyDataSetChanged();
                }
            });
        }
        else // fill in values for runtime configurations
        {
            // The runtime settings are read from records[0]; records[1] is not shown on this row.
            iAlert3ThresholdRecord aRecord = null;

            aRecord = thresholdHighRecord;

            //these can be modified
            final iAlert3ThresholdRecord finalRecord = aRecord;

            // Matches decimalFormat4, which setData uses for the smart-trend value.
            String accelerationFormat = "###' " + um.defaultAccelerationSymbol() + "'";
            DecimalFormat accelerationFormatter = new DecimalFormat(accelerationFormat);
            accelerationFormatter.setMaximumFractionDigits(2);
            accelerationFormatter.setMinimumFractionDigits(2);
            accelerationFormatter.setMinimumIntegerDigits(1);

            // Matches decimalFormat6. The quoted percent sign stops DecimalFormat from multiplying
            // by 100, so 35.0 prints as "35 %".
            DecimalFormat percentFormatter = new DecimalFormat("###' %'");
            percentFormatter.setMaximumFractionDigits(0);

            ((RuntimeViewholder)holder).smartTrendValue.setText(accelerationFormatter.format(aRecord.getSmartTrendThresholdInG()));
            ((RuntimeViewholder)holder).runtimeSensitivityValue.setText(percentFormatter.format(aRecord.getRuntimeSensitivityThresholdInPercentage()));

            ((AutoRepeatButton)((RuntimeViewholder)holder).smartTrendPlus).setiAlert3Threshold(finalRecord, holder, ((RuntimeViewholder)holder).smartTrendValue, this, "SmartTrend+");
            ((RuntimeViewholder)holder).smartTrendPlus.setOnClickListener(new View.OnClickListener()
            {
                // Neither runtime value has a disabled state; both wrap at the ends of their
                // range.
                @Override
                public void onClick(View view)
                {
                    // Below the minimum, or at or above the maximum, plus jumps to the minimum.
                    // With bounds 0.05 and 1.00, plus at 1.00 gives 0.05.
                    if((finalRecord.getSmartTrendThresholdInG() < MIN_SMART_TREND_THRESHOLD) || (finalRecord.getSmartTrendThresholdInG() >= MAX_SMART_TREND_THRESHOLD))
                    {
                        finalRecord.setSmartTrendThresholdInG(MIN_SMART_TREND_THRESHOLD);
                    }
                    else
                    {
                        // Rounded to two places after the 0.01 step, so 0.07 is stored as 0.08.
                        finalRecord.setSmartTrendThresholdInG(round(finalRecord.getSmartTrendThresholdInG() + 0.01, 2));

                        // Wraps to the minimum if the rounded value went past the maximum.
                        if (finalRecord.getSmartTrendThresholdInG() > MAX_SMART_TREND_THRESHOLD)
                        {
                            finalRecord.setSmartTrendThresholdInG(MIN_SMART_TREND_THRESHOLD);
                        }
                    }

                    notifyDataSetChanged();
                }
            });

            ((AutoRepeatButton)((RuntimeViewholder)holder).smartTrendMinus).setiAlert3Threshold(finalRecord, holder, ((RuntimeViewholder)holder).smartTrendValue, this, "SmartTrend-");
            ((RuntimeViewholder)holder).smartTrendMinus.setOnClickListener(new View.OnClickListener()
            {
                // Minus for smart trend.
                @Override
                public void onClick(View view)
                {
                    // At or below the minimum, or above the maximum, minus jumps to the maximum.
                    // With bounds 0.05 and 1.00, minus at 0.05 gives 1.00.
                    if((finalRecord.getSmartTrendThresholdInG() <= MIN_SMART_TREND_THRESHOLD) || (finalRecord.getSmartTrendThresholdInG() > MAX_SMART_TREND_THRESHOLD))
                    {
                        finalRecord.setSmartTrendThresholdInG(MAX_SMART_TREND_THRESHOLD);
                    }
                    else
                    {
                        // Rounded to two places after subtracting 0.01: 0.50 becomes 0.49.
                        finalRecord.setSmartTrendThresholdInG(round(finalRecord.getSmartTrendThresholdInG() - 0.01, 2));

                        if (finalRecord.getSmartTrendThresholdInG() < MIN_SMART_TREND_THRESHOLD)
                        {
                            finalRecord.setSmartTrendThresholdInG(MAX_SMART_TREND_THRESHOLD);
                        }
                    }

                    notifyDataSetChanged();
                }
            });

            ((AutoRepeatButton)((RuntimeViewholder)holder).runtimeSensitivityPlus).setiAlert3Threshold(finalRecord, holder, ((RuntimeViewholder)holder).runtimeSensitivityValue, this, "RuntimeSensitivity+");
            ((RuntimeViewholder)holder).runtimeSensitivityPlus.setOnClickListener(new View.OnClickListener()
            {
                // Plus for runtime sensitivity, in whole percent.
                @Override
                public void onClick(View view)
                {
                    // Below the minimum, or at or above the maximum, plus jumps to the minimum.
                    // With bounds 10 and 90, plus at 90 gives 10.
                    if((finalRecord.getRuntimeSensitivityThresholdInPercentage() < MIN_RUNNING_THRESHOLD) || (finalRecord.getRuntimeSensitivityThresholdInPercentage() >= MAX_RUNNING_THRESHOLD))
                    {
                        finalRecord.setRuntimeSensitivityThresholdInPercentage(MIN_RUNNING_THRESHOLD);
                    }
                    else
                    {
                        // Adds one percent with no rounding.
                        finalRecord.setRuntimeSensitivityThresholdInPercentage(finalRecord.getRuntimeSensitivityThresholdInPercentage() + 1.0);

                        // Wraps to the minimum if the step passed the maximum.
                        if (finalRecord.getRuntimeSensitivityThresholdInPercentage() > MAX_RUNNING_THRESHOLD)
                        {
                            finalRecord.setRuntimeSensitivityThresholdInPercentage(MIN_RUNNING_THRESHOLD);
                        }
                    }

                    notifyDataSetChanged();
                }
            });

            ((AutoRepeatButton)((RuntimeViewholder)holder).runtimeSensitivityMinus).setiAlert3Threshold(finalRecord, holder, ((RuntimeViewholder)holder).runtimeSensitivityValue, this, "RuntimeSensitivity-");
            ((RuntimeViewholder)holder).runtimeSensitivityMinus.setOnClickListener(new View.OnClickListener()
            {
                // Minus for runtime sensitivity.
                @Override
                public void onClick(View view)
                {
                    // At or below the minimum, or above the maximum, minus jumps to the maximum.
                    // With bounds 10 and 90, minus at 10 gives 90.
                    if((finalRecord.getRuntimeSensitivityThresholdInPercentage() <= MIN_RUNNING_THRESHOLD) || (finalRecord.getRuntimeSensitivityThresholdInPercentage() > MAX_RUNNING_THRESHOLD))
                    {
                        finalRecord.setRuntimeSensitivityThresholdInPercentage(MAX_RUNNING_THRESHOLD);
                    }
                    else
                    {
                        // Subtracts one percent with no rounding.
                        finalRecord.setRuntimeSensitivityThresholdInPercentage(finalRecord.getRuntimeSensitivityThresholdInPercentage() - 1.0);

                        if (finalRecord.getRuntimeSensitivityThresholdInPercentage() < MIN_RUNNING_THRESHOLD)
                        {
                            finalRecord.setRuntimeSensitivityThresholdInPercentage(MAX_RUNNING_THRESHOLD);
                        }
                    }

                    notifyDataSetChanged();
                }
            });
        }

        // The returned row carries its holder as the tag and freshly attached listeners.
        return rowView;
    }

    // colours the number part red, leaving the trailing unit as it is
    private void showTextViewWithColor(TextView aTxt, String aUnit)
    {
        // The current text may already carry spans from an earlier call. A SpannableString built
        // from a Spanned copies those spans, so a view coloured twice stays red.
        CharSequence aTxtInput = aTxt.getText();
        // The copy is what receives the new span; the current text is not changed in place.
        SpannableString aBuilder = new SpannableString(aTxtInput);
        // Every conflict in this adapter uses this one colour.
        ForegroundColorSpan redForegroundColorSpan = new ForegroundColorSpan(Color.RED);
        // The span ends where the unit begins. For "4.50 u" with unit "u" it covers indices 0 to
        // 5, the number and the space. The text must be at least as long as the unit; a negative
        // end makes setSpan throw IndexOutOfBoundsException.
        aBuilder.setSpan(redForegroundColorSpan, 0, aTxtInput.length() - aUnit.length(), 0);
        // Setting the spanned copy as the text is what shows the colour.
        aTxt.setText(aBuilder);
    }

    /**
     * Rounds to the given number of decimal places, half-up.
     */
    private double round(double value, int places)
    {
        // BigDecimal.valueOf uses the double's shortest decimal string, so 0.30000000000000004
        // becomes exactly that decimal before scaling.
        BigDecimal bd = BigDecimal.valueOf(value);
        // HALF_UP at two places turns 0.125 into 0.13 and 0.30000000000000004 into 0.30.
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        // Turns the scaled decimal back into a double: 0.30 becomes 0.3.
        return bd.doubleValue();
    }

    /**
     * Applies one step for a feature key and then redraws the view passed in. feature chooses the
     * series and direction. thresholdRecord is used when it is not null, and ohsRecord otherwise.
     * The step rules match the click listeners in getView, but there is no notifyDataSetChanged,
     * so only the view and the red marks handled here change. viewHolder must belong to the row
     * that textView is on, because some branches cast it to reach a partner view.
     */
    public void setData(iAlert3ThresholdRecord thresholdRecord, iAlert3OHSThresholdRecord ohsRecord, Viewholder viewHolder, TextView textView, String feature) {
        // Threshold-record keys are tried first. An oil record is ignored whenever a threshold
        // record is also passed.
        if (thresholdRecord != null) {
            // Step phase: an exact key match chooses the series and direction. An unknown key
            // changes nothing, but it can still reach the display phase below if its prefix
            // matches.
            if (feature.equals("T+")) {
                // A disabled temperature limit starts at MIN_TEMP, as in the getView listener.
                if (!thresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.TEMPERATURE))
                    thresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.TEMPERATURE, MIN_TEMP);
                else {
                    // The int 1 widens to 1.0, so this is the same step as the listener. Above
                    // MAX_TEMP the limit is cleared.
                    thresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.TEMPERATURE, thresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.TEMPERATURE) + 1);
                    if (thresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.TEMPERATURE) > MAX_TEMP)
                        thresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.TEMPERATURE, null);
                }
            } else if (feature.equals("T-")) {
                // Minus on a disabled temperature limit starts at MAX_TEMP.
                if (!thresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.TEMPERATURE))
                    thresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.TEMPERATURE, MAX_TEMP);
                else {
                    thresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.TEMPERATURE, thresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.TEMPERATURE) - 1);
                    if (thresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.TEMPERATURE) < MIN_TEMP)
                        thresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.TEMPERATURE, null);
                }
            } else if (feature.equals("X+")) {
                // The X axis starts at MIN_VRMS when disabled.
                if (!thresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_X))
                    thresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X, MIN_VRMS);
                else {
                    // Rounded to two places after adding VRMS_DELTA, in the same way as the
                    // listener.
                    thresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X, round(thresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X) + VRMS_DELTA, 2));
                    // Above MAX_VRMS, or exactly zero after rounding, the X axis is cleared. The
                    // int 0 is widened before the comparison.
                    if (thresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X) > MAX_VRMS || thresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X) == 0)
                        thresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X, null);
                }
            } else if (feature.equals("X-")) {
                // A disabled X axis starts at MAX_VRMS on minus.
                if (!thresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_X))
                    thresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X, MAX_VRMS);
                else {
                    thresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X, round(thresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X) - VRMS_DELTA, 2));
                    // Below MIN_VRMS, or at or below zero, the X axis is cleared.
                    if (thresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X) < MIN_VRMS || thresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X) <= 0)
                        thresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X, null);
                }
            } else if (feature.equals("Y+")) {
                // The Y axis branches copy the X ones with VRMS_Y.
                if (!thresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_Y))
                    thresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y, MIN_VRMS);
                else {
                    thresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y, round(thresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y) + VRMS_DELTA, 2));
                    if (thresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y) > MAX_VRMS || thresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y) == 0)
                        thresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y, null);
                }
            } else if (feature.equals("Y-")) {
                // Y minus clears below MIN_VRMS or at or below zero.
                if (!thresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_Y))
                    thresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y, MAX_VRMS);
                else {
                    thresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y, round(thresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y) - VRMS_DELTA, 2));
                    if (thresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y) < MIN_VRMS || thresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y) <= 0)
                        thresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y, null);
                }
            } else if (feature.equals("Z+")) {
                // The Z axis branches copy the X ones with VRMS_Z.
                if (!thresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_Z))
                    thresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z, MIN_VRMS);
                else {
                    thresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z, round(thresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z) + VRMS_DELTA, 2));
                    if (thresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z) > MAX_VRMS || thresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z) == 0)
                        thresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z, null);
                }
            } else if (feature.equals("Z-")) {
                // Z minus clears below MIN_VRMS or at or below zero.
                if (!thresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_Z))
                    thresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z, MAX_VRMS);
                else {
                    thresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z, round(thresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z) - VRMS_DELTA, 2));
                    if (thresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z) < MIN_VRMS || thresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z) <= 0)
                        thresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z, null);
                }
            } else if (feature.equals("LowBandStart+")) {
                // The band window keys follow the wrap rules of the getView listeners, not the
                // disabled cycle used by the limits.
                if (thresholdRecord.getStartBand1() < band1MinToUse || thresholdRecord.getStartBand1() >= band1MaxToUse)
                    thresholdRecord.setStartBand1(band1MinToUse.longValue());
                else {
                    // One whole unit up for band 1 start.
                    thresholdRecord.setStartBand1(thresholdRecord.getStartBand1() + 1L);
                    if (thresholdRecord.getStartBand1() > band1MaxToUse)
                        thresholdRecord.setStartBand1(band1MinToUse.longValue());
                }
            } else if (feature.equals("LowBandStart-")) {
                // At or below the minimum, or above the maximum, minus sends band 1 start to the
                // maximum.
                if (thresholdRecord.getStartBand1() <= band1MinToUse || thresholdRecord.getStartBand1() > band1MaxToUse)
                    thresholdRecord.setStartBand1(band1MaxToUse.longValue());
                else {
                    thresholdRecord.setStartBand1(thresholdRecord.getStartBand1() - 1L);
                    if (thresholdRecord.getStartBand1() < band1MinToUse)
                        thresholdRecord.setStartBand1(band1MaxToUse.longValue());
                }
            }else if (feature.equals("LowBandStop+")) {
                // Band 1 stop plus: out of range or at the maximum, it jumps to the minimum.
                if (thresholdRecord.getStopBand1() < band1MinToUse || thresholdRecord.getStopBand1() >= band1MaxToUse)
                    thresholdRecord.setStopBand1(band1MinToUse.longValue());
                else {
                    thresholdRecord.setStopBand1(thresholdRecord.getStopBand1() + 1L);
                    if (thresholdRecord.getStopBand1() > band1MaxToUse)
                        thresholdRecord.setStopBand1(band1MinToUse.longValue());
                }
            }  else if (feature.equals("LowBandStop-")) {
                // Band 1 stop minus: out of range or at the minimum, it jumps to the maximum.
                if (thresholdRecord.getStopBand1() <= band1MinToUse || thresholdRecord.getStopBand1() > band1MaxToUse)
                    thresholdRecord.setStopBand1(band1MaxToUse.longValue());
                else {
                    thresholdRecord.setStopBand1(thresholdRecord.getStopBand1() - 1L);
                    if (thresholdRecord.getStopBand1() < band1MinToUse)
                        thresholdRecord.setStopBand1(band1MaxToUse.longValue());
                }
            } else if (feature.equals("LowBandThreshold+")) {
                // A disabled band 1 level starts at MIN_BAND_1_THRESHOLD.
                if (!thresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.BRMS1_X))
                    thresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS1_X, MIN_BAND_1_THRESHOLD);
                else {
                    // Band 1 steps by VRMS_DELTA with two-place rounding.
                    thresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS1_X, round(thresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS1_X) + VRMS_DELTA, 2));
                    if (thresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS1_X) > MAX_BAND_1_THRESHOLD)
                        thresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS1_X, null);
                }
            } else if (feature.equals("LowBandThreshold-")) {
                // A disabled band 1 level starts at MAX_BAND_1_THRESHOLD on minus.
                if (!thresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.BRMS1_X))
                    thresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS1_X, MAX_BAND_1_THRESHOLD);
                else {
                    thresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS1_X, round(thresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS1_X) - VRMS_DELTA, 2));
                    if (thresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS1_X) < MIN_BAND_1_THRESHOLD)
                        thresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS1_X, null);
                }
            } else if (feature.equals("HighBandStart+")) {
                // Band 2 start plus wraps to band2MinToUse.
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
                // Band 2 stop plus uses the same wrap edges as band 2 start.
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
                // A disabled band 2 level starts at MIN_BAND_2_THRESHOLD.
                if (!thresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.BRMS2_Z))
                    thresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS2_Z, MIN_BAND_2_THRESHOLD);
                else {
                    // Fixed step of 0.01 whatever the unit system, rounded to two places.
                    thresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS2_Z, round(thresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS2_Z) + 0.01, 2));
                    if (thresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS2_Z) > MAX_BAND_2_THRESHOLD)
                        thresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS2_Z, null);
                }
            } else if (feature.equals("HighBandThreshold-")) {
                // A disabled band 2 level starts at MAX_BAND_2_THRESHOLD on minus.
                if (!thresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.BRMS2_Z))
                    thresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS2_Z, MAX_BAND_2_THRESHOLD);
                else {
                    thresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS2_Z, round(thresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS2_Z) - 0.01, 2));
                    if (thresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS2_Z) < MIN_BAND_2_THRESHOLD)
                        thresholdRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS2_Z, null);
                }
            } else if (feature.equals("SmartTrend+")) {
                // Smart trend plus: below the minimum, or at or above the maximum, it wraps to the
                // minimum.
                if (thresholdRecord.getSmartTrendThresholdInG() < MIN_SMART_TREND_THRESHOLD || thresholdRecord.getSmartTrendThresholdInG() >= MAX_SMART_TREND_THRESHOLD)
                    thresholdRecord.setSmartTrendThresholdInG(MIN_SMART_TREND_THRESHOLD);
                else {
                    // Rounded to two places after the 0.01 step.
                    thresholdRecord.setSmartTrendThresholdInG(round(thresholdRecord.getSmartTrendThresholdInG() + 0.01, 2));
                    if (thresholdRecord.getSmartTrendThresholdInG() > MAX_SMART_TREND_THRESHOLD)
                        thresholdRecord.setSmartTrendThresholdInG(MIN_SMART_TREND_THRESHOLD);
                }
            } else if (feature.equals("SmartTrend-")) {
                // Smart trend minus: at or below the minimum, or above the maximum, it wraps to
                // the maximum.
                if (thresholdRecord.getSmartTrendThresholdInG() <= MIN_SMART_TREND_THRESHOLD || thresholdRecord.getSmartTrendThresholdInG() > MAX_SMART_TREND_THRESHOLD)
                    thresholdRecord.setSmartTrendThresholdInG(MAX_SMART_TREND_THRESHOLD);
                else {
                    thresholdRecord.setSmartTrendThresholdInG(round(thresholdRecord.getSmartTrendThresholdInG() - 0.01, 2));
                    if (thresholdRecord.getSmartTrendThresholdInG() < MIN_SMART_TREND_THRESHOLD)
                        thresholdRecord.setSmartTrendThresholdInG(MAX_SMART_TREND_THRESHOLD);
                }
            } else if (feature.equals("RuntimeSensitivity+")) {
                // Runtime sensitivity plus wraps to the minimum at the top of the range.
                if (thresholdRecord.getRuntimeSensitivityThresholdInPercentage() < MIN_RUNNING_THRESHOLD || thresholdRecord.getRuntimeSensitivityThresholdInPercentage() >= MAX_RUNNING_THRESHOLD)
                    thresholdRecord.setRuntimeSensitivityThresholdInPercentage(MIN_RUNNING_THRESHOLD);
                else {
                    thresholdRecord.setRuntimeSensitivityThresholdInPercentage(thresholdRecord.getRuntimeSensitivityThresholdInPercentage() + 1);
                    if (thresholdRecord.getRuntimeSensitivityThresholdInPercentage() > MAX_RUNNING_THRESHOLD)
                        thresholdRecord.setRuntimeSensitivityThresholdInPercentage(MIN_RUNNING_THRESHOLD);
                }
            } else if (feature.equals("RuntimeSensitivity-")) {
                // Runtime sensitivity minus wraps to the maximum at the bottom of the range.
                if (thresholdRecord.getRuntimeSensitivityThresholdInPercentage() <= MIN_RUNNING_THRESHOLD || thresholdRecord.getRuntimeSensitivityThresholdInPercentage() > MAX_RUNNING_THRESHOLD)
                    thresholdRecord.setRuntimeSensitivityThresholdInPercentage(MAX_RUNNING_THRESHOLD);
                else {
                    thresholdRecord.setRuntimeSensitivityThresholdInPercentage(thresholdRecord.getRuntimeSensitivityThresholdInPercentage() - 1);
                    if (thresholdRecord.getRuntimeSensitivityThresholdInPercentage() < MIN_RUNNING_THRESHOLD)
                        thresholdRecord.setRuntimeSensitivityThresholdInPercentage(MAX_RUNNING_THRESHOLD);
                }
            }

            // Display phase, matched by prefix, and the order matters. A new key that starts with
            // X, Y, Z or T would be caught by these first branches, so more specific keys must be
            // tested earlier or begin with other letters.
            if (feature.startsWith("X")) {
                if (!thresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_X))
                    textView.setText(mContext.getResources().getString(R.string.disabled));
                else
                    textView.setText(decimalFormat3.format(thresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X)));

                // Compares thresholdHighRecord with thresholdLowRecord whichever record was
                // stepped, and colours only the stepped view. The other row's X value keeps its
                // old colour until the list is rebuilt.
                if (thresholdHighRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_X) && thresholdLowRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_X) && thresholdHighRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X) <= thresholdLowRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_X))
                    showTextViewWithColor(textView, um.defaultVelocitySymbol());
            } else if (feature.startsWith("Y")) {
                // The Y value is redrawn with decimalFormat3, matching getView.
                if (!thresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_Y))
                    textView.setText(mContext.getResources().getString(R.string.disabled));
                else
                    textView.setText(decimalFormat3.format(thresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y)));

                // The Y conflict uses the same strict high-above-low rule.
                if (thresholdHighRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_Y) && thresholdLowRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_Y) && thresholdHighRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y) <= thresholdLowRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Y))
                    showTextViewWithColor(textView, um.defaultVelocitySymbol());
            } else if (feature.startsWith("Z")) {
                // The Z value is redrawn with decimalFormat3.
                if (!thresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_Z))
                    textView.setText(mContext.getResources().getString(R.string.disabled));
                else
                    textView.setText(decimalFormat3.format(thresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z)));

                if (thresholdHighRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_Z) && thresholdLowRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.VRMS_Z) && thresholdHighRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z) <= thresholdLowRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.VRMS_Z))
                    showTextViewWithColor(textView, um.defaultVelocitySymbol());
            } else if (feature.startsWith("T")) {
                // The temperature value is redrawn with the whole-number decimalFormat5.
                if (!thresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.TEMPERATURE))
                    textView.setText(mContext.getResources().getString(R.string.disabled));
                else
                    textView.setText(decimalFormat5.format(thresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.TEMPERATURE)));

                // The temperature conflict colours only the stepped view, using the temperature
                // symbol.
                if (thresholdHighRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.TEMPERATURE) && thresholdLowRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.TEMPERATURE) && thresholdHighRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.TEMPERATURE) <= thresholdLowRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.TEMPERATURE))
                    showTextViewWithColor(textView, um.defaultTemperatureSymbol());
            } else if (feature.startsWith("LowBandStart")) {
                // Uses decimalFormat2, which matches the local formatter in getView's band 1
                // branch.
                textView.setText(decimalFormat2.format(thresholdRecord.getStartBand1()));
                // A bad window colours both ends. The stop view is reached through the holder,
                // which must be a BandsViewholder or the cast throws ClassCastException.
                if (thresholdRecord.getStopBand1() <= thresholdRecord.getStartBand1()){
                    String symbol = um.defaultFrequencySymbol();
                    showTextViewWithColor(textView, symbol);
                    // Colours the partner view as well, so both ends show the conflict without a
                    // full rebuild.
                    showTextViewWithColor(((BandsViewholder) viewHolder).lowBandStopValue, symbol);
                }
            } else if (feature.startsWith("LowBandStop")) {
                // Redraws the stop and, on conflict, colours the start view taken from the holder.
                textView.setText(decimalFormat2.format(thresholdRecord.getStopBand1()));
                if (thresholdRecord.getStopBand1() <= thresholdRecord.getStartBand1()) {
                    String symbol = um.defaultFrequencySymbol();
                    showTextViewWithColor(((BandsViewholder) viewHolder).lowBandStartValue, symbol);
                    showTextViewWithColor(textView, symbol);
                }
            } else if (feature.startsWith("LowBandThreshold")) {
                // Band alarm levels have no ordering check, so only the text is refreshed.
                if (!thresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.BRMS1_X))
                    textView.setText(mContext.getResources().getString(R.string.disabled));
                else
                    textView.setText(decimalFormat3.format(thresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS1_X)));
            } else if (feature.startsWith("HighBandStart")) {
                // Band 2 start is redrawn with decimalFormat2.
                textView.setText(decimalFormat2.format(thresholdRecord.getStartBand2()));
                if (thresholdRecord.getStopBand2() <= thresholdRecord.getStartBand2()) {
                    String symbol = um.defaultFrequencySymbol();
                    showTextViewWithColor(textView, symbol);
                    showTextViewWithColor(((BandsViewholder) viewHolder).highBandStopValue, symbol);
                }
            } else if (feature.startsWith("HighBandStop")) {
                // Band 2 stop colours the start view through the holder when the window is bad.
                textView.setText(decimalFormat2.format(thresholdRecord.getStopBand2()));
                if (thresholdRecord.getStopBand2() <= thresholdRecord.getStartBand2()) {
                    String symbol = um.defaultFrequencySymbol();
                    showTextViewWithColor(((BandsViewholder) viewHolder).highBandStartValue, symbol);
                    showTextViewWithColor(textView, symbol);
                }
            } else if (feature.startsWith("HighBandThreshold")) {

                // Band 2 level is redrawn with decimalFormat4, the two-decimal acceleration
                // format.
                if (!thresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.BRMS2_Z))
                    textView.setText(mContext.getResources().getString(R.string.disabled));
                else
                    textView.setText(decimalFormat4.format(thresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.BRMS2_Z)));
            } else if (feature.startsWith("SmartTrend")) {
                // Smart trend is always shown as a number, since it has no disabled state.
                textView.setText(decimalFormat4.format(thresholdRecord.getSmartTrendThresholdInG()));
            } else if (feature.startsWith("RuntimeSensitivity")) {
                // The runtime percentage uses decimalFormat6, whose quoted % stops the
                // multiplication by 100.
                textView.setText(decimalFormat6.format(thresholdRecord.getRuntimeSensitivityThresholdInPercentage()));
            }
        } else if (ohsRecord != null) {
            // Oil keys step whichever oil record the caller passed. The display phase below
            // decides which limit it was by comparing views.
            if (feature.equals("OilLevel+")) {
                if (!ohsRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL))
                    ohsRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL, MIN_OIL_LEVEL);
                else {
                    // Whole step up; above MAX_OIL_LEVEL the limit is cleared.
                    ohsRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL, ohsRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) + 1);
                    if (ohsRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) > MAX_OIL_LEVEL)
                        ohsRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL, null);
                }
            } else if (feature.equals("OilLevel-")) {
                // A disabled oil-level limit starts at MAX_OIL_LEVEL on minus.
                if (!ohsRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL))
                    ohsRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL, MAX_OIL_LEVEL);
                else {
                    ohsRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL, ohsRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) - 1);
                    if (ohsRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) < MIN_OIL_LEVEL)
                        ohsRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL, null);
                }
            } else if (feature.equals("OilRH+")) {
                // A disabled water-content limit starts at MIN_OIL_RH on plus.
                if (!ohsRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT))
                    ohsRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT, MIN_OIL_RH);
                else {
                    ohsRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT, ohsRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT) + 1);
                    if (ohsRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT) > MAX_OIL_RH)
                        ohsRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT, null);

                }
            } else if (feature.equals("OilRH-")) {
                // A disabled water-content limit starts at MAX_OIL_RH on minus.
                if (!ohsRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT))
                    ohsRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT, MAX_OIL_RH);
                else {
                    ohsRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT, ohsRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT) - 1);
                    if (ohsRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT) < MIN_OIL_RH)
                        ohsRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT, null);
                }
            } else if (feature.equals("OilDielectric+")) {
                // A disabled dielectric limit starts at MIN_OIL_DIELECTRIC.
                if (!ohsRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC))
                    ohsRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC, MIN_OIL_DIELECTRIC);
                else {
                    // Adds 0.1 with no rounding, the same as the getView listener.
                    ohsRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC, ohsRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC) + 0.1);
                    if (ohsRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC) > MAX_OIL_DIELECTRIC)
                        ohsRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC, null);
                }
            } else if (feature.equals("OilDielectric-")) {
                if (!ohsRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC))
                    ohsRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC, MAX_OIL_DIELECTRIC);
                else {
                    // Subtracts 0.1 with no rounding; below MIN_OIL_DIELECTRIC the limit is
                    // cleared.
                    ohsRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC, ohsRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC) - 0.1);
                    if (ohsRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC) < MIN_OIL_DIELECTRIC)
                        ohsRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC, null);
                }
            } else if (feature.equals("OilTemperature+")) {
                // A disabled oil temperature limit starts at MIN_OIL_TEMP.
                if (!ohsRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE))
                    ohsRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE, MIN_OIL_TEMP);
                else {
                    ohsRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE, ohsRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE) + 1);
                    if (ohsRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE) > MAX_OIL_TEMP)
                        ohsRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE, null);
                }
            } else if (feature.equals("OilTemperature-")) {
                // A disabled oil temperature limit starts at MAX_OIL_TEMP on minus.
                if (!ohsRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE))
                    ohsRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE, MAX_OIL_TEMP);
                else {
                    ohsRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE, ohsRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE) - 1);
                    if (ohsRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE) < MIN_OIL_TEMP)
                        ohsRecord.setValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE, null);
                }
            }

            // All four oil-level views share the OilLevel keys. Which limit changed is found by
            // comparing textView with the holder's value views by identity.
            if (feature.startsWith("OilLevel")) {
                // Set only inside the conflict branches that use it.
                String oilLevelSymbol;
                // The stepped view shows the disabled string or the whole-number value.
                if (!ohsRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL))
                    textView.setText(mContext.getResources().getString(R.string.disabled));
                else
                    textView.setText(decimalFormat7.format(ohsRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL)));

                // The holder must be an OilViewholder, or this cast throws ClassCastException.
                OilViewholder holder = (OilViewholder) viewHolder;

                // An upper view first rechecks the alarm-high against warning-high pair, then the
                // two pairs that involve only itself and a lower limit. Three of the six getView
                // checks run for each view.
                if (textView == holder.oilLevelHighAlarmValue || textView == holder.oilLevelHighWarningValue) {

                    // Equal values conflict here too: 80 and 80 colour both upper values.
                    if (alarmHighThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) && warningHighThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) && alarmHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) <= warningHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL)) {
                        oilLevelSymbol = um.defaultOilLevelSymbol();
                        showTextViewWithColor(holder.oilLevelHighAlarmValue, oilLevelSymbol);
                        showTextViewWithColor(holder.oilLevelHighWarningValue, oilLevelSymbol);
                    }
                    // The upper warning is checked against both lower limits.
                    if (textView == holder.oilLevelHighWarningValue) {
                        // Warning high must stay strictly above warning low.
                        if (warningHighThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) && warningLowThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) && warningHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) <= warningLowThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL)) {
                            oilLevelSymbol = um.defaultOilLevelSymbol();
                            showTextViewWithColor(holder.oilLevelHighWarningValue, oilLevelSymbol);
                            showTextViewWithColor(holder.oilLevelLowWarningValue, oilLevelSymbol);
                        }
                        // Warning high must stay strictly above alarm low.
                        if (warningHighThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) && alarmLowThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) && warningHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) <= alarmLowThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL)) {
                            oilLevelSymbol = um.defaultOilLevelSymbol();
                            showTextViewWithColor(holder.oilLevelHighWarningValue, oilLevelSymbol);
                            showTextViewWithColor(holder.oilLevelLowAlarmValue, oilLevelSymbol);
                        }
                    }
                    // The upper alarm is checked against both lower limits.
                    if (textView == holder.oilLevelHighAlarmValue) {
                        // Alarm high must stay strictly above warning low.
                        if (alarmHighThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) && warningLowThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) && alarmHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) <= warningLowThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL)) {
                            oilLevelSymbol = um.defaultOilLevelSymbol();
                            showTextViewWithColor(holder.oilLevelHighAlarmValue, oilLevelSymbol);
                            showTextViewWithColor(holder.oilLevelLowWarningValue, oilLevelSymbol);
                        }
                        // Alarm high must stay strictly above alarm low.
                        if (alarmHighThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) && alarmLowThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) && alarmHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) <= alarmLowThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL)) {
                            oilLevelSymbol = um.defaultOilLevelSymbol();
                            showTextViewWithColor(holder.oilLevelHighAlarmValue, oilLevelSymbol);
                            showTextViewWithColor(holder.oilLevelLowAlarmValue, oilLevelSymbol);
                        }
                    }
                } else if (textView == holder.oilLevelLowAlarmValue || textView == holder.oilLevelLowWarningValue) {

                    // For the lower views the alarm must be strictly below the warning. Alarm low
                    // 30 with warning low 30 colours both.
                    if (alarmLowThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) && warningLowThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) && alarmLowThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) >= warningLowThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL)) {
                        oilLevelSymbol = um.defaultOilLevelSymbol();
                        showTextViewWithColor(holder.oilLevelLowAlarmValue, oilLevelSymbol);
                        showTextViewWithColor(holder.oilLevelLowWarningValue, oilLevelSymbol);
                    }
                    // The lower warning is checked against both upper limits.
                    if (textView == holder.oilLevelLowWarningValue) {
                        // Warning low must stay strictly below warning high.
                        if (warningHighThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) && warningLowThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) && warningHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) <= warningLowThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL)) {
                            oilLevelSymbol = um.defaultOilLevelSymbol();
                            showTextViewWithColor(holder.oilLevelHighWarningValue, oilLevelSymbol);
                            showTextViewWithColor(holder.oilLevelLowWarningValue, oilLevelSymbol);
                        }
                        // Warning low must stay strictly below alarm high.
                        if (alarmHighThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) && warningLowThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) && alarmHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) <= warningLowThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL)) {
                            oilLevelSymbol = um.defaultOilLevelSymbol();
                            showTextViewWithColor(holder.oilLevelHighAlarmValue, oilLevelSymbol);
                            showTextViewWithColor(holder.oilLevelLowWarningValue, oilLevelSymbol);
                        }
                    }
                    // The lower alarm is checked against both upper limits.
                    if (textView == holder.oilLevelLowAlarmValue) {
                        // Alarm low must stay strictly below warning high.
                        if (warningHighThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) && alarmLowThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) && warningHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) <= alarmLowThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL)) {
                            oilLevelSymbol = um.defaultOilLevelSymbol();
                            showTextViewWithColor(holder.oilLevelHighWarningValue, oilLevelSymbol);
                            showTextViewWithColor(holder.oilLevelLowAlarmValue, oilLevelSymbol);
                        }
                        // Alarm low must stay strictly below alarm high.
                        if (alarmHighThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) && alarmLowThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) && alarmHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL) <= alarmLowThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL)) {
                            oilLevelSymbol = um.defaultOilLevelSymbol();
                            showTextViewWithColor(holder.oilLevelHighAlarmValue, oilLevelSymbol);
                            showTextViewWithColor(holder.oilLevelLowAlarmValue, oilLevelSymbol);
                        }
                    }
                }
            } else if (feature.startsWith("OilRH")) {
                // Set only if the water-content pair conflicts.
                String oilRHSymbol;
                if (!ohsRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT))
                    textView.setText(mContext.getResources().getString(R.string.disabled));
                else
                    textView.setText(decimalFormat8.format(ohsRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT)));

                // Both water-content values are coloured only when both limits are enabled and the
                // alarm is not strictly above the warning. The holder cast happens only inside
                // this branch.
                if (alarmHighThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT) && warningHighThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT) && alarmHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT) <= warningHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT)) {
                    oilRHSymbol = um.defaultOilWaterSymbol();
                    OilViewholder holder = (OilViewholder) viewHolder;
                    showTextViewWithColor(holder.oilRHAlarmValue, oilRHSymbol);
                    showTextViewWithColor(holder.oilRHWarningValue, oilRHSymbol);
                }
            } else if (feature.startsWith("OilDielectric")) {
                // Set only if the dielectric pair conflicts.
                String oilDielectricSymbol;
                if (!ohsRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC))
                    textView.setText(mContext.getResources().getString(R.string.disabled));
                else
                    textView.setText(decimalFormat9.format(ohsRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC)));

                // A dielectric conflict colours both the alarm and warning views, whichever one
                // was stepped.
                if (alarmHighThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC) && warningHighThresholdRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC) && alarmHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC) <= warningHighThresholdRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC)) {
                    oilDielectricSymbol = um.defaultOilDielectricSymbol();
                    OilViewholder holder = (OilViewholder) viewHolder;
                    showTextViewWithColor(holder.oilDielectricAlarmValue, oilDielectricSymbol);
                    showTextViewWithColor(holder.oilDielectricWarningValue, oilDielectricSymbol);
                }

            } else if (feature.startsWith("OilTemperature")) {
                // Set only if the oil temperature pair conflicts.
                String oilTemperatureSymbol;
                if (!ohsRecord.isEnabled(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE))
                    textView.setText(mContext.getResources().getString(R.string.disabled));
                else
                    textView.setText(decimalFormat10.format(ohsRecord.getValueInDefaultUnit(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE)));


                // An oil temperature conflict colours both upper views through the holder.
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
     * Seven matches the seven layouts getView can inflate. getView does not reuse convertView, so
     * this count does not affect what any row shows.
     */
    @Override
    public int getViewTypeCount() {
        return 7;
    }

    /**
     * Base holder. Header rows use the title and button fields, and the two velocity rows use the
     * X, Y, Z and T groups. The subclasses inherit these fields without setting them.
     */
    public class Viewholder {
        TextView descriptionX;
        TextView valueX;
        ImageButton plusX;
        ImageButton minusX;

        TextView descriptionY;
        TextView valueY;
        ImageButton plusY;
        ImageButton minusY;

        TextView descriptionZ;
        TextView valueZ;
        ImageButton plusZ;
        ImageButton minusZ;

        TextView descriptionT;
        TextView valueT;
        ImageButton plusT;
        ImageButton minusT;

        /**
         * Set only on header rows; the button is hidden in getView.
         */
        TextView headerTitleLabel;
        Button headerButton;

    }

    /**
     * Holds fields for the band alarm row and both band window rows. Each row fills only its own
     * group, and setData reads the partner start or stop value from it.
     */
    public class BandsViewholder extends Viewholder {
        TextView bandwidth;
        RadioButton bandwidth_low;
        RadioButton bandwidth_high;

        TextView bandwidthValue;

        /**
         * Band 1 alarm level: label, buttons and value, filled on the band alarms row.
         */
        TextView lowBandThreshold;
        ImageButton lowBandThresholdPlus;
        ImageButton lowBandThresholdMinus;
        TextView lowBandThresholdValue;

        /**
         * Band 1 window start. setData colours lowBandStartValue when a stop step makes the window
         * invalid.
         */
        TextView lowBandStart;
        ImageButton lowBandStartPlus;
        ImageButton lowBandStartMinus;
        TextView lowBandStartValue;

        TextView lowBandStop;
        ImageButton lowBandStopPlus;
        ImageButton lowBandStopMinus;
        TextView lowBandStopValue;

        /**
         * Band 2 alarm level, filled on the band alarms row together with the band 1 group.
         */
        TextView highBandThreshold;
        ImageButton highBandThresholdPlus;
        ImageButton highBandThresholdMinus;
        TextView highBandThresholdValue;

        TextView highBandStart;
        ImageButton highBandStartPlus;
        ImageButton highBandStartMinus;
        TextView highBandStartValue;

        TextView highBandStop;
        ImageButton highBandStopPlus;
        ImageButton highBandStopMinus;
        TextView highBandStopValue;
    }

    /**
     * Holder for the runtime row. The smart-trend and runtime-sensitivity values wrap within their
     * bounds and have no disabled text.
     */
    public class RuntimeViewholder extends Viewholder {
        TextView runtimeSensitivityDescription;

        TextView runtimeSensitivityValue;
        ImageButton runtimeSensitivityPlus;
        ImageButton runtimeSensitivityMinus;

        TextView smartTrendDescription;

        TextView smartTrendValue;
        ImageButton smartTrendPlus;
        ImageButton smartTrendMinus;
    }

    /**
     * Groups one description, value, plus and minus view for each oil limit. setData compares the
     * TextView it receives with these value views by reference to find which oil-level limit
     * changed.
     */
    public class OilViewholder extends Viewholder {
        TextView oilRHWarningDescription;
        TextView oilRHWarningValue;
        ImageButton oilRHWarningPlus;
        ImageButton oilRHWarningMinus;

        TextView oilRHAlarmDescription;
        TextView oilRHAlarmValue;
        ImageButton oilRHAlarmPlus;
        ImageButton oilRHAlarmMinus;


        TextView oilTemperatureWarningDescription;
        TextView oilTemperatureWarningValue;
        ImageButton oilTemperatureWarningPlus;
        ImageButton oilTemperatureWarningMinus;

        TextView oilTemperatureAlarmDescription;
        TextView oilTemperatureAlarmValue;
        ImageButton oilTemperatureAlarmPlus;
        ImageButton oilTemperatureAlarmMinus;

        TextView oilDielectricWarningDescription;
        TextView oilDielectricWarningValue;
        ImageButton oilDielectricWarningPlus;
        ImageButton oilDielectricWarningMinus;

        TextView oilDielectricAlarmDescription;
        TextView oilDielectricAlarmValue;
        ImageButton oilDielectricAlarmPlus;
        ImageButton oilDielectricAlarmMinus;


        /**
         * The lower oil-level groups exist only for oil level; the other oil series have no lower
         * limits.
         */
        TextView oilLevelLowWarningDescription;
        TextView oilLevelLowWarningValue;
        ImageButton oilLevelLowWarningPlus;
        ImageButton oilLevelLowWarningMinus;

        TextView oilLevelLowAlarmDescription;
        TextView oilLevelLowAlarmValue;
        ImageButton oilLevelLowAlarmPlus;
        ImageButton oilLevelLowAlarmMinus;


        TextView oilLevelHighWarningDescription;
        TextView oilLevelHighWarningValue;
        ImageButton oilLevelHighWarningPlus;
        ImageButton oilLevelHighWarningMinus;

        /**
         * The upper alarm group, whose value view takes part in three of the six oil-level checks.
         */
        TextView oilLevelHighAlarmDescription;
        TextView oilLevelHighAlarmValue;
        ImageButton oilLevelHighAlarmPlus;
        ImageButton oilLevelHighAlarmMinus;

    }
}
