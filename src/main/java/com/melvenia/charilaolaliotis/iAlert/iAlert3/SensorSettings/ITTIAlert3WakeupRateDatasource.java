/*
 * Exposes an iAlert3 sensor's alarm wakeup interval through the acquisition rate datasource
 * interface, so a shared rate screen can read it, bound it and word it. The current rate and both
 * limits come back divided by 60; the limits are read once at class load from
 * ITTiAlert3MutableSystemStructure. The InSeconds methods multiply by 60 again. Wording goes
 * through the held Context's string resources, and the battery text asks the sensor for a lifetime
 * estimate at the chosen interval.
 */
package com.melvenia.charilaolaliotis.iAlert.iAlert3.SensorSettings;

import android.content.Context;

import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.models.ITTiAlert3Sensor;
import com.melvenia.iAlert.equipactivities.ITTAcquisitionRateDatasource;
import com.melvenia.ialert.sensor.model.ITTiAlert3MutableSystemStructure;

public class ITTIAlert3WakeupRateDatasource implements ITTAcquisitionRateDatasource {

	// The maximum alarm check interval in seconds
	private static final Double MAX_ALARM_CHECK_INTERVAL_IN_SECONDS = ITTiAlert3MutableSystemStructure.getMaxAlarmCheckIntervalInSeconds();
	// The minimum alarm check interval in seconds
	private static final Double MIN_ALARM_CHECK_INTERVAL_IN_SECONDS = ITTiAlert3MutableSystemStructure.getMinAlarmCheckIntervalInSeconds();
	
	/**
	 * Returns the value read once when the class was loaded.
	 */
	public static Double getMaxAlarmCheckIntervalInSeconds()
	{
		return MAX_ALARM_CHECK_INTERVAL_IN_SECONDS;
	}
	
	public static Double getMinAlarmCheckIntervalInSeconds()
	{
		return MIN_ALARM_CHECK_INTERVAL_IN_SECONDS;
	}
	
	private Context mContext;
	
	public ITTIAlert3WakeupRateDatasource(Context i_Context) {
		mContext = i_Context;
	}
	
	@Override
	public float getAcquisitionRateForPeripheral(ITTPeripheral i_Peripheral) {
		// The cast makes any peripheral other than ITTiAlert3Sensor throw ClassCastException; a
		// wakeup rate of 300 returns 5.0.
		return (((ITTiAlert3Sensor)i_Peripheral).getAlarmWakeupRate() / 60f);
	}

	@Override
	public float getMinimumAcquisitionRateForPeripheral(
			ITTPeripheral i_Peripheral) {
		return (float) (MIN_ALARM_CHECK_INTERVAL_IN_SECONDS / 60f);
	}

	@Override
	public float getMaxAcquisitionRateForPeripheral(ITTPeripheral i_Peripheral) {
		return (float) (MAX_ALARM_CHECK_INTERVAL_IN_SECONDS / 60f);
	}

	@Override
	public int getAcquisitionRateForPeripheralInSeconds(
			ITTPeripheral i_Peripheral) {
		// Multiplies the divided rate back by 60 and truncates to int; 5.0 gives 300.
		return (int)(getAcquisitionRateForPeripheral(i_Peripheral) * 60);
	}

	@Override
	public int getMinimumAcquisitionRateForPeripheralInSeconds(
			ITTPeripheral i_Peripheral) {
		return (int)(getMinimumAcquisitionRateForPeripheral(i_Peripheral) * 60);
	}

	@Override
	public int getMaxAcquisitionRateForPeripheralInSeconds(
			ITTPeripheral i_Peripheral) {
		return (int)(getMaxAcquisitionRateForPeripheral(i_Peripheral) * 60);
	}

	@Override
	public String getWordingForValue(float i_Value, ITTPeripheral i_Peripheral) {
		// i_Value is split into whole minutes: 150 gives 2 and the per-minute text. Anything below
		// 60 gives 0 and falls through to the iAlert3 text, filled with the minimum divided by 60
		// as a float.
		int mins = (int) Math.floor(i_Value/60f);
		if (mins > 0) {
			return mContext.getString(R.string.acquisition_rate_text1, mins);
		}

		return mContext.getString(R.string.acquisition_rate_text1_for_iAlert3, getMinimumAcquisitionRateForPeripheral(i_Peripheral));
	}

	@Override
	public String getBatteryWordingForValue(float i_Value , ITTPeripheral i_Peripheral)
	{
		
		// Floors to whole minutes. A result of 0, from values from 0 up to just under 60, is
		// replaced by the minimum divided by 60, which can be fractional.
		float acquisitionRounded = (float) Math.floor(i_Value/60f);
		
		if (acquisitionRounded == 0){
			acquisitionRounded =  getMinimumAcquisitionRateForPeripheral(i_Peripheral);
		}

		float estimatedYears = ((ITTiAlert3Sensor)i_Peripheral).getEstimatedYearsForAlarmWakeupIntervalInMinutes(acquisitionRounded);
		
		// Whole years and leftover months, both truncated: an estimate of 2.6 gives 2 years and 7
		// months.
		int years = (int)estimatedYears; 
		int months = (int)((estimatedYears - years) * 12);

		// Same split at 75% of the estimate: 2.6 becomes 1.95, so 1 year and 11 months.
		float estimated75PercentYears = 0.75f * estimatedYears;
		int years75Percent = (int)estimated75PercentYears; 
		int months75Percent = (int)((estimated75PercentYears - years75Percent) * 12);

		String estimatedActualLifetimeString = "";

		// Picks the years-and-months, years-only or months-only text; when both are 0 this part
		// stays empty.
		if (years != 0 && months != 0)
		{
			estimatedActualLifetimeString = mContext.getString(R.string.acquisition_rate_text23_ialert3, years, months);
		}
		else if (years != 0) 
		{
			estimatedActualLifetimeString = mContext.getString(R.string.acquisition_rate_text21_ialert3, years);
		}
		else if (months != 0)
		{
			estimatedActualLifetimeString = mContext.getString(R.string.acquisition_rate_text22_ialert3, months);
		}
		
		String estimated75PercentLifetimeString = "";
		
		if (years75Percent != 0 && months75Percent != 0)
		{
			estimated75PercentLifetimeString = mContext.getString(R.string.acquisition_rate_text23_ialert3, years75Percent, months75Percent);
		}
		else if (years75Percent != 0) 
		{
			estimated75PercentLifetimeString = mContext.getString(R.string.acquisition_rate_text21_ialert3, years75Percent);
		}
		else if (months75Percent != 0)
		{
			estimated75PercentLifetimeString = mContext.getString(R.string.acquisition_rate_text22_ialert3, months75Percent);
		}
		
		// The 75% lifetime fills the first slot and the full estimate the second.
		return mContext.getString(R.string.acquisition_rate_text24_ialert3, estimated75PercentLifetimeString, estimatedActualLifetimeString);
	}

	@Override
	public String getExtendedWordingForValue(float i_Value, ITTPeripheral i_Peripheral) {
		// Returns the same fixed text whatever the value or peripheral.
		return mContext.getString(R.string.acquisition_rate_text3_ialert3);
	}

	@Override
	public float getActualRateForUserSetRate(float rate,
			ITTPeripheral i_Peripheral) {
		// Truncates toward zero and returns it as a float, so 4.9 becomes 4.0.
		return (int)rate;
	}
}
