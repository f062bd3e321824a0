/*
 * Writes the one-byte value 0x01 to the clear-trends characteristic that PressureGattCallback's
 * discovery hands over, then waits for the write result. A successful write to that characteristic
 * reports true and disconnects. A failed write reports false and disconnects. Each step is also
 * announced through the status delegate's action strings.
 */
package com.melvenia.charilaolaliotis.iAlert.Pressuregattcallbacks;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.GattCallback;

import java.util.UUID;

public class PressureEraseCallback extends PressureGattCallback {
	private BluetoothGattCharacteristic pressureClearTrendsCharacteristic;

	public PressureEraseCallback(GattCallback.BluetoothGattStatusUpdate delegate) {
		super(delegate);
	}

	@Override
	public UUID getCharacteristicUUID() {
		return PRESSURE_CLEAR_TRENDS_CBUUID;
	}

	@Override
	public void handleCharacteristic(BluetoothGattCharacteristic characteristic) {
		pressureClearTrendsCharacteristic = characteristic;

		// The value must be set on the characteristic before writeCharacteristic, which sends
		// whatever value it holds.
		pressureClearTrendsCharacteristic.setValue(new byte[] {0x01});

		mStatusDelegate.onStatusChanged("com.example.bluetooth.le.ACTION_GATT_DEVICE_SENDING_COMMAND");

		// mGatt comes from the base class and must be set before services are discovered.
		mGatt.writeCharacteristic(pressureClearTrendsCharacteristic);
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) {
		super.onCharacteristicWrite(gatt, characteristic, status);

		if (status == BluetoothGatt.GATT_SUCCESS) {
			// A successful write to any other characteristic is ignored. A failed write reports
			// false and disconnects.
			if (characteristic.getUuid().equals(PRESSURE_CLEAR_TRENDS_CBUUID)) {
				completionHandler(true);
				disconnect();
			}
		} else {
			completionHandler(false);
			disconnect();
		}
	}

	/**
	 * Sets the status to Disconnected and broadcasts it right after asking for a disconnect,
	 * without waiting for the connection-state callback.
	 */
	private void disconnect() {
		mGatt.disconnect();

		setmStatus(GattCallback.ConnectionStatus.Disconnected);
		mStatusDelegate.onStatusChanged("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
	}

	@Override
	public void completionHandler(Object object) {
	}
}
