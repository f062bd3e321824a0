/*
 * Shows one numbered page of a live dashboard of gauges for an iAlert3 or iAlert3OHS sensor.
 * newInstance stores the page number and device name as arguments. onCreate reads them and caches
 * the active peripheral, its latest packet, its sensor type and its axis orientation. onCreateView
 * inflates a layout chosen by sensor type and page, and configureUI binds and titles that page's
 * gauges. onStart then fills values through updateGauges and attaches listeners, so the gauge
 * fields must be bound before either runs. A refresh tap on a run-speed gauge writes a
 * system-structure command over BLE, stores the reply and redraws the gauges.
 */
package com.melvenia.charilaolaliotis.iAlert.iAlert3;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.ObjectBox;
import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.AfterDrawerActivity;
import com.melvenia.charilaolaliotis.iAlert.ApplicationHelper;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.dialog.ConnectionDialog;
import com.melvenia.charilaolaliotis.iAlert.dialog.OnDialogButtonClickListener;
import com.melvenia.charilaolaliotis.iAlert.dummy.BatteryView;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;
import com.melvenia.charilaolaliotis.iAlert.gauge.DashboardGauge;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.Dashboard.iAlert3DashboardGaugeForText;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.Dashboard.iAlert3DashboardGaugeForTextWithRefresh;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.Dashboard.iAlert3DashboardGaugeForTextWithRefresh.onRefreshClick;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3OHSSystemStructure;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3OHSThresholdRecord;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3OHSThresholdRecord.ThresholdType;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3OHSTrendRecord;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3SystemStructure;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3ThresholdRecord;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3TimestampedRecord;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3TimestampedRecord.SeriesType;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3TrendRecord;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.delegates.iAlert3DialogStatusUpdate;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.models.ITTiAlert3OilHealthSensor;
import com.melvenia.charilaolaliotis.iAlert.models.ITTiAlert3Sensor;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;
import com.melvenia.charilaolaliotis.iAlert.peripheral.iAlert3AdvertisingPacket;
import com.melvenia.charilaolaliotis.iAlert.peripheral.iAlert3OHSAdvertisingPacket;
import com.melvenia.iAlert.equipactivities.SensorOpenSpace;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTBLECommand;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTiAlert3SystemStructureWriteCommand;
import com.melvenia.ialert.sensor.model.ITTAxialValues;
import com.melvenia.ialert.sensor.model.ITTiAlert3AdvertisingPacketInterface;
import com.melvenia.ialert.sensor.model.ITTiAlert3MutableSystemStructure;
import com.melvenia.ialert.sensor.model.ITTiAlert3SystemStructure;

public class DashboardStepFragment extends Fragment
{
	/**
	 * Page number taken from the arguments, or -1 when there are none. Together with sensorType it
	 * decides which layout is inflated and which gauge block configureUI, updateGauges and
	 * setUpListeners run; -1 matches no block.
	 */
	public int stepNumber;
	
	private String deviceName;
    /**
     * Root of the inflated layout. It is set to null in onDestroyView, and the run-speed
     * completion callback checks it before redrawing, so a reply that arrives after the view is
     * gone does not touch the gauges.
     */
    private View view;
    /**
     * Host activity. It is used to open the trends screen from gauge clicks, to get the window
     * service for the rotation check and to host the run-speed dialog. It is cleared in onDetach.
     */
    private AfterDrawerActivity activity;
    /**
     * Peripheral that was active when the fragment was created. Almost every method casts it to
     * ITTiAlert3Sensor or ITTiAlert3OilHealthSensor, so it must be an instance of the matching
     * class for the sensor type. It is cleared in onDestroy.
     */
    private ITTPeripheral peripheral;
    /**
     * Snapshot of the peripheral's packet. It is taken in onCreate and replaced only by
     * updateGaugesAfterRefresh, so between refreshes the gauges compare trend records against this
     * cached timestamp.
     */
    private LEPacket packet;
    private ITTPeripheral.SensorType sensorType;
    /**
     * Supplies the X/Y/Z axis labels used in gauge titles and the temperature offset that adds an
     * asterisk to the temperature title.
     */
    private SensorOpenSpace orientation;
    /**
     * Singleton database helper; it is used only when a run-speed reply arrives, to record the
     * sensor's open-space setting under the peripheral's item title.
     */
    private DBHelper dbHelper;
    
    // IAlert3 Views Start
    private LinearLayout row1,row2;
    /**
     * The three velocity gauges are numbered against the axes in reverse: gauge 1 is titled and
     * fed with Z, gauge 2 with Y and gauge 3 with X. The same Z, Y, X order holds for the Grms and
     * low-band fields below.
     */
    private DashboardGauge gaugeVrms1;
    private DashboardGauge gaugeVrms2;
    private DashboardGauge gaugeVrms3;
    private DashboardGauge gaugeTemp;
    /**
     * One runtime counter gauge per page layout: gaugeCounter1 sits on the velocity page and
     * gaugeCounter2 on the acceleration page. Both are filled by the same hours calculation.
     */
    private DashboardGauge gaugeCounter1,gaugeCounter2;
    /**
     * Text-style gauges used on the acceleration page. They go through
     * updateiAlert3SensorGaugeForText, which tolerates a null reading.
     */
    private iAlert3DashboardGaugeForText gaugeGrms1;
    private iAlert3DashboardGaugeForText gaugeGrms2;
    private iAlert3DashboardGaugeForText gaugeGrms3;
    private iAlert3DashboardGaugeForText gaugeFrms4;
    /**
     * Run-speed gauges with a refresh button, one on each page that shows a runtime counter. The
     * button starts requestRunSpeedCalculation.
     */
    private iAlert3DashboardGaugeForTextWithRefresh gaugeRunStatSpeed1,gaugeRunStatSpeed2;
    /**
     * The low-band velocity gauges show the Z, Y and X components of the first band reading. Of
     * the high-band fields, only highBandGrms1 is bound, and it shows the Z component of the
     * second band.
     */
    private DashboardGauge lowBandVrms1;
    private DashboardGauge lowBandVrms2;
    private DashboardGauge lowBandVrms3;
    private DashboardGauge highBandGrms1;
    private DashboardGauge highBandGrms2;
    private DashboardGauge highBandGrms3;
    /**
     * Read from a boolean resource. When it is true, the container fields are bound and
     * re-oriented for rotation; on other devices row1, row2 and dashGauges stay null and are never
     * touched.
     */
    private boolean tabletSize;
    private BatteryView batteryView;
    // IAlert3 Views End

    // IAlert3OHS Views Start
    private DashboardGauge oilLevel;
    /**
     * The four oil gauges are bound only on page 1 of an iAlert3OHS sensor, on the same arcview1
     * to arcview4 ids that other pages use for vibration gauges.
     */
    private DashboardGauge oilDielectric;
    private DashboardGauge oilWater;
    private DashboardGauge oilTemperature;
    /**
     * Outer container of the two gauge rows on tablets. It runs against row1 and row2: it is
     * vertical when the rows are horizontal, and horizontal when they are vertical.
     */
    private LinearLayout dashGauges;
    // IAlert3OHS Views End
    
    public static DashboardStepFragment newInstance(int step, String name)
    {
    	// The page and device name go into the argument bundle rather than fields, because Android
    	// restores fragment arguments when it recreates a fragment. onCreate reads them back under
    	// the same "num" and "device" keys.
    	DashboardStepFragment dashboardStepFragment = new DashboardStepFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("num", step);
        bundle.putString("device", name);
        dashboardStepFragment.setArguments(bundle);
        return dashboardStepFragment;
    }
    
    /**
     * Adds nothing beyond the superclass call; the activity reference is taken later in
     * onCreateView instead.
     */
    @Override
	public void onAttach(Activity activity)
    {
		super.onAttach(activity);
	}

	/**
	 * Runs before onCreateView, so every cached value that the layout choice depends on, above all
	 * sensorType, is ready by the time a layout is inflated.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		stepNumber = getArguments() != null ? getArguments().getInt("num") : -1;
		deviceName = getArguments() != null ? getArguments().getString("device") : null;
        // The next lines dereference the peripheral immediately, so a peripheral must already be
        // active in ScanScreenHelper when this fragment is created.
        peripheral = ScanScreenHelper.getActivePeripheral();
        packet = peripheral.getPacket();
        sensorType = peripheral.getSensorType();
        orientation = peripheral.getSensorOpenSpace();
        dbHelper = DBHelper.getInstance();
	}
	
	/**
	 * Picks the layout from sensor type and page. An iAlert3 uses screen layouts 1 to 4 for pages
	 * 1 to 4. An iAlert3OHS shows the screen3 layout (the oil gauges) first and then shifts the
	 * vibration pages by one: page 2 gets screen1 and page 3 gets screen2.
	 */
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Comparing ordinals of the same enum gives the same result as comparing the constants
		// directly. A sensor type other than the two checked leaves view null.
		if(sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal())
		{
			if(stepNumber == 1)
			{
				view = inflater.inflate(R.layout.fragment_dashboard_ialert3_screen1, container, false);
			}
			else if(stepNumber == 2)
			{
				view = inflater.inflate(R.layout.fragment_dashboard_ialert3_screen2, container, false);
			}
			else if(stepNumber == 3)
			{
				view = inflater.inflate(R.layout.fragment_dashboard_ialert3_screen3, container, false);
			}
			else if(stepNumber == 4)
			{
				view = inflater.inflate(R.layout.fragment_dashboard_ialert3_screen4, container, false);
			}
		}
		else if(sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal())
		{
			if(stepNumber == 1)
			{
				view = inflater.inflate(R.layout.fragment_dashboard_ialert3_screen3, container, false);
			}
			else if(stepNumber == 2)
			{
				view = inflater.inflate(R.layout.fragment_dashboard_ialert3_screen1, container, false);
			}
			else if(stepNumber == 3)
			{
				view = inflater.inflate(R.layout.fragment_dashboard_ialert3_screen2, container, false);
			}
			else if(stepNumber == 4)
			{
				view = inflater.inflate(R.layout.fragment_dashboard_ialert3_screen4, container, false);
			}
		}
		
		// The activity must be set before configureUI, because the tablet branch asks it for the
		// window service to read the display rotation.
		activity = (AfterDrawerActivity) getActivity();
		tabletSize = getResources().getBoolean(R.bool.isTablet);
		// configureUI needs both the inflated view and tabletSize, so it has to stay after those
		// two steps.
		configureUI();
		
