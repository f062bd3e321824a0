/*
 * Base for the pressure-sensor operations, holding the service and characteristic UUIDs they
 * share. When services are discovered, it requires all three expected services and searches them
 * in order for the characteristic that the subclass names through getCharacteristicUUID. It then
 * reports discovery and readiness, sets the status to Sending and hands the characteristic to the
 * subclass's handleCharacteristic. If any service or the characteristic is missing, it reports
 * only a discovery failure.
 */
package com.melvenia.charilaolaliotis.iAlert.Pressuregattcallbacks;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.GattCallback;

import java.util.UUID;

public abstract class PressureGattCallback extends GattCallback {
	/**
	 * Full 128-bit UUIDs; a subclass picks its target by returning one of these from
	 * getCharacteristicUUID.
	 */
	public final static UUID PRESSURE_SERVICE_CBUUID = UUID.fromString("cc4a6a80-51e0-11e3-b451-0002a5d5c51b");
	public final static UUID PRESSURE_CHAR_CBUUID = UUID.fromString("835ab4c0-51e4-11e3-a5bd-0002a5d5c51b");
	public final static UUID PRESSURE_ZERO_PRESSURE= UUID.fromString("8cd67da0-da9b-11e3-9087-0002a5d5c51b");
	public final static UUID PRESSURE_DESCRIPTOR_CBUUID = UUID.fromString("B53671A0-C570-11E3-A526-0002A5D5C51B");
	public static final UUID PRESSURE_SENSOR_TYPE_SERVICE_CBUUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
	public static final UUID PRESSURE_PART_NO_CBUUID = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
	public static final UUID PRESSURE_DATA_SERVICE_CBUUID = UUID.fromString("0000fe2b-0000-1000-8000-00805f9b34fb");
	public static final UUID PRESSURE_THRESHOLD_ALARM_HIGH_CBUUID = UUID.fromString("0000ff34-0000-1000-8000-00805f9b34fb");
	public static final UUID PRESSURE_THRESHOLD_WARNING_HIGH_CBUUID = UUID.fromString("0000ff35-0000-1000-8000-00805f9b34fb");
	public static final UUID PRESSURE_THRESHOLD_WARNING_LOW_CBUUID = UUID.fromString("0000ff36-0000-1000-8000-00805f9b34fb");
	public static final UUID PRESSURE_THRESHOLD_ALARM_LOW_CBUUID = UUID.fromString("0000ff37-0000-1000-8000-00805f9b34fb");
	public static final UUID PRESSURE_ACQUISITION_RATE_RW_CBUUID = UUID.fromString("0000ff41-0000-1000-8000-00805f9b34fb");
	public static final UUID PRESSURE_TRENDS_RCV_CBUUID = UUID.fromString("0000ff30-0000-1000-8000-00805f9b34fb");
	public static final UUID PRESSURE_TIME_RCV_CBUUID = UUID.fromString("0000ff31-0000-1000-8000-00805f9b34fb");
	public static final UUID PRESSURE_TRENDS_ALARM_RCV_CBUUID = UUID.fromString("0000ff32-0000-1000-8000-00805f9b34fb");
	public static final UUID PRESSURE_TIME_ALARM_RCV_CBUUID = UUID.fromString("0000ff33-0000-1000-8000-00805f9b34fb");
	public static final UUID PRESSURE_CLEAR_TRENDS_CBUUID = UUID.fromString("0000ff38-0000-1000-8000-00805f9b34fb");

	/**
	 * Set again on every discovery; each is null when the device lacks that service.
	 */
	public BluetoothGattService iAlertService1;

	public BluetoothGattService iAlertService2;
	public BluetoothGattService iAlertService3;

	public PressureGattCallback(GattCallback.BluetoothGattStatusUpdate statusDelegate) {
		super(statusDelegate);
	}
	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		Log.w(TAG, "discovered services");

		// Reads the name through the mGatt field rather than the gatt argument, so mGatt must
		// already be set.
		devicename=mGatt.getDevice().getName();

		iAlertService1 = gatt.getService(PRESSURE_SERVICE_CBUUID);
		iAlertService2 = gatt.getService(PRESSURE_SENSOR_TYPE_SERVICE_CBUUID);
		iAlertService3 = gatt.getService(PRESSURE_DATA_SERVICE_CBUUID);

		// All three services must be present even when the wanted characteristic sits in only one
		// of them.
		if (iAlertService1 != null && iAlertService2 != null &&
				iAlertService3 != null) {
			// look up the characteristic in each of the services
			if (iAlertService1.getCharacteristic(getCharacteristicUUID()) != null) {
				mInterestedCharacteristic =
						iAlertService1.getCharacteristic(getCharacteristicUUID());
			} else if (iAlertService2.getCharacteristic(getCharacteristicUUID()) != null) {
				mInterestedCharacteristic =
						iAlertService2.getCharacteristic(getCharacteristicUUID());
			} else if (iAlertService3.getCharacteristic(getCharacteristicUUID()) != null) {
				mInterestedCharacteristic =
						iAlertService3.getCharacteristic(getCharacteristicUUID());
			}

			// The two status strings go out in this order, and the status becomes Sending before
			// handleCharacteristic runs, so the subclass already sees Sending.
			if (mInterestedCharacteristic != null) {
				mStatusDelegate.onStatusChanged("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");

				mStatusDelegate.onStatusChanged("com.example.bluetooth.le.ACTION_GATT_DEVICE_READY");

				mStatus = GattCallback.ConnectionStatus.Sending;

				handleCharacteristic(mInterestedCharacteristic);
			} else {
				// Sent when the three services exist but none of them holds the requested
				// characteristic.
				mStatusDelegate.onStatusChanged("com.example.bluetooth.le.ACTION_GATT_SERVICE_DISCOVERY_FAILED");
			}
		} else {
			mStatusDelegate.onStatusChanged("com.example.bluetooth.le.ACTION_GATT_SERVICE_DISCOVERY_FAILED");
		}
	}
}
