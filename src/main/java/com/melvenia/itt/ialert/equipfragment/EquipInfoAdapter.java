/*
 * Supplies the rows of a sensor menu list: section headers and clickable entries, picked by sensor
 * type, firmware version and, for iAlert3 sensors, whether the advertising packet reports flux.
 * The constructor builds one fixed label list per variant, and getCount points the shared objects
 * field at the list that applies. getItemViewType marks header rows by hard-coded positions that
 * must match those lists, and getView reads its text from objects. The constructor (with
 * checkActivePeripheral true) or refresh pulls the active peripheral's packet and rewrites the
 * labels that depend on sensor state; getCount and getItemViewType need that packet for iAlert3
 * types.
 */
package com.melvenia.itt.ialert.equipfragment;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norreria.iAlert.R;
import com.melvenia.App;
import com.melvenia.charilaolaliotis.iAlert.AfterDrawerActivity;
import com.melvenia.charilaolaliotis.iAlert.ApplicationHelper;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.models.ITTiAlert3Sensor;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;
import com.melvenia.charilaolaliotis.iAlert.peripheral.iAlert3AdvertisingPacket;
import com.melvenia.charilaolaliotis.iAlert.peripheral.iAlert3OHSAdvertisingPacket;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTiAlert3OTAFirmwareUpdateCommand;

import java.util.ArrayList;
import java.util.Arrays;

public class EquipInfoAdapter extends BaseAdapter { 
	
	/**
	 * Holds the list currently shown. It starts empty and getCount reassigns it to one of the
	 * variant lists by reference, so later set() calls on that variant also change what getView
	 * shows.
	 */
	protected ArrayList<String> objects  = new ArrayList<>();
	protected ArrayList<String> objects11;
	protected ArrayList<String> objects12;

	protected ArrayList<String> objectsV3;

	protected ArrayList<String> objectsiAlert3;
	/**
	 * Either the "assign to asset" or the "assign to another asset" text, chosen by whether the
	 * active peripheral already has an asset, then written into each variant list's change-asset
	 * slot.
	 */
	private String assignToAssetLiteral;

	protected ArrayList<String> objectsPressure;


	/**
	 * Advertising packet of the active peripheral. It is only assigned in the constructor (when
	 * checkActivePeripheral is true) or in refresh, and only if a peripheral is active; the
	 * iAlert3 branches of getCount and getItemViewType cast and read it.
	 */
	private LEPacket packet;


	protected ArrayList<String> objectsiAlert3NoFlux;

	private String lockLabel = "";

	private AfterDrawerActivity myActivity;

	/**
	 * Selects among the iAlert2 lists: 24 or more uses objectsV3, 4 to 23 uses objects12, and 3 or
	 * less uses objects11.
	 */
	private int firmwareVersion;

	private ITTPeripheral.SensorType sensorType;

	/**
	 * Both fonts are loaded from assets once here, so getView can reuse them for every row.
	 */
	private Typeface proBold, proBook;


