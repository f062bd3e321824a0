/*
 * Reads the iAlert3 system-structure characteristic once and, when the data passes validation,
 * turns it into an ITTiAlert3SystemStructure, forwards it, reports the result and closes the link.
 * Discovery triggers the read, and the read callback finishes the command.
 */
package com.melvenia.iAlertAndroidSDK.ITTSensorManager;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.melvenia.ialert.sensor.model.ITTiAlert3AdvertisingPacketInterface;
import com.melvenia.ialert.sensor.model.ITTiAlert3SystemStructure;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class ITTiAlert3SystemStructureReadCommand extends ITTiAlert3Command {

    BluetoothGattCharacteristic systemStructureCharacteristic;
    private ITTiAlert3SystemStructure iAlertResponse;

    @Override
    List<UUID> commandServicesUUIDs() {
        ArrayList<UUID> servicesUIDs = new ArrayList<>();
        return servicesUIDs;
    }

    @Override
    List<UUID> commandCharacteristicUUIDsForService(UUID service) {
        // Returns null for any service other than the primary one, and an empty list for the
        // primary service.
        if (service == null || !service.equals(ITTUUID.itt_iAlert3PrimaryService())) {
            return null;
        }
        ArrayList<UUID> characteristicsUIDs = new ArrayList<UUID>();
        return characteristicsUIDs;
    }

    @Override
    void didDiscoverCommandCharacteristic(BluetoothGattCharacteristic characteristic, BluetoothGattService service) {
        this.systemStructureCharacteristic = characteristic;
        // The status moves to Receiving only after the read request is issued; the answer arrives
        // in onCharacteristicRead.
        this.mGatt.readCharacteristic(this.systemStructureCharacteristic);
        this.mStatus = ITTBLECommand.ITTBLECommandStatus.Receiving;
        this.commandStatusDidUpdate(this.mStatus, "Receiving", false);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        // super runs first. Reads that failed, or that came from another characteristic, are
        // ignored.
        if (status == BluetoothGatt.GATT_SUCCESS && this.systemStructureCharacteristic != null && characteristic.getUuid().equals(this.systemStructureCharacteristic.getUuid())) {
            // Invalid data is dropped without a callback, so the status stays Receiving.
            if (ITTiAlert3SystemStructure.areSystemStructureDataValid(characteristic.getValue())) {
                this.currentDate = new Date();
                this.systemStructure = ITTiAlert3SystemStructure.recordWithData(characteristic.getValue(), (ITTiAlert3AdvertisingPacketInterface) this.packet, this.currentDate);

                this.notifyIoTDelegateWithData(systemStructure.getRecordAndExtraInfoData());

                this.iAlertResponse = systemStructure;

                this.mStatus = ITTBLECommand.ITTBLECommandStatus.Disconnected;
                this.commandStatusDidUpdate(this.mStatus, "Disconnected", false);

                // The completion callback runs before the connection is closed.
                this.runCompletionCallbackWithError(null, iAlertResponse);
                this.closeConnection();
            }
        }
    }

    /**
     * Returns the inherited systemStructure field; after a successful read it is the same record
     * that is stored in iAlertResponse.
     */
    public ITTiAlert3SystemStructure getiAlertResponse() {
        return this.systemStructure;
    }

}
