/*
 * Sends the phone's current time to an iAlert3 sensor by writing it as whole seconds, encoded by
 * ParserHelper, to the sync timestamp characteristic of the primary service as soon as that
 * characteristic is discovered. Write acknowledgements and completion are left to the base
 * command.
 */
package com.melvenia.iAlertAndroidSDK.ITTSensorManager;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.melvenia.ialert.sensor.model.ParserHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ITTiAlert3TimeSyncCommand extends ITTiAlert3Command {

    BluetoothGattCharacteristic syncTimestampCharacteristic;

    @Override
    List<UUID> commandServicesUUIDs() {
        // Assign the services
        List<UUID> services = new ArrayList<>();

        return services;
    }

    @Override
    List<UUID> commandCharacteristicUUIDsForService(UUID service) {
        // Only the primary service yields the sync timestamp characteristic; any other service, or
        // null, gives null.
        if ((service != null) && service.equals(ITTUUID
                .itt_iAlert3PrimaryService())) {
            List<UUID> characteristics = new ArrayList<>();

            characteristics
                    .add(ITTUUID.itt_iAlert3SyncTimestamp());

            return characteristics;
        }

        return null;
    }

    @Override
    void didDiscoverCommandCharacteristic(BluetoothGattCharacteristic characteristic,
                                          BluetoothGattService service) {

        syncTimestampCharacteristic = characteristic;

        mStatus = ITTBLECommandStatus.Sending;
        commandStatusDidUpdate(mStatus, "Sending", false);

        // Milliseconds become whole seconds since the epoch, dropping the remainder, and are then
        // narrowed to int; e.g. 1234567 ms gives 1234.
        int timestamp = (int)(System.currentTimeMillis()/1000);
        byte[] timestampBytes = ParserHelper.encodeLittleEndian32Bit(timestamp);

        syncTimestampCharacteristic.setValue(timestampBytes);
        mGatt.writeCharacteristic(syncTimestampCharacteristic);
    }

}