	/**
	 * The context must be an AfterDrawerActivity, because it is cast to one and used for assets
	 * and the layout inflater.
	 */
	public EquipInfoAdapter(Context context, int firmwareVersion,  ITTPeripheral.SensorType sensorType, boolean checkActivePeripheral) {

		// Pressure-sensor menu, 15 entries; headers sit at 0, 5, 8 and 12 and the change-asset
		// entry at 6, matching the indices used below and in getItemViewType.
		objectsPressure = new ArrayList<> ( Arrays.asList ( App.context.getString(R.string.sensor_settings), App.context.getString(R.string.alarm_warning),
				App.context.getString(R.string.change_sensor_name),
				App.context.getString(R.string.replace_sensor),
				App.context.getString(R.string.acquisition_rate),
				App.context.getString(R.string.asset_settings),
				App.context.getString(R.string.change_asset), App.context.getString(R.string.edit_eq_details), App.context.getString(R.string.commands), App.context.getString(R.string.zero_pressure),
				App.context.getString(R.string.sync_sensors), App.context.getString(R.string.erase_data_sensor),  App.context.getString(R.string.sensor_head),  App.context.getString(R.string.terms), App.context.getString(R.string.sensor_information)));


		// iAlert3 menu with flux, 24 entries. Headers are at 0, 8, 11 and 21, change-asset is at
		// 9, and the state-dependent toggles are at 14 (smart trend or oil fill), 15 (run-speed
		// band), 16 (flux) and 17 (update or downgrade firmware).
		objectsiAlert3 = new ArrayList<> ( Arrays.asList ( App.context.getString(R.string.sensor_settings), App.context.getString(R.string.alarm_warning),

				App.context.getString(R.string.sensor_installation1),
				App.context.getString(R.string.change_sensor_name),
				App.context.getString(R.string.temperature_offset),
				App.context.getString(R.string.replace_sensor),
				App.context.getString(R.string.acquisition_rate),
				App.context.getString(R.string.alarm_check_rate),

				App.context.getString(R.string.asset_settings),
				App.context.getString(R.string.change_asset), App.context.getString(R.string.edit_eq_details),

				App.context.getString(R.string.commands),
				App.context.getString(R.string.new_baseline),
				App.context.getString(R.string.runtime_hours),
				App.context.getString(R.string.disable_smart_trend),  // might be start oil fill mode
				App.context.getString(R.string.runspeed_to_high_band), App.context.getString(R.string.enable_flux),
				App.context.getString(R.string.update_firmware),
				App.context.getString(R.string.factory_reset_sensor), App.context.getString(R.string.clear_all_alarms),
				App.context.getString(R.string.reset_mac_address),
				App.context.getString(R.string.sensor_head),
				App.context.getString(R.string.terms), App.context.getString(R.string.ialert_information)));


		// iAlert3 menu without flux, 21 entries: like the flux list but without the run-speed,
		// flux and MAC-reset entries, so the firmware entry moves to 15 and the sensor-head header
		// to 18.
		objectsiAlert3NoFlux = new ArrayList<> ( Arrays.asList ( App.context.getString(R.string.sensor_settings), App.context.getString(R.string.alarm_warning),

				App.context.getString(R.string.sensor_installation1),
				App.context.getString(R.string.change_sensor_name),
				App.context.getString(R.string.temperature_offset),
				App.context.getString(R.string.replace_sensor),
				App.context.getString(R.string.acquisition_rate),
				App.context.getString(R.string.alarm_check_rate),

				App.context.getString(R.string.asset_settings),
				App.context.getString(R.string.change_asset), App.context.getString(R.string.edit_eq_details),

				App.context.getString(R.string.commands),
				App.context.getString(R.string.new_baseline),
				App.context.getString(R.string.runtime_hours),
				App.context.getString(R.string.disable_smart_trend),  // might be start oil fill mode
				App.context.getString(R.string.update_firmware),
				App.context.getString(R.string.factory_reset_sensor), App.context.getString(R.string.clear_all_alarms),
				App.context.getString(R.string.sensor_head),
				App.context.getString(R.string.terms), App.context.getString(R.string.ialert_information)));


		// iAlert2 menu for firmware 24 and up, 20 entries; headers at 0, 9, 12 and 17,
		// change-asset at 10.
		objectsV3 = new ArrayList<> ( Arrays.asList (  App.context.getString(R.string.sensor_settings),  App.context.getString(R.string.alarm_warning),

				App.context.getString(R.string.sensor_installation1), App.context.getString(R.string.change_sensor_name),
				App.context.getString(R.string.runtime_settings),
				App.context.getString(R.string.temperature_offset), App.context.getString(R.string.replace_sensor),
				App.context.getString(R.string.acquisition_rate),  App.context.getString(R.string.alarm_check_rate),  App.context.getString(R.string.asset_settings),
				App.context.getString(R.string.change_asset),  App.context.getString(R.string.edit_eq_details), App.context.getString(R.string.commands),
				App.context.getString(R.string.sleep_mode), App.context.getString(R.string.new_baseline),
				App.context.getString(R.string.runtime_hours), App.context.getString(R.string.erase_data_sensor), App.context.getString(R.string.sensor_head),
				App.context.getString(R.string.terms), App.context.getString(R.string.ialert_information)));


		// iAlert2 menu for firmware 4 to 23, 18 entries; it drops the acquisition and alarm-check
		// rates, so headers are at 0, 7, 10 and 15 and change-asset is at 8.
		objects12 = new ArrayList<> ( Arrays.asList (App.context.getString(R.string.sensor_settings), App.context.getString(R.string.alarm_warning),

				App.context.getString(R.string.sensor_installation1), App.context.getString(R.string.change_sensor_name),
				App.context.getString(R.string.runtime_settings),
				App.context.getString(R.string.temperature_offset), App.context.getString(R.string.replace_sensor),
				App.context.getString(R.string.asset_settings),
				App.context.getString(R.string.change_asset),  App.context.getString(R.string.edit_eq_details), App.context.getString(R.string.commands),
				App.context.getString(R.string.sleep_mode), App.context.getString(R.string.new_baseline),
				App.context.getString(R.string.runtime_hours), App.context.getString(R.string.erase_data_sensor), App.context.getString(R.string.sensor_head),
				App.context.getString(R.string.terms), App.context.getString(R.string.ialert_information)));


		// iAlert2 menu for firmware 3 or less, 17 entries; it also drops runtime settings, so
		// headers are at 0, 6, 9 and 14 and change-asset is at 7.
		objects11 = new ArrayList<> ( Arrays.asList (App.context.getString(R.string.sensor_settings), App.context.getString(R.string.alarm_warning),

				App.context.getString(R.string.sensor_installation1), App.context.getString(R.string.change_sensor_name),
				App.context.getString(R.string.temperature_offset), App.context.getString(R.string.replace_sensor),
				App.context.getString(R.string.asset_settings),
				App.context.getString(R.string.change_asset), App.context.getString(R.string.edit_eq_details),
				App.context.getString(R.string.commands),
				App.context.getString(R.string.sleep_mode), App.context.getString(R.string.new_baseline),
				App.context.getString(R.string.runtime_hours), App.context.getString(R.string.erase_data_sensor), App.context.getString(R.string.sensor_head),
				App.context.getString(R.string.terms), App.context.getString(R.string.ialert_information)));



		myActivity = (AfterDrawerActivity) context;
		this.firmwareVersion = firmwareVersion;
		this.sensorType = sensorType;
		proBold = Typeface.createFromAsset(myActivity.getAssets(), "fonts/BlenderPro-Bold.ttf");
		proBook = Typeface.createFromAsset(myActivity.getAssets(), "fonts/BlenderPro-Book.ttf");

		// When false, packet stays null and the default labels remain until refresh is called.
		if (checkActivePeripheral == true) {
			ITTPeripheral activePeripheral = ScanScreenHelper.getActivePeripheral();
			if (activePeripheral != null) {
				packet = activePeripheral.getPacket();
			}
			if (activePeripheral != null && activePeripheral.getAsset() != null) {
				assignToAssetLiteral = App.context.getString(R.string.assign_to_another_asset);
			} else {
				assignToAssetLiteral = App.context.getString(R.string.assign_to_asset);
			}
			// These indices are each list's change-asset slot; if an entry is added or removed
			// above it, this index and the header positions in getItemViewType must move with it.
			objectsPressure.set(6, assignToAssetLiteral);
			objectsiAlert3.set(9, assignToAssetLiteral);

			objectsiAlert3NoFlux.set(9, assignToAssetLiteral);
			objectsV3.set(10, assignToAssetLiteral);
			objects12.set(8, assignToAssetLiteral);
			objects11.set(7, assignToAssetLiteral);

			// The cast below relies on an iAlert3 or iAlert3OHS sensor type meaning the active
			// peripheral is an ITTiAlert3Sensor.
			if (activePeripheral != null && (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal()
					|| sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal())) {
				ITTiAlert3Sensor sensor = (ITTiAlert3Sensor) activePeripheral;
				setProperLiteralsForIAlert3(sensor);
			}
		}
	}

