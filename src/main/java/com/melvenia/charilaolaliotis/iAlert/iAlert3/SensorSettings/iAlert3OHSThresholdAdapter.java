package com.melvenia.charilaolaliotis.iAlert.iAlert3.SensorSettings;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3OHSThresholdRecord;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3ThresholdRecord;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;
import com.melvenia.iAlert.equipactivities.SensorOpenSpace;
import java.text.DecimalFormat;

/**
 * Adapter over the two vibration threshold records that also reports twelve extra rows beyond
 * them; unit-dependent limits and formats are fixed when it is constructed.
 */
public class iAlert3OHSThresholdAdapter extends
		ArrayAdapter<iAlert3ThresholdRecord> {

	private iAlert3ThresholdRecord thresholdHighRecord;
	private iAlert3ThresholdRecord thresholdLowRecord;
	private iAlert3OHSThresholdRecord alarmHighThresholdRecord;
	private iAlert3OHSThresholdRecord warningHighThresholdRecord;
	private iAlert3OHSThresholdRecord warningLowThresholdRecord;
	private iAlert3OHSThresholdRecord alarmLowThresholdRecord;
	private Context mContext;
	private LayoutInflater inflater;	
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
	private final int velocityFractionDigits = 2;
	private UnitsManager um;
	private String devicename;
	private SensorOpenSpace openSpace;
	private LEPacket packet;
	private Typeface mFont;
	
	private DBHelper db;
	
	
	/**
	 * These limits are static, so every new adapter overwrites them for all instances; the most
	 * recently constructed one wins.
	 */
	private static Double band1MaxToUse;
	private static Double band1MinToUse;
	private static Double band2MaxToUse;
	private static Double band2MinToUse;
	
	private static Double MAX_VRMS;
	private static Double MIN_VRMS;
	
	private static Double MAX_BAND_1;
	private static Double MIN_BAND_1;
	
	private static Double MAX_BAND_1_THRESHOLD;
	private static Double MIN_BAND_1_THRESHOLD;
	private static Double MAX_BAND_2_THRESHOLD;
	private static Double MIN_BAND_2_THRESHOLD;
	
	private static Double MAX_BAND_2;
	private static Double MIN_BAND_2;
	
	private static Double MAX_TEMP;
	private static Double MIN_TEMP;
	
	private static Double MAX_RUNNING_THRESHOLD;
	private static Double MIN_RUNNING_THRESHOLD;

	private static Double MAX_SMART_TREND_THRESHOLD;
	private static Double MIN_SMART_TREND_THRESHOLD;
	
	private static Double MAX_OIL_LEVEL;
	private static Double MIN_OIL_LEVEL;
	
	private static Double MAX_OIL_RH;
	private static Double MIN_OIL_RH;
	
	private static Double MAX_OIL_DIELECTRIC;
	private static Double MIN_OIL_DIELECTRIC;
	
	private static Double MAX_OIL_TEMP;
	private static Double MIN_OIL_TEMP;
	
	/**
	 * Chosen from the unit system at construction; a later units change takes effect only when a
	 * new adapter is built.
	 */
	private static double VRMS_DELTA;
	private static final double GRMS_DELTA = 0.01;
	private static final double VRMS_DELTA_MMS = 0.1;
	private static final double VRMS_DELTA_IPS = 0.01;
	private static final double BAND_DELTA_HZ = 1;
	private static final double RUNTIME_SENSITIVITY_DELTA = 1;
	private static final double OIL_LEVEL_DELTA = 1;
	private static final double OIL_DIELECTRIC_DELTA = .1;
	private static final double OIL_RH_DELTA = 1;
	
	public iAlert3OHSThresholdAdapter(Context context, int layout, iAlert3ThresholdRecord[] records, String devicename,SensorOpenSpace openSpace, LEPacket packet, iAlert3OHSThresholdRecord[] oilRecords) {
		super(context, layout, records);
		mFont = (Typeface.createFromAsset(context.getAssets(),  "fonts/BlenderPro-Book.ttf"));
		this.mContext = context;
		// Needs at least two records: index 0 is the high threshold, index 1 the low one. Fewer
		// entries throw ArrayIndexOutOfBoundsException.
		this.thresholdHighRecord = records[0];
		this.thresholdLowRecord = records [1];
		this.devicename = devicename;
		this.packet = packet;
		// Needs at least four oil records, in the order alarm high, warning high, warning low,
		// alarm low.
		this.alarmHighThresholdRecord = oilRecords[0];
		this.warningHighThresholdRecord = oilRecords[1];
		this.warningLowThresholdRecord = oilRecords[2];
		this.alarmLowThresholdRecord = oilRecords[3];
		um = new UnitsManager();
		// Must follow the creation of um, because the format patterns read its unit symbols.
		setDecimalFormatters();
		this.openSpace = openSpace;
		db = DBHelper.getInstance();
		// Metric uses a step of 0.1; any other unit type uses 0.01.
		if(UnitsManager.getUnitsType() == UnitsManager.UnitsType.METRIC) {
			VRMS_DELTA = VRMS_DELTA_MMS;
		} else {
			VRMS_DELTA = VRMS_DELTA_IPS;
		}
		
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
		// Must come after the MAX_BAND and MIN_BAND assignments, or it would copy stale or null
		// values.
		setBandLimits();
		inflater = LayoutInflater.from(getContext());
	}

	private void setDecimalFormatters() {
		// The unit text is quoted so DecimalFormat prints it literally. The "k" is only text and
		// the value is not divided, so 12 prints as "12 k" followed by the frequency symbol.
		String formatString = "###" + "' k" + um.defaultFrequencySymbol() + "'";
		decimalFormat1 = new DecimalFormat(formatString);
		decimalFormat1.setMaximumFractionDigits(0);
		formatString = "###" + "' " + um.defaultFrequencySymbol() + "'";
		decimalFormat2 = new DecimalFormat(formatString);
		decimalFormat2.setMaximumFractionDigits(0);
		formatString = "###" + "' " + um.defaultVelocitySymbol() + "'";
		decimalFormat3 = new DecimalFormat(formatString);
		// Forces two decimals and a leading zero, so 0.5 prints as "0.50" plus the velocity
		// symbol.
		decimalFormat3.setMaximumFractionDigits(velocityFractionDigits);
		decimalFormat3.setMinimumFractionDigits(velocityFractionDigits);
		decimalFormat3.setMinimumIntegerDigits(1);
		formatString = "###" + "' " + um.defaultAccelerationSymbol() + "'";
		decimalFormat4 = new DecimalFormat(formatString);
		decimalFormat4.setMaximumFractionDigits(2);
		decimalFormat4.setMinimumFractionDigits(2);
		decimalFormat4.setMinimumIntegerDigits(1);
		formatString = "###" + "' " + um.defaultTemperatureSymbol() + "'";
		decimalFormat5 = new DecimalFormat(formatString);
		decimalFormat5.setMaximumFractionDigits(0);
		decimalFormat5.setMinimumFractionDigits(0);
		decimalFormat5.setMinimumIntegerDigits(1);
		// The percent sign is quoted. Unquoted, DecimalFormat would multiply by 100, turning 50
		// into "5000%" instead of "50 %".
		formatString = "###" + "' %'";
		decimalFormat6 = new DecimalFormat(formatString);
		decimalFormat6.setMaximumFractionDigits(0);
		formatString = "###" + "' " + um.defaultOilLevelSymbol() + "'";
		decimalFormat7 = new DecimalFormat(formatString);
		decimalFormat7.setMaximumFractionDigits(0);
		decimalFormat7.setMinimumFractionDigits(0);
		decimalFormat7.setMinimumIntegerDigits(1);
		formatString = "###" + "' " + um.defaultOilWaterSymbol() + "'";
		decimalFormat8 = new DecimalFormat(formatString);
		decimalFormat8.setMaximumFractionDigits(0);
		decimalFormat8.setMinimumFractionDigits(0);
		decimalFormat8.setMinimumIntegerDigits(1);
		formatString = "###" + "' " + um.defaultOilDielectricSymbol() + "'";
		decimalFormat9 = new DecimalFormat(formatString);
		// Dielectric values always show exactly one decimal, so 2 prints as "2.0".
		decimalFormat9.setMaximumFractionDigits(1);
		decimalFormat9.setMinimumFractionDigits(1);
		decimalFormat9.setMinimumIntegerDigits(1);
		formatString = "###" + "' " + um.defaultOilTemperatureSymbol() + "'";
		decimalFormat10 = new DecimalFormat(formatString);
		decimalFormat10.setMaximumFractionDigits(0);
		decimalFormat10.setMinimumFractionDigits(0);
		decimalFormat10.setMinimumIntegerDigits(1);
	}
	
	private void setBandLimits() {
		band1MaxToUse = MAX_BAND_1;
		band1MinToUse = MIN_BAND_1;
		band2MaxToUse = MAX_BAND_2;
		band2MinToUse = MIN_BAND_2;
	}
	
	@Override
	public int getCount() {
		return super.getCount() + 12;
	}
}
