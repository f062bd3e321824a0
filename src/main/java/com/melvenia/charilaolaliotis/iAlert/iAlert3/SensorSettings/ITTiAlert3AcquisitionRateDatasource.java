/*
 * Presents an iAlert3 sensor's trend acquisition rate through the shared acquisition rate
 * datasource interface. The sensor's rate and the trend interval limits are divided by 60 on the
 * way out, and the InSeconds variants multiply by 60 and truncate. The limits are read once from
 * ITTiAlert3MutableSystemStructure when the class loads. Labels and a battery lifetime text, built
 * from the sensor's estimate for the chosen interval, are resolved through the stored Context.
 */
package com.melvenia.charilaolaliotis.iAlert.iAlert3.SensorSettings;

import android.content.Context;

import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.models.ITTiAlert3Sensor;
import com.melvenia.iAlert.equipactivities.ITTAcquisitionRateDatasource;
import com.melvenia.ialert.sensor.model.ITTiAlert3MutableSystemStructure;

public class ITTiAlert3AcquisitionRateDatasource implements ITTAcquisitionRateDatasource{
	
	// The maximum Trend interval in seconds
	private static final Double MAX_TREND_INTERVAL_IN_SECONDS = ITTiAlert3MutableSystemStructure.getMaxTrendIntervalInSeconds();
	// The minimum Trend interval in seconds
	private static final Double MIN_TREND_INTERVAL_IN_SECONDS = ITTiAlert3MutableSystemStructure.getMinTrendIntervalInSeconds();
	
	/**
	 * Hands back the limit cached in the static field at class load.
	 */
	public static Double getMaxTrendIntervalInSeconds()
	{
		return MAX_TREND_INTERVAL_IN_SECONDS;
	}
	
	public static Double getMinTrendIntervalInSeconds()
	{
		return MIN_TREND_INTERVAL_IN_SECONDS;
	}
	
	private Context mContext;
	
	public ITTiAlert3AcquisitionRateDatasource(Context i_Context) {
		mContext = i_Context;
	}
	
	@Override
	public float getAcquisitionRateForPeripheral(ITTPeripheral i_Peripheral) {
		// Casts to ITTiAlert3Sensor, so other peripheral types throw ClassCastException; an
		// acquisition rate of 600 returns 10.0.
		return (((ITTiAlert3Sensor)i_Peripheral).getAcquisitionRate() / 60f);
	}

	@Override
	public float getMinimumAcquisitionRateForPeripheral(
			ITTPeripheral i_Peripheral) {
		return (float) (MIN_TREND_INTERVAL_IN_SECONDS / 60f);
	}

	@Override
	public float getMaxAcquisitionRateForPeripheral(ITTPeripheral i_Peripheral) {
		return (float) (MAX_TREND_INTERVAL_IN_SECONDS / 60f);
	}

	@Override
	public int getAcquisitionRateForPeripheralInSeconds(
			ITTPeripheral i_Peripheral) {
		// Turns the divided value back into a whole count by multiplying by 60 and truncating:
		// 10.0 gives 600.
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
		// Whole minutes of i_Value pick the text: 600 gives 10 and the per-minute wording. Values
		// under 60 give 0 and use the iAlert3 wording with the minimum divided by 60, passed as a
		// float.
		int mins = (int) Math.floor(i_Value/60f);
		if (mins > 0) {
			return mContext.getString(R.string.acquisition_rate_text1, mins);
		}

		return mContext.getString(R.string.acquisition_rate_text1_for_iAlert3, getMinimumAcquisitionRateForPeripheral(i_Peripheral));
	}

	@Override
	public String getBatteryWordingForValue(float i_Value, ITTPeripheral i_Peripheral)
	{
		// Rounds down to whole minutes; 0 is swapped for the minimum divided by 60, so the
		// estimate is never asked for a zero interval.
		float acquisitionRounded = (float) Math.floor(i_Value/60f);
		
		if (acquisitionRounded == 0){
			acquisitionRounded =  getMinimumAcquisitionRateForPeripheral(i_Peripheral);
		}

		float estimatedYears = ((ITTiAlert3Sensor)i_Peripheral).getEstimatedYearsForAcquisitionRateInMinutes(acquisitionRounded);

		// Years and months are truncated separately: 1.5 years gives 1 year and 6 months.
		int years = (int)estimatedYears; 
		int months = (int)((estimatedYears - years) * 12);

		// The 75% figure of 1.5 is 1.125, which gives 1 year and 1 month.
		float estimated75PercentYears = 0.75f * estimatedYears;
		int years75Percent = (int)estimated75PercentYears; 
		int months75Percent = (int)((estimated75PercentYears - years75Percent) * 12);

		String estimatedActualLifetimeString = "";

		// Both parts nonzero, years only or months only each select their own text; zero years and
		// zero months leave this part empty.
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
		
		// The 75% lifetime goes in first, the full estimate second.
		return mContext.getString(R.string.acquisition_rate_text24_ialert3, estimated75PercentLifetimeString, estimatedActualLifetimeString);
	}

	@Override
	public String getExtendedWordingForValue(float i_Value, ITTPeripheral i_Peripheral) {
		// Fixed explanatory text; neither argument is used.
		return mContext.getString(R.string.acquisition_rate_text3_ialert3);
	}

	@Override
	public float getActualRateForUserSetRate(float rate,
			ITTPeripheral i_Peripheral) {
		// Drops the fractional part toward zero, so 2.7 is returned as 2.0.
		return (int)rate;
	}
}
