/*
 * Runs one BLE command against a pressure sensor as a fixed chain of GATT callbacks. On connection
 * it asks for high priority and starts service discovery. It then collects each interested
 * service's command characteristic and the sensor-time characteristic, and reads the sensor time
 * before handing every collected command characteristic to the subclass. Subclasses supply the
 * service and characteristic UUIDs and start their own read or write in
 * didDiscoverCommandCharacteristic. Most status changes go through commandStatusDidUpdate. mGatt,
 * commandCharacteristics, trendsTimestampCharacteristic and pressureTimestamp are filled in by
 * earlier callbacks and used by later ones, so the callbacks must arrive in this order.
 */
package com.melvenia.iAlertAndroidSDK.ITTSensorManager;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import com.melvenia.ialert.sensor.model.ITTLEPacket;
import com.melvenia.ialert.sensor.model.ITTPressureAdvertisingPacket;
import com.melvenia.ialert.sensor.model.ParserHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

public abstract class ITTPressureCommand extends ITTBLECommand {
    /**
     * Maps a service UUID to characteristics read before the command itself runs. Only the
     * pressure data service is registered, with the sensor-time characteristic, and
     * handleInterestedCharacteristicsForService uses only the first entry of a list.
     */
    private static HashMap<UUID, ArrayList<UUID>> initialCharacteristicsForServiceMap;
    /**
     * Response handed to the completion handler. ITTPressureGetAcquisitionRateCommand declares its
     * own field with this name, so its code uses that field instead of this one.
     */
    Object iAlertResponse;
    /**
     * Filled during discovery with at most one characteristic per interested service. If it is
     * still empty after the sensor time is read, the command ends with OperationNotSupported.
     */
    List<BluetoothGattCharacteristic> commandCharacteristics;
    BluetoothGatt mGatt;
    /**
     * Sensor time taken from bytes 4 to 7 of the sensor-time characteristic.
     */
    long pressureTimestamp;
    BluetoothGattCharacteristic trendsTimestampCharacteristic;
    /**
     * Guard for deviceIsReady(). It starts true, so the time read is issued only after
     * handleInterestedCharacteristicsForService clears it. deviceIsReady() sets it back, so a
     * repeated call issues no second read.
     */
    boolean deviceIsReady;

    static {
        initialCharacteristicsForServiceMap = new HashMap<>();

        ArrayList<UUID> characteristics = new ArrayList<>();
        characteristics.add(ITTUUID.itt_PressureSensorTime());
        initialCharacteristicsForServiceMap.put(ITTUUID.itt_PressureSensorDataService(), characteristics);
    }

    ITTPressureCommand() {
        super();
        this.commandCharacteristics = new ArrayList<>();
        this.deviceIsReady = true;

        mStatus = ITTBLECommandStatus.Initial;
        commandLogs = new ArrayList<>();

        // Reports Initial; because disconnect is false, nothing is closed here.
        commandStatusDidUpdate(mStatus, "Initializing", false);
    }

    @Override
    public void onConnectionStateChange(final BluetoothGatt gatt, final int status,
                                        final int newState) {
        super.onConnectionStateChange(gatt, status, newState);

        // Keeps the connection that reported this state, so that discovery, reads and writes all
        // go through it.
        this.mGatt = gatt;

        if (newState == BluetoothProfile.STATE_CONNECTED) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                ITTSensorManager.getInstance().didConnectPeripheral();

                // High priority shortens the connection interval for the run of reads and writes
                // that follows.
                mGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);

                mStatus = ITTBLECommandStatus.Connected;
                commandStatusDidUpdate(mStatus, "Connected", false);