		return view;
    }

	/**
	 * Each time the fragment becomes visible, the gauges are redrawn from the latest peripheral
	 * data and the click listeners are attached again. Both steps rely on configureUI having bound
	 * the gauge fields for the current view.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		updateGauges();
		setUpListeners();
	}

	/**
	 * Drops every view reference so the fragment instance, which can outlive its view, does not
	 * keep destroyed gauges alive. configureUI binds them again when a new view is created.
	 */
	@Override
    public void onDestroyView()
	{
		oilLevel = oilDielectric = oilWater = oilTemperature = null;
		gaugeVrms1 = gaugeVrms2 = gaugeVrms3 = gaugeTemp = null;
		gaugeCounter1 = gaugeCounter2 = null;
		gaugeGrms1 =  gaugeGrms2 = gaugeGrms3 = gaugeFrms4 =null;
		lowBandVrms1 = lowBandVrms2 = lowBandVrms3 =null;
		highBandGrms1 = highBandGrms2 = highBandGrms3 =null;
		gaugeRunStatSpeed1 = gaugeRunStatSpeed2 =null;
		row1 = row2 = dashGauges = null;
		// Clearing view is what stops a late run-speed reply from calling updateGauges on gauges
		// that no longer exist.
		view = null;
		
		super.onDestroyView();
    }
	
	@Override
	public void onDestroy()
	{
		peripheral = null;
		
		super.onDestroy();
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// Cleared after the superclass call; any later gauge click or dialog use through this
		// field would find it null.
		activity = null;
	}
	
	/**
	 * Binds the gauge fields for the current page by id and sets their static titles, number
	 * formats and counter styling. The ids arcview1 to arcview6 map to different gauge kinds on
	 * different pages, so each cast is valid only for the layout chosen in onCreateView.
	 */
	private void configureUI()
	{
		if(tabletSize)
		{
			dashGauges = (LinearLayout) view.findViewById(R.id.dash_gauges);
			row1 = (LinearLayout) view.findViewById(R.id.row1);
			row2 = (LinearLayout) view.findViewById(R.id.row2);
			
			WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
			// Rotations 0 and 180 are treated as portrait: the outer container stacks the two rows
			// vertically and each row lays its gauges out horizontally. At 90 or 270 both
			// orientations are swapped, which puts the rows side by side.
			int rotation = windowManager.getDefaultDisplay().getRotation();
			if(rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
			{
				dashGauges.setOrientation(LinearLayout.VERTICAL);
		       	row1.setOrientation(LinearLayout.HORIZONTAL);
		       	row2.setOrientation(LinearLayout.HORIZONTAL);
			}
			else
			{
				dashGauges.setOrientation(LinearLayout.HORIZONTAL);
				row1.setOrientation(LinearLayout.VERTICAL);
		       	row2.setOrientation(LinearLayout.VERTICAL);
			}
		}
		
		// Oil page: level, dielectric, water and temperature gauges. Level and water show whole
		// numbers; dielectric and temperature show at most one decimal.
		if(sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal() && stepNumber == 1)
		{
			iAlert3SystemStructure sysStructure = ((ITTiAlert3Sensor)peripheral).getSystemStructure();
			iAlert3ThresholdRecord thresholdHighRecord = null;
			if (sysStructure != null)
			{
				thresholdHighRecord = sysStructure.getThresholdHighRecord();
			}
    		
    		// Get iAlert Oil Level Gauge Id
			oilLevel = (DashboardGauge) view.findViewById(R.id.arcview1);
			oilLevel.setmValueTitle(getString(R.string.dashboard_ialert3_OHS_screen1_oil_level_title));
			oilLevel.getValueFormatter().setMaximumFractionDigits(0);
			
			// Get iAlert Oil Dielectric Gauge Id
			oilDielectric = (DashboardGauge) view.findViewById(R.id.arcview2);
			oilDielectric.setmValueTitle(getString(R.string.dashboard_ialert3_OHS_screen1_oil_dielectric_title));
			oilDielectric.getValueFormatter().setMaximumFractionDigits(1);

	    	// Get iAlert Oil Water Gauge Id
			oilWater = (DashboardGauge) view.findViewById(R.id.arcview3);
			oilWater.setmValueTitle(getString(R.string.dashboard_ialert3_OHS_screen1_oil_water_title));
			oilWater.getValueFormatter().setMaximumFractionDigits(0);
	    	
			// Get iAlert Oil Temperature Gauge Id
			oilTemperature = (DashboardGauge) view.findViewById(R.id.arcview4);
			oilTemperature.setmValueTitle(getString(R.string.dashboard_ialert3_OHS_screen1_oil_temperature_title));
			oilTemperature.getValueFormatter().setMaximumFractionDigits(1);
			// Forces a redraw after the formatter change on the last gauge configured in this
			// block.
			oilTemperature.invalidate();
		}
		else if((sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() && stepNumber == 1) || (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal() && stepNumber == 2))
    	{   		
    		// Get iAlert Vrms Axis Z Gauge Id    		
    		gaugeVrms1 = (DashboardGauge) view.findViewById(R.id.arcview1);
    		// Shared by iAlert3 page 1 and iAlert3OHS page 2. arcview1 to arcview3 carry velocity
    		// in Z, Y, X order, arcview4 temperature, arcview5 the runtime counter and arcview6
    		// run speed.
    		gaugeVrms1.setmValueTitle(getString(R.string.dashboard_ialert3_screen1_vrms, orientation.getZLabel(sensorType)));
    		
    		// Get iAlert Vrms Axis Y Gauge Id
    		gaugeVrms2 = (DashboardGauge) view.findViewById(R.id.arcview2);
    		gaugeVrms2.setmValueTitle(getString(R.string.dashboard_ialert3_screen1_vrms, orientation.getYLabel(sensorType)));

    		// Get iAlert Vrms Axis X Gauge Id
    		gaugeVrms3 = (DashboardGauge) view.findViewById(R.id.arcview3);
    		gaugeVrms3.setmValueTitle(getString(R.string.dashboard_ialert3_screen1_vrms, orientation.getXLabel(sensorType)));
    		
    		// Get iAlert Temperature Gauge Id
    		gaugeTemp = (DashboardGauge) view.findViewById(R.id.arcview4);
    		// The temperature title gets a trailing asterisk whenever the orientation's
    		// temperatureOffset is non-zero; a zero offset keeps the plain title.
    		if(orientation.temperatureOffset == 0)
    			gaugeTemp.setmValueTitle(getResources().getString(R.string.gauge_title_temperature));
    		else
    			gaugeTemp.setmValueTitle(getResources().getString(R.string.gauge_title_temperature) + "*");
    		gaugeTemp.getValueFormatter().setMaximumFractionDigits(1);
    		gaugeTemp.invalidate();
    		
    		// Get Run Time Gauge
    		gaugeCounter1 = (DashboardGauge) view.findViewById(R.id.arcview5);
    		// Turns the gauge into a counter with its min and max labels hidden and a green
    		// background. The actual hours and colours are set later by updateGauges.
    		gaugeCounter1.setCountersGauge(true);
    		gaugeCounter1.setmValueTitle(getResources().getString(R.string.gauge_title_runtime));
    		gaugeCounter1.setmMinValueHidden(true);
    		gaugeCounter1.setmMaxValueHidden(true);
    		gaugeCounter1.setmGaugeBackgroundColor(R.color.gauge_green_color);
			gaugeCounter1.getValueFormatter().setMaximumFractionDigits(0);
    		gaugeCounter1.setmValueDescription(getResources().getString(R.string.gauge_runtime_desc));
    		gaugeCounter1.invalidate();

    		// iAlert Gauge for Run Speed
    		gaugeRunStatSpeed1 = (iAlert3DashboardGaugeForTextWithRefresh) view.findViewById(R.id.arcview6);
    		// Run speed is titled only for a packet that reports flux. Without flux, the title is
    		// cleared and the refresh button is hidden, so no run-speed request can start from
    		// this gauge.
    		if(((iAlert3AdvertisingPacket)packet).isIAlert3WithFlux())
    		{
    			gaugeRunStatSpeed1.setmValueTitle(getString(R.string.dashboard_ialert3_screen2_runspeed));
    			gaugeRunStatSpeed1.setSubTitle(getSubTitleForGaugeRunSpeed());
    		}
    		else
    		{
    			gaugeRunStatSpeed1.setmValueTitle(null);
    			gaugeRunStatSpeed1.hideRefreshView();
    		}
    		gaugeRunStatSpeed1.getValueFormatter().setMaximumFractionDigits(0);
    	}
    	else if((sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() && stepNumber == 2) || (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal() && stepNumber == 3))
    	{
    		// Get iAlert Grms Axis Z Gauge Id
    		gaugeGrms1 = (iAlert3DashboardGaugeForText) view.findViewById(R.id.arcview1);
    		// Shared by iAlert3 page 2 and iAlert3OHS page 3: acceleration RMS for Z, Y and X,
    		// then flux RMS, the runtime counter and run speed.
    		gaugeGrms1.setmValueTitle(getString(R.string.dashboard_ialert3_screen2_grms, orientation.getZLabel(sensorType)));

    		// Get iAlert Grms Axis Y Gauge Id
    		gaugeGrms2 = (iAlert3DashboardGaugeForText) view.findViewById(R.id.arcview2);
    		gaugeGrms2.setmValueTitle(getString(R.string.dashboard_ialert3_screen2_grms, orientation.getYLabel(sensorType)));
    		
    		// Get iAlert Grms Axis X Gauge Id
    		gaugeGrms3 = (iAlert3DashboardGaugeForText) view.findViewById(R.id.arcview3);
    		gaugeGrms3.setmValueTitle(getString(R.string.dashboard_ialert3_screen2_grms, orientation.getXLabel(sensorType)));
    		
    		// iAlert Gauge for Frms / Flux
    		gaugeFrms4 = (iAlert3DashboardGaugeForText) view.findViewById(R.id.arcview4);
    		// The flux gauge is titled only when the packet reports flux; its subtitle explains
    		// why a reading is missing, or is null when nothing is wrong.
    		if(((iAlert3AdvertisingPacket)packet).isIAlert3WithFlux())
    		{
    			gaugeFrms4.setmValueTitle(getString(R.string.dashboard_ialert3_screen2_fluxrms));
    			gaugeFrms4.setSubTitle(getSubTitleForGaugeFrms());
    		}
    		else
    		{
    			gaugeFrms4.setmValueTitle(null);
    		}
			// Setting both the minimum and the maximum to three fraction digits fixes the width,
			// so 0.5 is displayed as 0.500 and 1.23456 as 1.235.
			gaugeFrms4.getValueFormatter().setMaximumFractionDigits(3);
			gaugeFrms4.getValueFormatter().setMinimumFractionDigits(3);
    		
    		// Get Run Time Gauge
    		gaugeCounter2 = (DashboardGauge) view.findViewById(R.id.arcview5);
    		// Configured the same way as the velocity page's counter. The two are separate fields
    		// because each page inflates its own layout.
    		gaugeCounter2.setCountersGauge(true);
    		gaugeCounter2.setmValueTitle(getResources().getString(R.string.gauge_title_runtime));
    		gaugeCounter2.setmMinValueHidden(true);
    		gaugeCounter2.setmMaxValueHidden(true);
    		gaugeCounter2.setmGaugeBackgroundColor(R.color.gauge_green_color);
			gaugeCounter2.getValueFormatter().setMaximumFractionDigits(0);
    		gaugeCounter2.setmValueDescription(getResources().getString(R.string.gauge_runtime_desc));
    		gaugeCounter2.invalidate();
    		
    		// iAlert Gauge for Run Speed
    		gaugeRunStatSpeed2 = (iAlert3DashboardGaugeForTextWithRefresh) view.findViewById(R.id.arcview6);
    		// The same flux rule as on the velocity page: without flux, the run-speed title is
    		// cleared and the refresh button is hidden.
    		if(((iAlert3AdvertisingPacket)packet).isIAlert3WithFlux())
    		{
    			gaugeRunStatSpeed2.setmValueTitle(getString(R.string.dashboard_ialert3_screen2_runspeed));
    			gaugeRunStatSpeed2.setSubTitle(getSubTitleForGaugeRunSpeed());
    		}
    		else
    		{
    			gaugeRunStatSpeed2.setmValueTitle(null);
    			gaugeRunStatSpeed2.hideRefreshView();
    		}
    		gaugeRunStatSpeed2.getValueFormatter().setMaximumFractionDigits(0);
    	}
		else if(sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() && stepNumber == 3)
    	{
			// iAlert3 page 3: first-band velocity per axis and the second band's Z component. Each
			// subtitle shows the band's frequency range as "start - stop", taken from the high
			// threshold record, and is left unset when there is no system structure.
			iAlert3SystemStructure sysStructure = ((ITTiAlert3Sensor)peripheral).getSystemStructure();
			iAlert3ThresholdRecord thresholdHighRecord = null;
			if (sysStructure != null)
			{
				thresholdHighRecord = sysStructure.getThresholdHighRecord();
			}
			
    		// Get iAlert Low Band Vrms Axis Z Gauge Id
			lowBandVrms1 = (DashboardGauge) view.findViewById(R.id.arcview1);
    		// Low-band gauges use band 1 of the high threshold record for their range subtitle;
    		// the high-band gauge further down uses band 2.
    		lowBandVrms1.setmValueTitle(getString(R.string.dashboard_ialert3_screen3_lowband_vrms, orientation.getZLabel(sensorType)));
    		if(thresholdHighRecord != null)
    			lowBandVrms1.setmValueSubTitle(thresholdHighRecord.getFormattedStartBand1() + " - " + thresholdHighRecord.getFormattedStopBand1());
    		
    		// Get iAlert Low Band Vrms Axis Y Gauge Id
    		lowBandVrms2 = (DashboardGauge) view.findViewById(R.id.arcview2);
    		lowBandVrms2.setmValueTitle(getString(R.string.dashboard_ialert3_screen3_lowband_vrms, orientation.getYLabel(sensorType)));
    		if(thresholdHighRecord != null)
    			lowBandVrms2.setmValueSubTitle(thresholdHighRecord.getFormattedStartBand1() + " - " + thresholdHighRecord.getFormattedStopBand1());
    		
    		// Get iAlert Low Band Vrms Axis X Gauge Id
    		lowBandVrms3 = (DashboardGauge) view.findViewById(R.id.arcview3);
    		lowBandVrms3.setmValueTitle(getString(R.string.dashboard_ialert3_screen3_lowband_vrms, orientation.getXLabel(sensorType)));
    		if(thresholdHighRecord != null)
    			lowBandVrms3.setmValueSubTitle(thresholdHighRecord.getFormattedStartBand1() + " - " + thresholdHighRecord.getFormattedStopBand1());
    		
    		// Get iAlert High Band Grms Axis Z Gauge Id
			highBandGrms1 = (DashboardGauge) view.findViewById(R.id.arcview4);
    		highBandGrms1.setmValueTitle(getString(R.string.dashboard_ialert3_screen3_highband_grms, orientation.getZLabel(sensorType)));
    		if(thresholdHighRecord != null)
    			highBandGrms1.setmValueSubTitle(thresholdHighRecord.getFormattedStartBand2() + " - " + thresholdHighRecord.getFormattedStopBand2());
    	}
	}
	
	/**
	 * Android calls this only when the activity handles configuration changes itself. It repeats
	 * the portrait/landscape layout swap from configureUI, and an undefined orientation leaves the
	 * layout unchanged. The row fields are non-null only on tablets, which the tabletSize check
	 * guards.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if(tabletSize)
		{
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) 
			{
				row1.setOrientation(LinearLayout.VERTICAL);
		       	row2.setOrientation(LinearLayout.VERTICAL);
		       	dashGauges.setOrientation(LinearLayout.HORIZONTAL);
			} 
			else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) 
			{
				dashGauges.setOrientation(LinearLayout.VERTICAL);
		       	row1.setOrientation(LinearLayout.HORIZONTAL);
		       	row2.setOrientation(LinearLayout.HORIZONTAL);
			}
		}
		
	}
	
	/**
	 * Public entry point for redrawing after new data arrives. It swaps in the peripheral's
	 * current packet first, because updateGauges reads only the cached one.
	 */
	public void updateGaugesAfterRefresh()
	{
		packet = peripheral.getPacket();
		updateGauges();
	}
	
	/**
	 * Reads the sensor's latest values, converts some of them to display units, and pushes value,
	 * range, colour and labels into the gauges of the current page. Only the block matching
	 * sensorType and stepNumber runs; the readings gathered for other pages are discarded.
	 */
	private void updateGauges()
	{
		Double temperature;
		Double frms;
		ITTAxialValues dataVrms,dataGrms;
		ITTAxialValues dataBrms1,dataBrms2;
		Double oilLevel,oilDielectric,oilWaterContent;
		Double oilTemperature;
        Integer runTime,alarmTime;
        Integer runSpeed;
		// A new UnitsManager is created on each call, so unit settings changed elsewhere take
		// effect on the next redraw.
		UnitsManager unitsManager = new UnitsManager();
		iAlert3ThresholdRecord thresholdHighRecord = null;
		iAlert3ThresholdRecord thresholdLowRecord = null;
		
		iAlert3OHSThresholdRecord alarmHighThresholdRecord = null;
		iAlert3OHSThresholdRecord warningHighThresholdRecord = null;
		iAlert3OHSThresholdRecord warningLowThresholdRecord = null;
		iAlert3OHSThresholdRecord alarmLowThresholdRecord = null;
		
		// The trend record and system structure are read fresh from the peripheral on each call.
		// The packet, by contrast, is the cached field.
		iAlert3TrendRecord trendRecord = ((ITTiAlert3Sensor) peripheral)
				.getDoTrendRecord();
		iAlert3SystemStructure sysStructure = ((ITTiAlert3Sensor) peripheral)
				.getSystemStructure();
		
		if (sysStructure != null)
		{
			// Run speed comes only from the system structure. Without one it stays null, and the
			// run-speed gauge then receives a null value.
			runSpeed = sysStructure.getRunSpeedInRPM();
			
			sysStructure.getSynchSpeedInRPM();
		}
		else
		{
			runSpeed = null;
		}
		
		// Prefer the trend record when it is not older than the advertising packet
		if(trendRecord != null && (trendRecord.getiAlertRuntimeDate().getTime() - packet.getTimestamp()) >= 0)
		{		
			// Both timestamps are compared as milliseconds. For example, a trend at 10:00:05
			// against a packet at 10:00:00 gives +5000, so the trend is used; equal times also
			// choose the trend, and any older trend falls back to the packet.
			dataVrms = trendRecord.getVibration();
			temperature = trendRecord.getTemperature();
			dataGrms = trendRecord.getGrms();
			frms = trendRecord.getFrms();
			dataBrms1 = trendRecord.getBrms1();
			dataBrms2 = trendRecord.getBrms2();
		}
		else
		{
			// The fallback casts the cached packet to the iAlert3 advertising packet for every
			// reading, including Grms, Frms and both bands.
			dataVrms = ((iAlert3AdvertisingPacket) packet).getVibration();
			temperature = ((iAlert3AdvertisingPacket) packet).getTemperature();
			dataGrms = ((iAlert3AdvertisingPacket) packet).getGrms();
			frms = ((iAlert3AdvertisingPacket) packet).getFrms();
			dataBrms1 = ((iAlert3AdvertisingPacket) packet).getBrms1();
			dataBrms2 = ((iAlert3AdvertisingPacket) packet).getBrms2();
		}	
		
		// Only velocity, temperature and the first band are converted to the display units. Grms,
		// Frms and the second band are shown as they were received.
		dataVrms = unitsManager.convertToDefaultVelocity(dataVrms);
    	
		temperature = unitsManager.convertToDefaultTemperature(temperature);
		
		dataBrms1 = unitsManager.convertToDefaultVelocity(dataBrms1);
		
		if (sysStructure != null)
		{
			// The high and low threshold records feed every vibration gauge's range and colour.
			// Both stay null when there is no system structure.
			thresholdHighRecord = sysStructure.getThresholdHighRecord();

			thresholdLowRecord = sysStructure.getThresholdLowRecord();
		}
		
		// The unit symbols are fetched once and reused as the description text of the gauges on
		// every page.
		String velPerSymbol = unitsManager.defaultVelocitySymbol();
		String tempSymbol = unitsManager.defaultTemperatureSymbol();
		String accSymbol = unitsManager.defaultAccelerationSymbol();
		String fluxSymbol = unitsManager.defaultFluxSymbol();
		String runSpeedSymbol = unitsManager.defaultSpeedSymbol();
	
    	// Oil page. It reads from the oil-health trend record and packet, and from the separate
    	// oil-health system structure.
    	if(sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal() && stepNumber == 1)
		{
    		// A null trend record casts to null without error. A non-null one must be an
    		// oil-health trend record for this cast to hold.
    		iAlert3OHSTrendRecord iAlert3OHSTrendRecord =  (iAlert3OHSTrendRecord)trendRecord;
    		
    		iAlert3OHSSystemStructure iAlert3OHSSystemStructure =  ((ITTiAlert3OilHealthSensor)peripheral).getOhsSystemStructure();
    		
    		// Same freshness rule as above: the oil trend record wins when it is at least as new
    		// as the cached packet.
    		if(iAlert3OHSTrendRecord != null && (iAlert3OHSTrendRecord.getiAlertRuntimeDate().getTime() - packet.getTimestamp()) >= 0)
    		{
    			oilLevel = iAlert3OHSTrendRecord.getOilLevel();
        		oilWaterContent = iAlert3OHSTrendRecord.getOilWaterContent();
        		oilTemperature = iAlert3OHSTrendRecord.getOilTemperature();
        		oilDielectric = iAlert3OHSTrendRecord.getOilDielectric();
    		}
    		else
    		{
    			oilLevel = ((iAlert3OHSAdvertisingPacket) packet).getOilLevel();
    			oilWaterContent = ((iAlert3OHSAdvertisingPacket) packet).getOilWaterContent();
    			oilTemperature = ((iAlert3OHSAdvertisingPacket) packet).getOilTemperature();
    			oilDielectric = ((iAlert3OHSAdvertisingPacket) packet).getOilDielectric();
    		}
    		
    		// Only oil temperature is unit-converted. Level, dielectric and water content keep the
    		// values the sensor reports.
    		oilTemperature = unitsManager.convertToDefaultTemperature(oilTemperature);
    		
    		// Four threshold levels exist for oil. Without an oil-health system structure, all
    		// four stay null, which the gauge helpers treat the same as enabled thresholds.
    		if(iAlert3OHSSystemStructure != null)
			{
				alarmHighThresholdRecord = iAlert3OHSSystemStructure.getAlarmHighThresholdRecord();
    			warningHighThresholdRecord =  iAlert3OHSSystemStructure.getWarningHighThresholdRecord();
    			warningLowThresholdRecord = iAlert3OHSSystemStructure.getWarningLowThresholdRecord();
    			alarmLowThresholdRecord = iAlert3OHSSystemStructure.getAlarmLowThresholdRecord();
			}
    		
    		String oilLevelUnit = unitsManager.defaultOilLevelSymbol();
    		String oilDielectricUnit = unitsManager.defaultOilDielectricSymbol();
    		String oilWaterContUnit = unitsManager.defaultOilWaterSymbol();
    		String oilTemperatureUnit = unitsManager.defaultOilTemperatureSymbol();
    		
    		// Oil Level Gauge
    		updateiAlert3OHSensorOilLevelGauge(this.oilLevel, oilLevel, alarmLowThresholdRecord,warningLowThresholdRecord, warningHighThresholdRecord, alarmHighThresholdRecord, iAlert3TimestampedRecord.SeriesType.OIL_LEVEL);
    		// Only the level gauge receives the low thresholds, so only it can turn red or yellow
    		// for a reading that is too low. The other three oil gauges judge only against the
    		// high thresholds.
    		this.oilLevel.setmValueDescription(oilLevelUnit);
    		this.oilLevel.setmValueDescriptionType(getString(R.string.dashboard_ialert3_OHS_screen1_oil_level_value_description_type));
    		this.oilLevel.setmValueTitle(getString(R.string.dashboard_ialert3_OHS_screen1_oil_level_title));
    		// Shrinks the unit text to 70 percent of its normal size on three of the oil gauges;
    		// the temperature gauge keeps the default size.
    		this.oilLevel.setmValueDescriptionTextSizeScale(0.7f);
    		
    		// Oil Dielectric Gauge
    		updateiAlert3OHSensorGauge(this.oilDielectric, oilDielectric, warningHighThresholdRecord, alarmHighThresholdRecord, iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC);
    		// Dielectric and water content are judged only against the high thresholds, so low
    		// readings always show green.
    		this.oilDielectric.setmValueDescription(oilDielectricUnit);
    		this.oilDielectric.setmValueTitle(getString(R.string.dashboard_ialert3_OHS_screen1_oil_dielectric_title));
    		this.oilDielectric.setmValueDescriptionTextSizeScale(0.7f);
    		
    		// Oil WaterContent Gauge
    		updateiAlert3OHSensorGauge(this.oilWater, oilWaterContent, warningHighThresholdRecord, alarmHighThresholdRecord, iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT);
    		this.oilWater.setmValueDescription(oilWaterContUnit);
    		this.oilWater.setmValueDescriptionType(getString(R.string.dashboard_ialert3_OHS_screen1_oil_water_value_description_type));
    		this.oilWater.setmValueTitle(getString(R.string.dashboard_ialert3_OHS_screen1_oil_water_title));
    		this.oilWater.setmValueDescriptionTextSizeScale(0.7f);
    		
    		// Oil Temperature Gauge
			updateiAlert3OHSensorGauge(this.oilTemperature, oilTemperature, warningHighThresholdRecord, alarmHighThresholdRecord, iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE);
			// Temperature uses the same high-only helper, which also moves the gauge's start below
			// zero when a high threshold is negative.
			this.oilTemperature.setmValueDescription(oilTemperatureUnit);
			this.oilTemperature.setmValueTitle(getString(R.string.dashboard_ialert3_OHS_screen1_oil_temperature_title));
		}
    	else if((sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() && stepNumber == 1) || (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal() && stepNumber == 2))
    	{
			// Vrms Axis Z Gauge
    		updateiAlert3SensorGauge(gaugeVrms1, dataVrms.getZ(), thresholdLowRecord, thresholdHighRecord, iAlert3TimestampedRecord.SeriesType.VRMS_Z);
    		// The unit symbol, the "rms" label and the title are set again after each value
    		// update, so the axis labels follow any change to the orientation.
    		gaugeVrms1.setmValueDescription(velPerSymbol);
            gaugeVrms1.setmValueDescriptionType(getString(R.string.dashboard_rms));
            gaugeVrms1.setmValueTitle(getString(R.string.dashboard_ialert3_screen1_vrms, orientation.getZLabel(sensorType)));
            
            // Vrms Axis Y Gauge
            updateiAlert3SensorGauge(gaugeVrms2, dataVrms.getY(), thresholdLowRecord, thresholdHighRecord, iAlert3TimestampedRecord.SeriesType.VRMS_Y);
            gaugeVrms2.setmValueDescription(velPerSymbol);
            gaugeVrms2.setmValueDescriptionType(getString(R.string.dashboard_rms));
            gaugeVrms2.setmValueTitle(getString(R.string.dashboard_ialert3_screen1_vrms, orientation.getYLabel(sensorType)));
            
            // Vrms Axis X Gauge
            updateiAlert3SensorGauge(gaugeVrms3, dataVrms.getX(), thresholdLowRecord, thresholdHighRecord, iAlert3TimestampedRecord.SeriesType.VRMS_X);
            gaugeVrms3.setmValueDescription(velPerSymbol);
            gaugeVrms3.setmValueDescriptionType(getString(R.string.dashboard_rms));
            gaugeVrms3.setmValueTitle(getString(R.string.dashboard_ialert3_screen1_vrms, orientation.getXLabel(sensorType)));
    		
            // Temperature Gauge
            updateiAlert3SensorGauge(gaugeTemp, temperature, thresholdLowRecord, thresholdHighRecord, iAlert3TimestampedRecord.SeriesType.TEMPERATURE);
            // Temperature gets only the unit symbol; its title keeps whatever configureUI set,
            // including the asterisk for a temperature offset.
            gaugeTemp.setmValueDescription(tempSymbol);

    		// Run Time Gauge
            if(sysStructure != null)
            {
            	// Runtime is rounded to the nearest hour, so 5400 s (1.5 h) becomes 2. Without a
            	// system structure, the packet's own hours-running value is used instead.
            	runTime = (int)Math.round(sysStructure.getRunTimeInSeconds().doubleValue() / 3600.0);
            }
            else
            {
            	runTime = ((iAlert3AdvertisingPacket) packet).getHoursRunning();
            }
            // Alarm time is truncated rather than rounded, so 5400 s becomes 1 hour. It is 0
            // whenever there is no system structure.
            alarmTime = sysStructure != null ? (int)(sysStructure.getAlarmTimeInSeconds()/3600.0) : 0;
            // The visible number is the runtime. The gauge value is the alarm hours against a
            // maximum of whichever of the two is larger. Example: run 10, alarm 4 gives a max of
            // 10 and a value of 4; run 3, alarm 5 gives a max of 5.
            gaugeCounter1.setmVisibleValue(runTime.doubleValue());
            gaugeCounter1.setmMaxValue(runTime.doubleValue());
            if(alarmTime > runTime)
            	gaugeCounter1.setmMaxValue(alarmTime.doubleValue());
            gaugeCounter1.setmValue(alarmTime.doubleValue());
            // A zero runtime greys out both the background and the fill. Otherwise the background
            // is green and the fill, which shows the alarm hours, is red.
            if(runTime == 0)
        	{
            	gaugeCounter1.setmGaugeBackgroundColor(R.color.counter_empty_gauge);
            	gaugeCounter1.setmGaugeColor(R.color.counter_empty_gauge);
        	}
            else
            {
            	gaugeCounter1.setmGaugeBackgroundColor(R.color.gauge_green_color);
                gaugeCounter1.setmGaugeColor(R.color.gauge_red);
            }
            
            // With flux, the gauge shows run speed, unit, title, status subtitle and the
            // structure's timestamp. Without flux, all four are cleared so no stale speed remains
            // on screen.
            if(((iAlert3AdvertisingPacket)packet).isIAlert3WithFlux())
        	{
            	// The Integer run speed is widened to double; a null speed passes through as null.
            	gaugeRunStatSpeed1.setmValue(runSpeed != null ? (double)runSpeed : null);
            	gaugeRunStatSpeed1.setmValueDescription(runSpeedSymbol);
            	gaugeRunStatSpeed1.setmValueTitle(getString(R.string.dashboard_ialert3_screen2_runspeed));
            	gaugeRunStatSpeed1.setSubTitle(getSubTitleForGaugeRunSpeed());
            	gaugeRunStatSpeed1.setSpeedTimestampDate(sysStructure);
        	}
        	else
        	{
        		gaugeRunStatSpeed1.setmValue(null);
            	gaugeRunStatSpeed1.setmValueDescription(null);
            	gaugeRunStatSpeed1.setmValueTitle(null);
            	gaugeRunStatSpeed1.setSpeedTimestampDate(null);
        	}

    	}
    	else if((sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() && stepNumber == 2) || (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal() && stepNumber == 3))
    	{
    		// Grms Axis Z Gauge
    		updateiAlert3SensorGaugeForText(gaugeGrms1, dataGrms.getZ(), thresholdLowRecord, thresholdHighRecord, iAlert3TimestampedRecord.SeriesType.GRMS_Z);
            // The acceleration gauges use the text helper, which copes with a null axis reading
            // and skips the start-value logic.
            gaugeGrms1.setmValueDescription(accSymbol);
            gaugeGrms1.setmValueDescriptionType(getString(R.string.dashboard_rms));
            gaugeGrms1.setmValueTitle(getString(R.string.dashboard_ialert3_screen2_grms, orientation.getZLabel(sensorType)));
            
            // Grms Axis Y Gauge
            updateiAlert3SensorGaugeForText(gaugeGrms2, dataGrms.getY(), thresholdLowRecord, thresholdHighRecord, iAlert3TimestampedRecord.SeriesType.GRMS_Y);
            gaugeGrms2.setmValueDescription(accSymbol);
            gaugeGrms2.setmValueDescriptionType(getString(R.string.dashboard_rms));
            gaugeGrms2.setmValueTitle(getString(R.string.dashboard_ialert3_screen2_grms, orientation.getYLabel(sensorType)));
            
            // Grms Axis X Gauge
            updateiAlert3SensorGaugeForText(gaugeGrms3, dataGrms.getX(), thresholdLowRecord, thresholdHighRecord, iAlert3TimestampedRecord.SeriesType.GRMS_X);
            gaugeGrms3.setmValueDescription(accSymbol);
            gaugeGrms3.setmValueDescriptionType(getString(R.string.dashboard_rms));
            gaugeGrms3.setmValueTitle(getString(R.string.dashboard_ialert3_screen2_grms, orientation.getXLabel(sensorType)));
    		
            // Frms Gauge
            if(((iAlert3AdvertisingPacket)packet).isIAlert3WithFlux())
        	{
            	// The flux gauge is judged against the same high and low threshold records as the
            	// other gauges, under the FRMS series.
            	updateiAlert3SensorGaugeForText(gaugeFrms4, frms, thresholdLowRecord, thresholdHighRecord, iAlert3TimestampedRecord.SeriesType.FRMS);
            	gaugeFrms4.setmValueDescription(fluxSymbol);
            	gaugeFrms4.setmValueTitle(getString(R.string.dashboard_ialert3_screen2_fluxrms));
            	gaugeFrms4.setSubTitle(getSubTitleForGaugeFrms());
        	}
            else
            {
            	// Without flux, value, unit and title are cleared, leaving an empty gauge.
            	gaugeFrms4.setmValue(null);
            	gaugeFrms4.setmValueDescription(null);
            	gaugeFrms4.setmValueTitle(null);
            }

    		// Run Time Gauge
            if(sysStructure != null)
            {
            	// The same runtime rounding and alarm truncation as on the velocity page, applied
            	// to this page's counter.
            	runTime = (int)Math.round(sysStructure.getRunTimeInSeconds().doubleValue() / 3600.0);
            }
            else
            {
            	runTime = ((iAlert3AdvertisingPacket) packet).getHoursRunning();
            }
            alarmTime = sysStructure != null ? (int)(sysStructure.getAlarmTimeInSeconds()/3600.0) : 0;
            gaugeCounter2.setmVisibleValue(runTime.doubleValue());
            gaugeCounter2.setmMaxValue(runTime.doubleValue());
        	if(alarmTime > runTime)
        		gaugeCounter2.setmMaxValue(alarmTime.doubleValue());
        	gaugeCounter2.setmValue(alarmTime.doubleValue());
            if(runTime == 0)
        	{
            	gaugeCounter2.setmGaugeBackgroundColor(R.color.counter_empty_gauge);
	            gaugeCounter2.setmGaugeColor(R.color.counter_empty_gauge);
        	}
            else
            {
            	gaugeCounter2.setmGaugeBackgroundColor(R.color.gauge_green_color);
	            gaugeCounter2.setmGaugeColor(R.color.gauge_red);
            }

            if(((iAlert3AdvertisingPacket)packet).isIAlert3WithFlux())
        	{
            	// The same run-speed handling as on the velocity page, applied to this page's
            	// gauge.
            	gaugeRunStatSpeed2.setmValue(runSpeed != null ? (double)runSpeed : null);
            	gaugeRunStatSpeed2.setmValueDescription(runSpeedSymbol);
            	gaugeRunStatSpeed2.setmValueTitle(getString(R.string.dashboard_ialert3_screen2_runspeed));
            	gaugeRunStatSpeed2.setSubTitle(getSubTitleForGaugeRunSpeed());
            	gaugeRunStatSpeed2.setSpeedTimestampDate(sysStructure);
        	}
        	else
        	{
        		gaugeRunStatSpeed2.setmValue(null);
            	gaugeRunStatSpeed2.setmValueDescription(null);
            	gaugeRunStatSpeed2.setmValueTitle(null);
            	gaugeRunStatSpeed2.setSpeedTimestampDate(null);
        	}
    	}
    	else if(sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() && stepNumber == 3)
    	{
    		// Low Band Vrms Axis Z Gauge
    		updateiAlert3SensorGauge(lowBandVrms1, dataBrms1.getZ(), thresholdLowRecord, thresholdHighRecord, iAlert3TimestampedRecord.SeriesType.BRMS1_Z);
            // Band 1 is shown in velocity units because it was converted above. Its range subtitle
            // is refreshed from the current high threshold record each time.
            lowBandVrms1.setmValueDescription(velPerSymbol);
            lowBandVrms1.setmValueDescriptionType(getString(R.string.dashboard_rms));
            lowBandVrms1.setmValueTitle(getString(R.string.dashboard_ialert3_screen3_lowband_vrms, orientation.getZLabel(sensorType)));
            if (thresholdHighRecord != null)
            {
				lowBandVrms1.setmValueSubTitle(thresholdHighRecord.getFormattedStartBand1() + " - "
						+ thresholdHighRecord.getFormattedStopBand1());
			}
            
            // Low Band Vrms Axis Y Gauge
            updateiAlert3SensorGauge(lowBandVrms2, dataBrms1.getY(), thresholdLowRecord, thresholdHighRecord, iAlert3TimestampedRecord.SeriesType.BRMS1_Y);
            lowBandVrms2.setmValueDescription(velPerSymbol);
            lowBandVrms2.setmValueDescriptionType(getString(R.string.dashboard_rms));
            lowBandVrms2.setmValueTitle(getString(R.string.dashboard_ialert3_screen3_lowband_vrms, orientation.getYLabel(sensorType)));
            if (thresholdHighRecord != null)
            {
				lowBandVrms2.setmValueSubTitle(thresholdHighRecord.getFormattedStartBand1() + " - "
						+ thresholdHighRecord.getFormattedStopBand1());
			}
            
            // Low Band Vrms Axis X Gauge
            updateiAlert3SensorGauge(lowBandVrms3, dataBrms1.getX(), thresholdLowRecord, thresholdHighRecord, iAlert3TimestampedRecord.SeriesType.BRMS1_X);
            lowBandVrms3.setmValueDescription(velPerSymbol);
            lowBandVrms3.setmValueDescriptionType(getString(R.string.dashboard_rms));
            lowBandVrms3.setmValueTitle(getString(R.string.dashboard_ialert3_screen3_lowband_vrms, orientation.getXLabel(sensorType)));
            if (thresholdHighRecord != null)
            {
				lowBandVrms3.setmValueSubTitle(thresholdHighRecord.getFormattedStartBand1() + " - "
						+ thresholdHighRecord.getFormattedStopBand1());
			}
            
            // High Band Grms Axis Z Gauge
            updateiAlert3SensorGauge(highBandGrms1, dataBrms2.getZ(), thresholdLowRecord, thresholdHighRecord, iAlert3TimestampedRecord.SeriesType.BRMS2_Z);
            // The second band is labelled with the acceleration symbol and was not unit-converted,
            // so the number appears as received.
            highBandGrms1.setmValueDescription(accSymbol);
            highBandGrms1.setmValueDescriptionType(getString(R.string.dashboard_rms));
            highBandGrms1.setmValueTitle(getString(R.string.dashboard_ialert3_screen3_highband_grms, orientation.getZLabel(sensorType)));
            if (thresholdHighRecord != null)
            {
				highBandGrms1.setmValueSubTitle(thresholdHighRecord.getFormattedStartBand2() + " - "
						+ thresholdHighRecord.getFormattedStopBand2());
			}
    	}
	}
	
	/**
	 * Sets value, range and colour of the oil-level gauge against all four threshold levels.
	 * Before the sensor has ever connected, or when every record is present but disabled for this
	 * series, it uses default limits and green. Otherwise the max is the enabled alarm-high value,
	 * then the warning-high value, then the default alarm-high value, then the series maximum. The
	 * start is always 0.
	 */
	private void updateiAlert3OHSensorOilLevelGauge(DashboardGauge gauge,Double value, iAlert3OHSThresholdRecord alarmLowThresholdRecord, iAlert3OHSThresholdRecord warningLowThresholdRecord, iAlert3OHSThresholdRecord warningHighThresholdRecord, iAlert3OHSThresholdRecord alarmHighThresholdRecord,SeriesType seriesType)
	{
		gauge.setZeroValueProgress(0.03); // Small initial arc so that an oil level of 0 is still visible
		
		// The value is set first so it is shown even when the range and colour below fall back to
		// defaults.
		gauge.setmValue(value);
		
		// Thresholds are applied only once the sensor has connected at least once; before that,
		// the gauge runs entirely on default limits.
		boolean hasSensorConnected = ((ITTiAlert3OilHealthSensor) peripheral).hasConnectedOnce();
		
		if (hasSensorConnected)
		{
			// This branch is entered if any record is missing or enabled for this series. It is
			// skipped only when all four exist and are disabled, which leads to the plain default
			// branch below.
			if(	(alarmLowThresholdRecord == null || alarmLowThresholdRecord.isEnabled(seriesType)) ||
				(warningLowThresholdRecord == null || warningLowThresholdRecord.isEnabled(seriesType)) ||
				(alarmHighThresholdRecord == null || alarmHighThresholdRecord.isEnabled(seriesType)) ||
				(warningHighThresholdRecord == null || warningHighThresholdRecord.isEnabled(seriesType)))
			{
				
				// MAX VALUE
				Double maxValueIniAlertUnits = null;
				if(!hasSensorConnected)
					{
						maxValueIniAlertUnits = iAlert3OHSThresholdRecord.defaultValue(ThresholdType.alarmHigh,seriesType);// get Default UpperLimit
						if (maxValueIniAlertUnits == null)
							maxValueIniAlertUnits = iAlert3OHSThresholdRecord.getMaxValueInDefaultUnit(seriesType);
					}
					else
					{
						// Max priority for a connected sensor: an enabled alarm-high value, then
						// an enabled warning-high value, then the default alarm-high value. If the
						// default is also null, the series' maximum in default units is used.
						if(alarmHighThresholdRecord != null && alarmHighThresholdRecord.isEnabled(seriesType))
							maxValueIniAlertUnits = alarmHighThresholdRecord.getValueInDefaultUnit(seriesType);
						else if(warningHighThresholdRecord != null && warningHighThresholdRecord.isEnabled(seriesType))
							maxValueIniAlertUnits = warningHighThresholdRecord.getValueInDefaultUnit(seriesType);
						else{	
							maxValueIniAlertUnits = iAlert3OHSThresholdRecord.defaultValue(ThresholdType.alarmHigh,seriesType);// get Default UpperLimit
							if (maxValueIniAlertUnits == null)
								maxValueIniAlertUnits = iAlert3OHSThresholdRecord.getMaxValueInDefaultUnit(seriesType);
							}
					}	
				// The max is applied before the colour checks. A null max reaches the gauge only
				// if both default lookups return null.
				gauge.setmMaxValue(maxValueIniAlertUnits);
			
				// MIN VALUE
				Double minValueIniAlertUnits = null;
				if(!hasSensorConnected)
					{
						minValueIniAlertUnits = iAlert3OHSThresholdRecord.defaultValue(ThresholdType.alarmLow,seriesType);// get Default LowerLimit
						
					}
				else
					{
						if(alarmLowThresholdRecord != null && alarmLowThresholdRecord.isEnabled(seriesType))
							minValueIniAlertUnits = alarmLowThresholdRecord.getValueInDefaultUnit(seriesType);
						else if(warningLowThresholdRecord != null && warningLowThresholdRecord.isEnabled(seriesType))
							minValueIniAlertUnits = warningLowThresholdRecord.getValueInDefaultUnit(seriesType);
						else
							minValueIniAlertUnits = iAlert3OHSThresholdRecord.defaultValue(ThresholdType.alarmLow,seriesType);// get Default LowerLimit
					}
				
				// The level gauge always starts at zero, whatever the low thresholds are.
				gauge.setmStartValue(0.0); 
				
				// Checks go from the worst state down. Above alarm high is red, above warning high
				// yellow, below alarm low red, below warning low yellow; otherwise green and the
				// zero-level marker arc is removed. Example: alarm low 10, warning low 20, reading
				// 15 gives yellow.
				if(alarmHighThresholdRecord != null && alarmHighThresholdRecord.isEnabled(seriesType) && value > alarmHighThresholdRecord.getValueInDefaultUnit(seriesType))
				{
					gauge.setmGaugeColor(R.color.gauge_red);
				}
				else if(warningHighThresholdRecord != null && warningHighThresholdRecord.isEnabled(seriesType)&& value > warningHighThresholdRecord.getValueInDefaultUnit(seriesType))
				{
					gauge.setmGaugeColor(R.color.gauge_yellow_color);
				}
				else if(alarmLowThresholdRecord != null && alarmLowThresholdRecord.isEnabled(seriesType) && value < alarmLowThresholdRecord.getValueInDefaultUnit(seriesType))
				{
					gauge.setmGaugeColor(R.color.gauge_red);
				}
				else if(warningLowThresholdRecord != null && warningLowThresholdRecord.isEnabled(seriesType) && value < warningLowThresholdRecord.getValueInDefaultUnit(seriesType))
				{
					gauge.setmGaugeColor(R.color.gauge_yellow_color);
				}
				else
				{
					// VALUE WITHIN ALL ENABLED THRESHOLDS
					
					gauge.setZeroValueProgress(null); 
					gauge.setmGaugeColor(R.color.gauge_green_color);
				}
			}
			else
			{	
				// ALL THRESHOLDS PRESENT BUT DISABLED FOR THIS READING
				
				// MIN VALUE
				iAlert3OHSThresholdRecord.defaultValue(iAlert3OHSThresholdRecord.ThresholdType.alarmLow,seriesType);// get Default LowerLimit
				
				// All thresholds are disabled for this series, so the zero marker is removed and
				// the gauge uses the default upper limit, or the series maximum when there is
				// none.
				gauge.setZeroValueProgress(null); 
				gauge.setmStartValue(0.0);
				// MAX VALUE
				Double maxValueIniAlertUnits = iAlert3OHSThresholdRecord.defaultValue(ThresholdType.alarmHigh,seriesType);// get Default UpperLimit
				if (maxValueIniAlertUnits != null)
					gauge.setmMaxValue(maxValueIniAlertUnits);
				else{	
					maxValueIniAlertUnits = iAlert3OHSThresholdRecord.getMaxValueInDefaultUnit(seriesType);
					gauge.setmMaxValue(maxValueIniAlertUnits);
				}
				gauge.setmGaugeColor(R.color.gauge_green_color);
			}
		}
		else
		{
			// MIN VALUE
			iAlert3OHSThresholdRecord.defaultValue(iAlert3OHSThresholdRecord.ThresholdType.alarmLow,seriesType);// get Default LowerLimit
			
			// The sensor has never connected, so stored thresholds are ignored. The range is 0 to
			// the default upper limit, or the series maximum, and the colour is green.
			gauge.setZeroValueProgress(null);
			gauge.setmStartValue(0.0);
			
			// MAX VALUE
			Double maxValue = iAlert3OHSThresholdRecord.defaultValue(ThresholdType.alarmHigh,seriesType);// get Default UpperLimit
			if (maxValue != null)
				gauge.setmMaxValue(maxValue);
			else
				gauge.setmMaxValue(iAlert3OHSThresholdRecord.getMaxValueInDefaultUnit(seriesType));

			gauge.setmGaugeColor(R.color.gauge_green_color);
		}
		
	}
	
	/**
	 * Sets value, range, colour and, for oil temperature, the start of the scale for an oil gauge
	 * judged only against warning-high and alarm-high. The range and defaults follow the same
	 * order as the level gauge. A reading above the max is red when alarm high is enabled and
	 * yellow when only warning high is; one above warning high alone is yellow.
	 */
	private void updateiAlert3OHSensorGauge(DashboardGauge gauge,Double value,iAlert3OHSThresholdRecord warningHighThresholdRecord ,iAlert3OHSThresholdRecord alarmHighThresholdRecord,SeriesType seriesType)
	{
		gauge.setmValue(value);
		
		boolean hasSensorConnected = ((ITTiAlert3OilHealthSensor)peripheral).hasConnectedOnce();
		
		if(hasSensorConnected)
		{
	    	// The threshold path is taken if either record is missing or enabled for this series;
	    	// otherwise the gauge falls back to default limits in green.
	    	if(	(alarmHighThresholdRecord == null || alarmHighThresholdRecord.isEnabled(seriesType)) ||
					(warningHighThresholdRecord == null || warningHighThresholdRecord.isEnabled(seriesType)))
	    	{
				Double maxValueIniAlertUnits = null;
				if(!hasSensorConnected)
				{
					maxValueIniAlertUnits = iAlert3OHSThresholdRecord.defaultValue(ThresholdType.alarmHigh,seriesType);// get Default UpperLimit
					if (maxValueIniAlertUnits == null)
						maxValueIniAlertUnits = iAlert3OHSThresholdRecord.getMaxValueInDefaultUnit(seriesType);
				}
				else
				{
					// Alarm high takes precedence over warning high for the gauge's maximum, so
					// the scale ends at the most severe enabled limit.
					if(alarmHighThresholdRecord != null && alarmHighThresholdRecord.isEnabled(seriesType))
						maxValueIniAlertUnits = alarmHighThresholdRecord.getValueInDefaultUnit(seriesType);
					else if(warningHighThresholdRecord != null && warningHighThresholdRecord.isEnabled(seriesType))
						maxValueIniAlertUnits = warningHighThresholdRecord.getValueInDefaultUnit(seriesType);
					else{	
						maxValueIniAlertUnits = iAlert3OHSThresholdRecord.defaultValue(ThresholdType.alarmHigh,seriesType);// get Default UpperLimit
						if (maxValueIniAlertUnits == null)
							maxValueIniAlertUnits = iAlert3OHSThresholdRecord.getMaxValueInDefaultUnit(seriesType);
					}
				}
				// The max set here is also the limit used for the red test below. Example: warning
				// 60, alarm 80, reading 90 gives a max of 80 and turns red.
				gauge.setmMaxValue(maxValueIniAlertUnits);
						
				

				// Calculate the color of the gauge
				
				Double warningValue = null;
				
				// The warning value is taken only from an enabled record and drives the middle,
				// yellow band. Example: warning 60, alarm 80, reading 70 gives yellow.
				if(warningHighThresholdRecord != null && warningHighThresholdRecord.isEnabled(seriesType))
					warningValue = warningHighThresholdRecord.getValueInDefaultUnit(seriesType);
				
				// A reading above the max can still show green when neither record is enabled,
				// because the max then comes from the defaults and no threshold is involved.
				if(maxValueIniAlertUnits != null && value > maxValueIniAlertUnits)
				{
					if(alarmHighThresholdRecord != null && alarmHighThresholdRecord.isEnabled(seriesType))
					{
						gauge.setmGaugeColor(R.color.gauge_red);
					}
					else if(warningHighThresholdRecord != null && warningHighThresholdRecord.isEnabled(seriesType))
					{
						gauge.setmGaugeColor(R.color.gauge_yellow_color);
					}
					else
					{
						gauge.setmGaugeColor(R.color.gauge_green_color);
					}
				}
				else if(warningValue != null && value > warningValue)
				{
						gauge.setmGaugeColor(R.color.gauge_yellow_color);	
				}
				else
				{
					// VALUE WITHIN ALL ENABLED THRESHOLDS
					
					gauge.setmGaugeColor(R.color.gauge_green_color);
				}
	    		
				// Calculate starting point for temperature gauge
				
				if(seriesType == SeriesType.OIL_TEMPERATURE)
				{
					// The scale normally starts at 0. With both thresholds enabled, a negative
					// warning value becomes the start. With only one of them enabled and negative,
					// the start becomes the fixed minimum oil temperature. Example: warning -10
					// and alarm 5 give a start of -10.
					Double startingValue = 0.0;
					if((alarmHighThresholdRecord != null && alarmHighThresholdRecord.isEnabled(seriesType)))
					{
						if(warningHighThresholdRecord != null && warningHighThresholdRecord.isEnabled(seriesType))
						{
							startingValue = (warningHighThresholdRecord.getValueInDefaultUnit(seriesType) < 0 ? warningHighThresholdRecord.getValueInDefaultUnit(seriesType) : 0D);
						}
						else
						{
							startingValue = (alarmHighThresholdRecord.getValueInDefaultUnit(seriesType) < 0 ? iAlert3OHSThresholdRecord.getMinOilTemperatureThresholdInDefaultUnit() : 0D);
						}
						
					}
					else if(warningHighThresholdRecord != null && warningHighThresholdRecord.isEnabled(seriesType))
					{
						startingValue = (warningHighThresholdRecord.getValueInDefaultUnit(seriesType) < 0 ? iAlert3OHSThresholdRecord.getMinOilTemperatureThresholdInDefaultUnit() : 0D);
					}
					
					gauge.setmStartValue(startingValue); 
				}
			}
			else
			{
				// Both records exist but neither is enabled for this series: default upper limit,
				// or the series maximum, and green.
				Double maxValue = iAlert3OHSThresholdRecord.defaultValue(ThresholdType.alarmHigh,seriesType);// get Default UpperLimit
				if (maxValue != null)
					gauge.setmMaxValue(maxValue);
				else
					gauge.setmMaxValue(iAlert3OHSThresholdRecord.getMaxValueInDefaultUnit(seriesType));
				
				gauge.setmGaugeColor(R.color.gauge_green_color);
			}
		}
		else
		{
			// Never connected: the same default range and green colour as the disabled-threshold
			// case.
			Double maxValue = iAlert3OHSThresholdRecord.defaultValue(ThresholdType.alarmHigh,seriesType);// get Default UpperLimit
			if (maxValue != null)
				gauge.setmMaxValue(maxValue);
			else
				gauge.setmMaxValue(iAlert3OHSThresholdRecord.getMaxValueInDefaultUnit(seriesType));

			gauge.setmGaugeColor(R.color.gauge_green_color);
		}
	}
	
	/**
	 * Sets value, range and colour of a vibration or temperature gauge from the two iAlert3
	 * threshold records. The high record sets the max and red level; the low record acts as the
	 * lower, yellow level, not as a floor. Example: low 4.5, high 7.1, reading 8 gives red, 5
	 * gives yellow, 3 gives green. Before the first connection the default maximum and green are
	 * used.
	 */
	private void updateiAlert3SensorGauge(DashboardGauge gauge,Double value, iAlert3ThresholdRecord thresholdLowRecord,iAlert3ThresholdRecord thresholdHighRecord,SeriesType seriesType)
	{
		gauge.setmValue(value);
		
		boolean hasSensorConnected = ((ITTiAlert3Sensor)peripheral).hasConnectedOnce();
		
		if(hasSensorConnected)
		{
			// The threshold path is taken if either record is missing or enabled for this series;
			// only two present but disabled records lead to the default branch.
			if(thresholdHighRecord == null || thresholdHighRecord.isEnabled(seriesType) ||
				thresholdLowRecord == null || thresholdLowRecord.isEnabled(seriesType))
			{
				Double maxValue;
				if(!hasSensorConnected)
					maxValue = iAlert3ThresholdRecord.defaultValue(seriesType);
				else
				{
					// The max is the enabled high value, or else the enabled low value, or else
					// the series default. So with only the low threshold enabled, that threshold
					// becomes the end of the scale.
					if(thresholdHighRecord != null && thresholdHighRecord.isEnabled(seriesType))
						maxValue = thresholdHighRecord.getValueInDefaultUnit(seriesType);
					else if(thresholdLowRecord != null && thresholdLowRecord.isEnabled(seriesType))
						maxValue = thresholdLowRecord.getValueInDefaultUnit(seriesType);
					else
						maxValue = iAlert3ThresholdRecord.defaultValue(seriesType);
				}
				gauge.setmMaxValue(maxValue);
						
				// The low threshold enters the colour test only when it is enabled; otherwise
				// nothing can turn yellow except through the over-max branch.
				Double lowValue = null;
				if(thresholdLowRecord != null && thresholdLowRecord.isEnabled(seriesType))
					lowValue = thresholdLowRecord.getValueInDefaultUnit(seriesType);

				// Above the max, the colour depends on which record supplied it: the high record
				// gives red, the low record gives yellow, and a default max gives green.
				if(maxValue != null && value > maxValue)
				{
					if(thresholdHighRecord != null && thresholdHighRecord.isEnabled(seriesType))
					{
						gauge.setmGaugeColor(R.color.gauge_red);
					}
					else if(thresholdLowRecord != null && thresholdLowRecord.isEnabled(seriesType))
					{
						gauge.setmGaugeColor(R.color.gauge_yellow_color);
					}
					else
					{
						gauge.setmGaugeColor(R.color.gauge_green_color);
					}
				}
				else if(lowValue != null && value > lowValue)
				{
						gauge.setmGaugeColor(R.color.gauge_yellow_color);	
				}
				else
				{
					gauge.setmGaugeColor(R.color.gauge_green_color);
				}
				
				// Only the temperature gauge changes its start. A negative enabled low threshold
				// becomes the start when both are enabled; a single negative threshold uses the
				// fixed minimum temperature instead; otherwise it is 0.
				if(seriesType == SeriesType.TEMPERATURE)
				{
					Double startingValue = 0D;
					if((thresholdHighRecord != null && thresholdHighRecord.isEnabled(seriesType)))
					{
						if(thresholdLowRecord != null && thresholdLowRecord.isEnabled(seriesType))
						{
							startingValue = (thresholdLowRecord.getValueInDefaultUnit(seriesType) < 0 ? thresholdLowRecord.getValueInDefaultUnit(seriesType) : 0D);
						}
						else
						{
							startingValue = (thresholdHighRecord.getValueInDefaultUnit(seriesType) < 0 ? iAlert3ThresholdRecord.getMinTemperatureThresholdInDefaultUnit() : 0D);
						}
						
					}
					else if(thresholdLowRecord != null && thresholdLowRecord.isEnabled(seriesType))
					{
						startingValue = (thresholdLowRecord.getValueInDefaultUnit(seriesType) < 0 ? iAlert3ThresholdRecord.getMinTemperatureThresholdInDefaultUnit() : 0D);
					}
					
					gauge.setmStartValue(startingValue); 
					
				}
			}
			else
			{
				// Both records are disabled for this series: the range ends at the series default
				// and the gauge stays green.
				gauge.setmMaxValue(iAlert3ThresholdRecord.defaultValue(seriesType));

				gauge.setmGaugeColor(R.color.gauge_green_color);
			}
		}
		else
		{
			// Never connected: the default maximum and green, regardless of the stored thresholds.
			gauge.setmMaxValue(iAlert3ThresholdRecord.defaultValue(seriesType));

			gauge.setmGaugeColor(R.color.gauge_green_color);
		}
	}
	
    /**
     * The same range and colour rules as updateiAlert3SensorGauge, for the text-style gauges. Each
     * comparison also requires a non-null reading, so a missing value simply shows green, and
     * there is no start-value step.
     */
    private void updateiAlert3SensorGaugeForText(iAlert3DashboardGaugeForText gauge,Double value, iAlert3ThresholdRecord thresholdLowRecord,iAlert3ThresholdRecord thresholdHighRecord,SeriesType seriesType)
    {
    	gauge.setmValue(value);
    	
    	boolean hasSensorConnected = ((ITTiAlert3Sensor)peripheral).hasConnectedOnce();
  
    	if(hasSensorConnected)
    	{
	    	if(thresholdHighRecord == null || thresholdHighRecord.isEnabled(seriesType) ||
					thresholdLowRecord == null || thresholdLowRecord.isEnabled(seriesType))
	    	{
	    		Double maxValue;
	    		if(!hasSensorConnected)
	    			maxValue = iAlert3ThresholdRecord.defaultValue(seriesType);
	    		else
	    		{
	    			if(thresholdHighRecord != null && thresholdHighRecord.isEnabled(seriesType))
	    				maxValue = thresholdHighRecord.getValueInDefaultUnit(seriesType);
	    			else if(thresholdLowRecord != null && thresholdLowRecord.isEnabled(seriesType))
	    				maxValue = thresholdLowRecord.getValueInDefaultUnit(seriesType);
	    			else
	    				maxValue = iAlert3ThresholdRecord.defaultValue(seriesType);
	    		}
	    		gauge.setmMaxValue(maxValue);

	    		Double lowValue = null;
	    		if(thresholdLowRecord != null && thresholdLowRecord.isEnabled(seriesType))
	    			lowValue = thresholdLowRecord.getValueInDefaultUnit(seriesType);

	    		// The value null check means a missing Grms or Frms reading never reaches the
	    		// unboxing comparison.
	    		if(maxValue != null && value != null && value > maxValue)
	    		{
	    			if(thresholdHighRecord != null && thresholdHighRecord.isEnabled(seriesType))
	    			{
	    				gauge.setmGaugeColor(R.color.gauge_red);
	    			}
	    			else if(thresholdLowRecord != null && thresholdLowRecord.isEnabled(seriesType))
	    			{
	    				gauge.setmGaugeColor(R.color.gauge_yellow_color);
	    			}
	    			else
	    			{
	    				gauge.setmGaugeColor(R.color.gauge_green_color);
	    			}
	    		}
	    		else if(lowValue != null && value != null && value > lowValue)
	    		{
	    			gauge.setmGaugeColor(R.color.gauge_yellow_color);	
	    		}
	    		else
	    		{
	    			gauge.setmGaugeColor(R.color.gauge_green_color);
	    		}
	    	}
	    	else
	    	{
	    		// Thresholds disabled, or the sensor never connected, below: the range comes from
	    		// the series default and the colour is green.
	    		gauge.setmMaxValue(iAlert3ThresholdRecord.defaultValue(seriesType));

	    		gauge.setmGaugeColor(R.color.gauge_green_color);
	    	}
    	}
    	else
    	{
    		gauge.setmMaxValue(iAlert3ThresholdRecord.defaultValue(seriesType));

    		gauge.setmGaugeColor(R.color.gauge_green_color);
    	}
    }
        
	/**
	 * Copies battery state from the sensor into batteryView. When no calculation is available, the
	 * view is told so and given four bricks instead of a sensor figure.
	 */
	private void updateBattery() {
		if (((ITTiAlert3Sensor)peripheral).isBatteryCalculationIsAvailable()) {
			batteryView.setBatteryCalculationIsAvailable(true);
			batteryView
					.setNumberofbricks(((ITTiAlert3Sensor)peripheral).getBatteryBricks());
		} else {
			batteryView.setBatteryCalculationIsAvailable(false);
			batteryView.setNumberofbricks(4);
		}
	}
	
	/**
	 * Returns the status line for the flux gauge. A disabled flux sensor is checked before a
	 * saturated one, so a packet flagged both ways shows only the disabled message; null means no
	 * subtitle.
	 */
	private String getSubTitleForGaugeFrms() {
		if (((iAlert3AdvertisingPacket)packet).isFrmsUnavailableDueToFluxSensorDisabled()) {
			return getString(R.string.dashboard_ialert3_screen10_flux_disabled);
		}
		if (((iAlert3AdvertisingPacket)packet).isFrmsUnavailableDueToFluxSensorSaturated()) {
			return getString(R.string.dashboard_ialert3_screen10_flux_saturated);
		}
		
		return null;
	}
	
	/**
	 * Returns the status line for the run-speed gauge: flux disabled, then flux saturated from the
	 * cached packet, then insufficient signal from the current system structure. The first that
	 * applies wins, and null means no subtitle.
	 */
	private String getSubTitleForGaugeRunSpeed() {
		iAlert3SystemStructure sysStructure = ((ITTiAlert3Sensor) peripheral)
				.getSystemStructure();
		
		if (((iAlert3AdvertisingPacket)packet).isFrmsUnavailableDueToFluxSensorDisabled()) {
			return getString(R.string.dashboard_ialert3_screen12_flux_disabled);
		}
		if (((iAlert3AdvertisingPacket)packet).isFrmsUnavailableDueToFluxSensorSaturated()) {
			return getString(R.string.dashboard_ialert3_screen12_flux_saturated);
		}
		
		if (sysStructure != null && sysStructure.isRunSpeedUnavailableDueToSensorInSufficientSignal()) {
			return getString(R.string.dashboard_ialert3_screen12_insufficient_signal);
		}
		
		return null;
	}
	
	/**
	 * Attaches listeners for the current page. Tapping a gauge opens the trends screen for its
	 * series and then refreshes the side menu. Because it runs on each onStart, the listeners are
	 * replaced rather than added.
	 */
	private void setUpListeners()
	{
		// The oil page's four gauges open the trends for level, dielectric, water content and
		// temperature respectively.
		if(sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal() && stepNumber == 1)
    	{
    		oilLevel.setOnClickListener( new OnClickListener() {
                @Override
                public void onClick(View v) {
                	activity.displayTrendsFragment(iAlert3TimestampedRecord.SeriesType.OIL_LEVEL);
                	activity.refreshSideMenuOnGaugeClick();
                }
            });
    		
    		oilDielectric.setOnClickListener( new OnClickListener() {
                @Override
                public void onClick(View v) {
                	activity.displayTrendsFragment(iAlert3TimestampedRecord.SeriesType.OIL_DIELECTRIC);
                	activity.refreshSideMenuOnGaugeClick();
                }
            });
    		
    		oilWater.setOnClickListener( new OnClickListener() {
                @Override
                public void onClick(View v) {
                	activity.displayTrendsFragment(iAlert3TimestampedRecord.SeriesType.OIL_WATER_CONTENT);
                	activity.refreshSideMenuOnGaugeClick();
                }
            });
    		
    		oilTemperature.setOnClickListener( new OnClickListener() {
                @Override
                public void onClick(View v) {
                	activity.displayTrendsFragment(iAlert3TimestampedRecord.SeriesType.OIL_TEMPERATURE);
                	activity.refreshSideMenuOnGaugeClick();
                }
            });
    	}
		else if((sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() && stepNumber == 1) || (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal() && stepNumber == 2))
    	{   		
    		// The velocity page wires gauge 1 to the Z series, gauge 2 to Y and gauge 3 to X,
    		// matching the axis order used for their titles and values.
    		gaugeVrms1.setOnClickListener( new OnClickListener() {
                @Override
                public void onClick(View v) {
                	activity.displayTrendsFragment(iAlert3TimestampedRecord.SeriesType.VRMS_Z);
                	activity.refreshSideMenuOnGaugeClick();
                }
            });
    		
    		gaugeVrms2.setOnClickListener( new OnClickListener() {
                @Override
                public void onClick(View v) {
                	activity.displayTrendsFragment(iAlert3TimestampedRecord.SeriesType.VRMS_Y);
                	activity.refreshSideMenuOnGaugeClick();
                }
            });

    		gaugeVrms3.setOnClickListener( new OnClickListener() {
                @Override
                public void onClick(View v) {
                	activity.displayTrendsFragment(iAlert3TimestampedRecord.SeriesType.VRMS_X);
                	activity.refreshSideMenuOnGaugeClick();
                }
            });
    		
    		gaugeTemp.setOnClickListener( new OnClickListener() {
                @Override
                public void onClick(View v) {
                	activity.displayTrendsFragment(iAlert3TimestampedRecord.SeriesType.TEMPERATURE);
                	activity.refreshSideMenuOnGaugeClick();
                }
            });
    		
    		// On the velocity page, the refresh listener is attached whether or not flux is
    		// present; without flux, configureUI has already hidden the refresh button, so it
    		// cannot be tapped.
    		gaugeRunStatSpeed1.setOnRefreshClick(new onRefreshClick() {
				
				@Override
				public void onClick() {
					requestRunSpeedCalculation();
				}
			});
    	}
    	else if((sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() && stepNumber == 2) || (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal() && stepNumber == 3))
    	{
    		// The acceleration page uses the same Z, Y, X order for Grms trends.
    		gaugeGrms1.setOnClickListener( new OnClickListener() {
                @Override
                public void onClick(View v) {
                	activity.displayTrendsFragment(iAlert3TimestampedRecord.SeriesType.GRMS_Z);
                	activity.refreshSideMenuOnGaugeClick();
                }
            });
    		
    		gaugeGrms2.setOnClickListener( new OnClickListener() {
                @Override
                public void onClick(View v) {
                	activity.displayTrendsFragment(iAlert3TimestampedRecord.SeriesType.GRMS_Y);
                	activity.refreshSideMenuOnGaugeClick();
                }
            });
    		
    		gaugeGrms3.setOnClickListener( new OnClickListener() {
                @Override
                public void onClick(View v) {
                	activity.displayTrendsFragment(iAlert3TimestampedRecord.SeriesType.GRMS_X);
                	activity.refreshSideMenuOnGaugeClick();
                }
            });
    		
    		// On the acceleration page, both the flux trend link and the run-speed refresh are
    		// attached only when the packet reports flux.
    		if(((iAlert3AdvertisingPacket)packet).isIAlert3WithFlux())
    		{
    			gaugeFrms4.setOnClickListener( new OnClickListener() {
    				@Override
    				public void onClick(View v) {
    					activity.displayTrendsFragment(iAlert3TimestampedRecord.SeriesType.FRMS);
    					activity.refreshSideMenuOnGaugeClick();
    				}
    			});
    			
    			gaugeRunStatSpeed2.setOnRefreshClick(new onRefreshClick() {
    				
    				@Override
    				public void onClick() {
    					requestRunSpeedCalculation();
    				}
    			});
    		}
    	}
		else if(sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() && stepNumber == 3)
    	{
			// The three low-band gauges open the first-band trends in Z, Y, X order; the high-band
			// gauge opens the second band's Z trend.
			lowBandVrms1.setOnClickListener( new OnClickListener() {
                @Override
                public void onClick(View v) {
                	activity.displayTrendsFragment(iAlert3TimestampedRecord.SeriesType.BRMS1_Z);
                	activity.refreshSideMenuOnGaugeClick();
                }
            });
			
			lowBandVrms2.setOnClickListener( new OnClickListener() {
                @Override
                public void onClick(View v) {
                	activity.displayTrendsFragment(iAlert3TimestampedRecord.SeriesType.BRMS1_Y);
                	activity.refreshSideMenuOnGaugeClick();
                }
            });
			
			lowBandVrms3.setOnClickListener( new OnClickListener() {
                @Override
                public void onClick(View v) {
                	activity.displayTrendsFragment(iAlert3TimestampedRecord.SeriesType.BRMS1_X);
                	activity.refreshSideMenuOnGaugeClick();
                }
            });

			highBandGrms1.setOnClickListener( new OnClickListener() {
                @Override
                public void onClick(View v) {
                	activity.displayTrendsFragment(iAlert3TimestampedRecord.SeriesType.BRMS2_Z);
                	activity.refreshSideMenuOnGaugeClick();
                }
            });
    	}
	}
	
	/**
	 * Asks the sensor to compute run speed by writing its system structure back with the run-speed
	 * flag set, while a dialog shows progress. The activity and peripheral are copied into finals
	 * first, so the completion callback still reaches them after onDetach or onDestroy clears the
	 * fields.
	 */
	private void requestRunSpeedCalculation() {
		final ApplicationHelper appHelper = ApplicationHelper.getInstance();
		// Scanning is stopped before the command opens a connection to the sensor.
		appHelper.stopScan();
		final AfterDrawerActivity hostActivity = this.activity;
		final ITTPeripheral requestPeripheral = this.peripheral;
		
		// The dialog's button closes the current connection and dismisses the dialog at once,
		// which is the only way the user can cancel the request.
		final ConnectionDialog dialog = new ConnectionDialog(this.activity,false);
		dialog.setDoCommand(true);
		dialog.setmHeaderDesc(getResources().getString(R.string.requesting_runspeed));
		dialog.setmSubHeaderDesc(this.peripheral.getTag());
		dialog.setStepFourDesc(getResources().getString(R.string.downloading_data));
	    dialog.setOnDialogButtonClickListener(new OnDialogButtonClickListener() {
			@Override
			public void onButtonClick() {
				appHelper.closeCurrentConnection();
				dialog.dismissNow();
			}
		});
	    dialog.show();
	    
	    // Drives the dialog's progress display. It is registered below as both the status and the
	    // completion handler of the command, and is given its own completion handler for the final
	    // result.
	    final iAlert3DialogStatusUpdate uiCallback = new iAlert3DialogStatusUpdate(this.activity,dialog);
	    
	    // The request is built from the SDK packet inside the cached packet, so the written
	    // structure starts from the settings that packet reports, with only the run-speed flag
	    // changed.
	    ITTiAlert3AdvertisingPacketInterface intPacket = (ITTiAlert3AdvertisingPacketInterface)packet.getIttlePacket();
	    ITTiAlert3MutableSystemStructure ittStruct = ITTiAlert3MutableSystemStructure.recordWithPacket(intPacket);
	    ittStruct.setDoRunSpeed(true);
	    final ITTiAlert3SystemStructureWriteCommand command = new ITTiAlert3SystemStructureWriteCommand(ittStruct);
	    // Fires when the write command finishes, with either an error or the sensor's response.
	    uiCallback.setCommandCompletionHandler(new ITTBLECommand.ITTBLECommandCompletionHandler() {

			@Override
			public void onITTBLECommandCompleted(final Object error, final Object iAlertResponse) {
				
				// The result arrives off the UI thread. Closing the dialog and redrawing gauges
				// touch views, so they are posted to the UI thread of the activity that started
				// the request.
				hostActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// The connection is closed and the dialog dismissed whatever the outcome. On
					// an error or an empty response, nothing is stored and the gauges are left as
					// they were.
					appHelper.closeCurrentConnection();
					dialog.dismiss();
					
					if (error == null && iAlertResponse != null) 
					{	
						// Command Complete with Successful response
						
						ITTiAlert3SystemStructure sysStructure = command.getiAlertResponse();
						// The SDK response is wrapped in the app's structure, saved, and its
						// open-space setting recorded under the peripheral's item title. It is
						// then set on the peripheral, so the next updateGauges reads the new run
						// speed from it.
						iAlert3SystemStructure system = new iAlert3SystemStructure(sysStructure);
						
						ObjectBox.saveiAlert3SystemStructure(system);
						dbHelper.addOpenSpace(requestPeripheral.getItemTitle(), system.getSensorOpenSpace());
						
						((ITTiAlert3Sensor)requestPeripheral).setSystemStructure(system);
						
						// Update iAlert3OHS Response
						
						if(sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal())
						{
							// An oil-health sensor also returns its own system structure, which is
							// saved and set on the peripheral the same way, so the oil gauges see
							// the updated thresholds.
							iAlert3OHSSystemStructure iAlert3OHSSysStructure = new iAlert3OHSSystemStructure(command.getOHSSystemStructure());
							ObjectBox.saveiAlert3OHSSystemStructure(iAlert3OHSSysStructure);
							((ITTiAlert3OilHealthSensor)requestPeripheral).setOhsSystemStructure(iAlert3OHSSysStructure);
						}
						
						// The gauges are redrawn only if this fragment still has a view.
						if (view != null)
							updateGauges();
					}
					}
				});
			}
		});
	    // Both handlers must be registered before the command runs, or early status updates would
	    // not reach the dialog.
	    command.setCommandStatusHandler(uiCallback);
	    command.setCommandCompletionHandler(uiCallback);
	    
	    // The command is sent against the peripheral's current packet rather than the cached
	    // snapshot used to build the request.
	    appHelper.executeCommand(command, this.peripheral.getPacket());
	}

}