	/**
	 * Repeats the constructor's state-dependent label update against the current active
	 * peripheral. If no peripheral is active, packet keeps its previous value and only the asset
	 * label is reset to "assign to asset".
	 */
	void refresh() {
		ITTPeripheral activePeripheral = ScanScreenHelper.getActivePeripheral();
		if (activePeripheral != null) {
			packet = activePeripheral.getPacket();
		}
		if (activePeripheral != null && activePeripheral.getAsset() != null) {
			assignToAssetLiteral = App.context.getString(R.string.assign_to_another_asset);
		} else {
			assignToAssetLiteral = App.context.getString(R.string.assign_to_asset);
		}
		objectsPressure.set(6, assignToAssetLiteral);
		objectsiAlert3.set(9, assignToAssetLiteral);

		objectsiAlert3NoFlux.set(9, assignToAssetLiteral);
		objectsV3.set(10, assignToAssetLiteral);
		objects12.set(8, assignToAssetLiteral);
		objects11.set(7, assignToAssetLiteral);

		if (activePeripheral != null && (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal()
				|| sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal())) {
			ITTiAlert3Sensor sensor = (ITTiAlert3Sensor) activePeripheral;
			setProperLiteralsForIAlert3(sensor);
		}
	}

	/**
	 * Rewrites the toggle labels in both iAlert3 lists from the sensor's current state. Only the
	 * flux list gets the run-speed and flux labels, since those slots exist only there.
	 */
	private void setProperLiteralsForIAlert3(ITTiAlert3Sensor sensor) {
		LEPacket packet = sensor.getPacket();
		// Slot 14 shows smart-trend enable or disable when the sensor supports it. Otherwise an
		// OHS sensor uses the slot for starting or stopping oil fill mode, and a plain iAlert3
		// keeps its existing label.
		if (sensor.isSmartTrendAvailable() == true) {
			if (sensor.isSmartTrendEnabled() == true) {
				objectsiAlert3.set(14, App.context.getString(R.string.disable_smart_trend));
				objectsiAlert3NoFlux.set(14, App.context.getString(R.string.disable_smart_trend));
			} else {
				objectsiAlert3.set(14, App.context.getString(R.string.enable_smart_trend));
				objectsiAlert3NoFlux.set(14, App.context.getString(R.string.enable_smart_trend));
			}
		} else {
			if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
				// This local packet is the sensor's own, not the field, and an OHS sensor type is
				// assumed to carry an iAlert3OHSAdvertisingPacket.
				iAlert3OHSAdvertisingPacket ohsPacket = (iAlert3OHSAdvertisingPacket) packet;
				if (ohsPacket.isInFillMode() == true) {
					objectsiAlert3.set(14, App.context.getString(R.string.stop_oil_fill_mode));
					objectsiAlert3NoFlux.set(14, App.context.getString(R.string.stop_oil_fill_mode));
				} else {
					objectsiAlert3.set(14, App.context.getString(R.string.start_oil_fill_mode));
					objectsiAlert3NoFlux.set(14, App.context.getString(R.string.start_oil_fill_mode));
				}
			}
		}