                // The chain continues in onServicesDiscovered.
                discoverServices(mGatt);
            } else {
                // The link reported connected with a non-success status. Disconnect true sends
                // FailedToConnect as the error to the completion handler and force-closes the
                // connection before the manager is told.
                mStatus = ITTBLECommandStatus.FailedToConnect;
                Log.d("Bluetooth connection", "Failed to Connect");
                commandStatusDidUpdate(mStatus, "Failed to Connect", true);
                ITTSensorManager.getInstance().didFailToConnectPeripheral();
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            if (!disableLogs)
                Log.d("Bluetooth connection", "Disconnected");

            // The ordinal comparison depends on the declaration order of ITTBLECommandStatus. Any
            // status declared before Connected means the link dropped before a successful
            // connection, and only then is the client closed here.
            if (this.mStatus.ordinal() < ITTBLECommandStatus.Connected.ordinal()) {
                Log.d("Bluetooth connection", "Disconnected before Connecting");
                closeGattClient(gatt);
            }

            // The manager is told of every disconnect and receives the last status reached.
            ITTSensorManager.getInstance().didDisconnectPeripheral(this.mStatus);
        }
    }

    @Override
    void discoverServices(BluetoothGatt gatt) {
        // A false result means the discovery request was not started.
        boolean mGattResult = gatt.discoverServices();
        // The status is set before the result is checked, so on failure the handler sees
        // DiscoveringServices and then DiscoveringServicesFailed.
        mStatus = ITTBLECommandStatus.DiscoveringServices;
        commandStatusDidUpdate(mStatus, "Discovering Services", false);

        if (!mGattResult) {
            mStatus = ITTBLECommandStatus.DiscoveringServicesFailed;

            Log.d("Bluetooth connection", "Discovering Services failed");
            commandStatusDidUpdate(mStatus, "Discovering Services failed", true);
        }
    }

    @Override
    public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
        super.onServicesDiscovered(gatt, status);

        this.mGatt = gatt;

        if (status == BluetoothGatt.GATT_SUCCESS) {
            didDiscoverServices = true;

            mStatus = ITTBLECommandStatus.DiscoveredServices;
            callStatusBlockWithStatus(mStatus);

            if (!disableLogs)
                Log.d("Bluetooth connection", "Discovered Services");

            // checkDiscoveredServices is inherited; a false result stops the chain before any
            // characteristic is collected.
            if (!checkDiscoveredServices(gatt)) {
                return;
            }

            // The list always contains the pressure data service. Any listed service that the
            // device lacks is skipped without an error.
            for (UUID serviceUUID : getInterestedServicesUUIDs()) {
                BluetoothGattService mGattService = gatt.getService(serviceUUID);
                if (mGattService != null) {
                    if (mGattService.getUuid() != null) {
                        handleInterestedCharacteristicsForService(mGattService);
                    }
                }
            }
        } else {
            mStatus = ITTBLECommandStatus.DiscoveringServicesFailed;
            callStatusBlockWithStatus(mStatus);

            Log.d("Bluetooth connection", "Discovering Services failed");

            runCompletionCallbackWithError(mStatus, null);
            // Disconnect from GATT
            forceCloseConnection();
        }
    }

    @Override
    BluetoothGatt getGatt() {
        return mGatt;
    }

    @Override
    void setmGatt(BluetoothGatt mGatt) {
        this.mGatt = mGatt;
    }

    @Override
    void handleInterestedCharacteristicsForService(BluetoothGattService gattService) {
        // Find the only command characteristic for this service
        UUID serviceUUID = gattService.getUuid();
        // Only the first UUID is looked up. ITTPressureGetThresholdsCommand therefore lists alarm
        // high only and fetches its other three characteristics itself.
        List<UUID> cmdCharacteristicUUIDs = commandCharacteristicUUIDsForService(serviceUUID);
        if (cmdCharacteristicUUIDs != null && !cmdCharacteristicUUIDs.isEmpty()) {
            BluetoothGattCharacteristic commandCharacteristic = gattService.getCharacteristic(cmdCharacteristicUUIDs.get(0));

            if (commandCharacteristic != null) {
                commandCharacteristics.add(commandCharacteristic);
            }
        }

        // Find extra characteristics for service
        ArrayList<UUID> extraCharacteristicUUIDs = initialCharacteristicsForServiceMap.get(serviceUUID);
        if (extraCharacteristicUUIDs != null) {
            // Set for every service that has an entry in the map; only the pressure data service
            // has one.
            trendsTimestampCharacteristic = gattService.getCharacteristic(extraCharacteristicUUIDs.get(0));
        }

        // Readiness is decided only while handling the pressure data service. Other services only
        // add their command characteristic.
        if (serviceUUID.equals(ITTUUID.itt_PressureSensorDataService())) {
            // Without the sensor-time characteristic the time read cannot start, so the command
            // fails and the connection is closed.
            if (trendsTimestampCharacteristic == null) {
                // Announce/Notify commandDelegate about this issue
                mStatus = ITTBLECommandStatus.DiscoveringServicesFailed;
                Log.d("Bluetooth connection", "Discovering Services failed");
                commandStatusDidUpdate(mStatus, "Discovering Services failed", true);

                return;
            }

            mStatus = ITTBLECommandStatus.DeviceReady;
            commandStatusDidUpdate(mStatus, "Device is Ready", false);

            // Clears the guard so that the call below issues the time read exactly once.
            deviceIsReady = false;
            deviceIsReady();
        }
    }

    @Override
    void deviceIsReady(){

        if (!deviceIsReady) {
            deviceIsReady = true;

            // The value arrives in onCharacteristicRead, which continues the chain.
            mGatt.readCharacteristic(trendsTimestampCharacteristic);

            mStatus = ITTBLECommandStatus.Receiving;
            commandStatusDidUpdate(mStatus, "Receiving", false);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);

        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Subclass overrides call this method first, so their own reads pass through here as
            // well. Those reads do not match this UUID and are left to the subclass.
            if (characteristic.getUuid().equals(ITTUUID.itt_PressureSensorTime())) {
                byte[] value = characteristic.getValue();

                // Bytes 4-7 represent the timestamp
                byte[] unixTime = Arrays.copyOfRange(value, 4, 8);
                this.pressureTimestamp = ParserHelper.parseLittleEndian32BitUInt(unixTime);
                // The phone's current time, taken right after the sensor time is parsed.
                this.currentDate = new Date();

                List<UUID> servicesUUIDs = commandServicesUUIDs();
                // No command characteristic or no command service: the command ends with
                // OperationNotSupported and a normal, not forced, close.
                if (commandCharacteristics.isEmpty() || servicesUUIDs == null || servicesUUIDs.isEmpty()) {
                    mStatus = ITTBLECommandStatus.Disconnected;
                    commandStatusDidUpdate(mStatus, "Disconnected", false);

                    runCompletionCallbackWithError(ITTBLECommandExecutor.ITTBLECommandErrorStatus.OperationNotSupported, null);
                    closeConnection();
                } else {
                    for (BluetoothGattCharacteristic commandCharacteristic : commandCharacteristics) {
                        // Every characteristic is paired with the first command service, whichever
                        // service it came from. Each shown subclass has exactly one service.
                        didDiscoverCommandCharacteristic(commandCharacteristic, mGatt.getService(servicesUUIDs.get(0)));
                    }
                }
            }
        } else {
            // A failed read of any characteristic, including a subclass's own read, ends the
            // command with mStatus as the error and force-closes the connection.
            mStatus = ITTBLECommandStatus.Disconnected;
            Log.d("Bluetooth connection", "Disconnected after reading failure");
            commandStatusDidUpdate(mStatus, "Disconnected", true);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);

        // Failed writes end the command the same way; a subclass handles successful writes.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            mStatus = ITTBLECommandStatus.Disconnected;
            Log.d("Bluetooth connection", "Disconnected after writing failure");
            commandStatusDidUpdate(mStatus, "Disconnected", true);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorRead(gatt, descriptor, status);

        if (status != BluetoothGatt.GATT_SUCCESS) {
            mStatus = ITTBLECommandStatus.Disconnected;
            Log.d("Bluetooth connection", "Disconnected after reading failure");
            commandStatusDidUpdate(mStatus, "Disconnected", true);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);

        if (status != BluetoothGatt.GATT_SUCCESS) {
            mStatus = ITTBLECommandStatus.Disconnected;
            Log.d("Bluetooth connection", "Disconnected after writing failure");
            commandStatusDidUpdate(mStatus, "Disconnected", true);
        }
    }

    /**
     * ITTPressureEraseCommand overrides this to return true.
     */
    @Override
    public boolean mustBeExecutedLast() {
        return false;
    }

    /**
     * The first entry is also the service passed to didDiscoverCommandCharacteristic.
     */
    abstract List<UUID> commandServicesUUIDs();

    /**
     * Return null for a service without command characteristics. All returned UUIDs count as
     * interested characteristics, but only the first is looked up as the command characteristic.
     */
    abstract List<UUID> commandCharacteristicUUIDsForService(UUID serviceUUID);

    /**
     * Called once for each collected command characteristic, after the sensor time has been read.
     * The subclass starts its read or write here.
     */
    abstract void didDiscoverCommandCharacteristic(BluetoothGattCharacteristic commandCharacteristic, BluetoothGattService gattService);

    //region - Setters
    @Override
    void setPeripheral(BluetoothDevice peripheral) {
        super.setPeripheral(peripheral);
    }

    @Override
    void setPacket(ITTLEPacket packet) {
        // Packets of any other type are ignored, and the inherited packet stays as it was.
        if (packet instanceof ITTPressureAdvertisingPacket) {
            super.setPacket(packet);
        }
    }

    @Override
    void setSyncDelegate(ITTIoTSyncDelegate syncDelegate) {
        super.setSyncDelegate(syncDelegate);
    }
    //endregion - Setters

    @Override
    List<UUID> getInterestedServicesUUIDs() {
        // The subclass's list is extended in place; each shown subclass builds a new list on every
        // call.
        List<UUID> interestedServicesUUIDs = commandServicesUUIDs();
        if (interestedServicesUUIDs == null) {
            interestedServicesUUIDs = new ArrayList<>();
        }

        // The contains check keeps the data service from being added twice when a subclass already
        // lists it.
        if (!interestedServicesUUIDs.contains(ITTUUID.itt_PressureSensorDataService())) {
            interestedServicesUUIDs.add(ITTUUID.itt_PressureSensorDataService());
        }

        return interestedServicesUUIDs;
    }

    @Override
    List<UUID> getInterestedCharacteristicUUIDsForService(UUID serviceUUID) {
        HashSet<UUID> characteristicUUIDsSet;

        // The HashSet union removes duplicates, and the order of the returned list is not defined.
        // For the erase command on the data service the result holds the sensor-time and
        // clear-trends UUIDs.
        if (initialCharacteristicsForServiceMap.get(serviceUUID) != null) {
            characteristicUUIDsSet = new HashSet<>(initialCharacteristicsForServiceMap.get(serviceUUID));
        } else {
            characteristicUUIDsSet = new HashSet<>();
        }

        List<UUID> mCharacteristicUUIDs = commandCharacteristicUUIDsForService(serviceUUID);
        HashSet<UUID> mCharacteristicUUIDsSet;
        if (mCharacteristicUUIDs != null) {
            mCharacteristicUUIDsSet = new HashSet<>(mCharacteristicUUIDs);
        } else {
            mCharacteristicUUIDsSet = new HashSet<>();
        }

        characteristicUUIDsSet.addAll(mCharacteristicUUIDsSet);

        return new ArrayList<>(characteristicUUIDsSet);
    }

    @Override
    List<UUID> getInterestedDescriptorUUIDsForCharacteristic(UUID characteristicUUID) {
        // No descriptors are needed by these commands.
        return new ArrayList<>();
    }

    //region - Pressure Command Status Did Update
    @Override
    void commandStatusDidUpdate(ITTBLECommandStatus status, String statusText, boolean disconnect) {
        // The handler receives the status argument, while a disconnect reports mStatus. Every
        // shown caller passes mStatus, so the two match.
        callStatusBlockWithStatus(status);

        if (!disableLogs)
            Log.d("Bluetooth connection", statusText);

        // Disconnect true ends the command with mStatus as the error and a null response.
        if (disconnect) {
            runCompletionCallbackWithError(mStatus, null);
            // Disconnect from GATT
            forceCloseConnection();
        }
    }
    //endregion - Pressure Command Status Did Update

    //region - Call Status Block with Status
    @Override
    void callStatusBlockWithStatus(ITTBLECommandStatus status) {
        if (commandStatusHandler != null) {
            commandStatusHandler.onITTBLECommandStatusChanged(status);
        }
    }
    //endregion - Call Status Block with Status

    //region - Run Completion Callback with Error
    @Override
    void runCompletionCallbackWithError(Object error, Object iAlertResponse) {
        if (commandCompletionHandler != null) {
            commandCompletionHandler.onITTBLECommandCompleted(error, iAlertResponse);
        }
    }
    //endregion - Run Completion Callback with Error

    //region - Notify IoT Delegate with Data
    void notifyIoTDelegateWithData(byte[] data) {
        // Skipped when no sync delegate is set.
        if (syncDelegate != null) {
            syncDelegate.commandDidReceiveResponseFromPeripheral(this, data);
        }
    }
    //endregion - Notify IoT Delegate with Data
}
