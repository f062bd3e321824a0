/*
 * Reads the acquisition rate from the pressure data service. Once the base class has read the
 * sensor time, this class reads the acquisition-rate characteristic. It then builds an
 * ITTPressureAcquisitionRateRecord from the value and the advertising packet, and passes the
 * record's data to the sync delegate. Finally it completes with the record and closes the
 * connection. A failed read is ended by the base class.
 */
package com.melvenia.iAlertAndroidSDK.ITTSensorManager;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.melvenia.ialert.sensor.model.ITTPressureAcquisitionRateRecord;
import com.melvenia.ialert.sensor.model.ITTPressureSensorAdvertisingPacketInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ITTPressureGetAcquisitionRateCommand extends ITTPressureCommand {

    /**
     * This typed field has the same name as the base field. This class's read handler and getter
     * use it, and the base field is never set here.
     */
    ITTPressureAcquisitionRateRecord iAlertResponse;
    private BluetoothGattCharacteristic acquisitionRateCharacteristic;

    @Override
    List<UUID> commandServicesUUIDs() {
        List<UUID> uuidArrayList = new ArrayList<>();
        uuidArrayList.add(ITTUUID.itt_PressureSensorDataService());
        return uuidArrayList;
    }

    @Override
    List<UUID> commandCharacteristicUUIDsForService(UUID serviceUUID) {
        if (serviceUUID != null && serviceUUID.equals(ITTUUID.itt_PressureSensorDataService())){
            List<UUID> characteristicUUIDsArrayList = new ArrayList<>();
            characteristicUUIDsArrayList.add(ITTUUID.itt_PressureSensorAcquisitionRate());
            return characteristicUUIDsArrayList;
        }

        return null;
    }

    @Override
    void didDiscoverCommandCharacteristic(BluetoothGattCharacteristic commandCharacteristic, BluetoothGattService gattService) {
        this.acquisitionRateCharacteristic = commandCharacteristic;

        // The value arrives in onCharacteristicRead below.
        mGatt.readCharacteristic(acquisitionRateCharacteristic);

        mStatus = ITTBLECommandStatus.Receiving;
        commandStatusDidUpdate(mStatus, "Receiving", false);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);

        // Only a successful read of the acquisition-rate characteristic is handled. The base call
        // already dealt with failures and with the sensor-time read.
        if (status == BluetoothGatt.GATT_SUCCESS && acquisitionRateCharacteristic != null) {
            if (characteristic.getUuid().equals(acquisitionRateCharacteristic.getUuid())) {
                // The cast throws ClassCastException if the packet does not implement
                // ITTPressureSensorAdvertisingPacketInterface.
                this.iAlertResponse = ITTPressureAcquisitionRateRecord.recordWithData(characteristic.getValue(),
                        (ITTPressureSensorAdvertisingPacketInterface) packet);

                // The sync delegate receives the data before the completion handler receives the
                // record.
                notifyIoTDelegateWithData(iAlertResponse.getRecordData());

                mStatus = ITTBLECommandStatus.Disconnected;
                commandStatusDidUpdate(mStatus, "Disconnected", false);

                runCompletionCallbackWithError(null, iAlertResponse);
                closeConnection();
            }
        }
    }

    /**
     * Null until the acquisition-rate read has completed.
     */
    public ITTPressureAcquisitionRateRecord getiAlertResponse() {
        return iAlertResponse;
    }
}