		// Each label names the action that a tap would perform, the opposite of the current state;
		// for example, a sensor already at high-resolution run speed shows the switch to the low
		// band.
		if (((iAlert3AdvertisingPacket) packet).isIAlert3WithFlux() == true) {
			if (sensor.isSetToHighResolutionRunSpeed() == true) {
				objectsiAlert3.set(15, App.context.getString(R.string.runspeed_to_low_band));
			} else {
				objectsiAlert3.set(15, App.context.getString(R.string.runspeed_to_high_band));
			}

			if (sensor.isFluxDisabled() == true) {
				objectsiAlert3.set(16, App.context.getString(R.string.enable_flux));
			} else {
				objectsiAlert3.set(16, App.context.getString(R.string.disable_flux));
			}
		}


		// For users for whom isITTRnDUser is true, firmware that canUpdateFirmware rejects gets a
		// downgrade label instead. Everyone else always sees "update firmware".
		boolean canbeUpdated = ITTiAlert3OTAFirmwareUpdateCommand.canUpdateFirmware(packet.getIttlePacket());

		if (ApplicationHelper.isITTRnDUser() == true && canbeUpdated == false) {
			objectsiAlert3.set(17, App.context.getString(R.string.downgrade_firmware));
			objectsiAlert3NoFlux.set(15, App.context.getString(R.string.downgrade_firmware));
		} else {
			objectsiAlert3.set(17, App.context.getString(R.string.update_firmware));
			objectsiAlert3NoFlux.set(15, App.context.getString(R.string.update_firmware));
		}
	}

	/**
	 * Besides counting rows, this chooses which list objects refers to, so getView must run after
	 * it; for example, an iAlert2 at firmware 10 selects objects12 and returns 18.
	 */
	@Override
	public int getCount() {
		if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal()) {
			if (firmwareVersion >= 24) {
				objects = objectsV3;
				return objects.size();
			} else if (firmwareVersion > 3) {
				objects = objects12;
				return objects.size();
			} else {
				objects = objects11;
				return objects.size();
			}

		} else if (sensorType.ordinal() == ITTPeripheral.SensorType.PressureSensor.ordinal()) {
			objects = objectsPressure;
			return objects.size();
		} else if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal()
				|| sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
			// This reads the packet field, so for iAlert3 types a packet must already have been
			// loaded by the constructor or refresh.
			iAlert3AdvertisingPacket packet = (iAlert3AdvertisingPacket) this.packet;
			if (packet.isIAlert3WithFlux() == true) {
				objects = objectsiAlert3;
				return objects.size();
			} else {
				objects = objectsiAlert3NoFlux;
				return objects.size();
			}
		}

		// Other sensor types keep whatever list objects last held, which is the initial empty
		// list, giving 0 rows.
		return objects.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	// 0 = section header row, 1 = regular item row
	@Override
	public int getItemViewType(int arg0) {
		
		// Header positions mirror the variant lists built in the constructor, and the branch
		// conditions match getCount's so that both pick the same list. For example, at firmware 24
		// or above, position 9 is the asset-settings header in objectsV3.
		if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal()) {
			if (firmwareVersion >= 24) {
				if (arg0 == 0 || arg0 == 9 || arg0 == 12 || arg0 == 17 ) {
					return 0;
				} else
					return 1;
			} else if (firmwareVersion > 3) {
				if (arg0 == 0 || arg0 == 7 || arg0 == 10 || arg0 == 15 ) {
					return 0;
				} else return 1;
			} else {
				if (arg0 == 0 || arg0 == 6 || arg0 == 9 || arg0 == 14 ) {
					return 0;
				} else return 1;
			}

		} else if (sensorType.ordinal() == ITTPeripheral.SensorType.PressureSensor.ordinal()) {
			if (arg0 == 0 || arg0 == 5 || arg0 == 8 || arg0 == 12) {
				return 0;
			} else
				return 1;
		} else if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal()
				|| sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
			// The flux check must agree with getCount's choice; headers fall at 0, 8, 11 and 21
			// with flux and at 0, 8, 11 and 18 without.
			iAlert3AdvertisingPacket packet = (iAlert3AdvertisingPacket) this.packet;
			if (packet.isIAlert3WithFlux() == true) {
				if (arg0 == 0 || arg0 == 8 || arg0 == 11 || arg0 == 21) {
					return 0;
				} else
					return 1;
			} else {
				if (arg0 == 0 || arg0 == 8 || arg0 == 11 || arg0 == 18) {
					return 0;
				} else
					return 1;
			}

		} else return 0;
	}

	/**
	 * Two view types let the list recycle header and row views separately, so convertView always
	 * arrives with the layout for this position's type.
	 */
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	/**
	 * Inflates the header or row layout for the position's type, or reuses convertView, then
	 * applies the bold or book font and the label from objects.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
        TextView listItemText;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) myActivity.getSystemService
			      (Context.LAYOUT_INFLATER_SERVICE);
			if (type == 0) {
				convertView = inflater.inflate( R.layout.equipheaderlist, parent, false);
				listItemText = (TextView) convertView.findViewById(R.id.equiplistheader);
				listItemText.setTypeface(proBold);
			} else {
				convertView = inflater.inflate(R.layout.equiprowlist, parent, false);
				listItemText = (TextView) convertView.findViewById(R.id.equiprowtext);

				listItemText.setTypeface(proBook);
			}
		} else {
			// A recycled view has the same type as this position, so the matching text id is
			// present; the font is set again on every call.
			if (type == 0) {
				listItemText = (TextView) convertView.findViewById(R.id.equiplistheader);
				listItemText.setTypeface(proBold);
			} else {
				listItemText = (TextView) convertView.findViewById(R.id.equiprowtext);
				listItemText.setTypeface(proBook);
			}
		}

		// objects must already be the list getCount selected; otherwise an empty or different list
		// is indexed here.
		listItemText.setText(objects.get(position));

		return convertView;
	}
	 
}
