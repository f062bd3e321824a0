/*
 * Drives an iAlert BLE session. It connects and asks for high connection priority, then discovers
 * services and collects the primary-service characteristics. Next it waits for a CTS notification,
 * or falls back after a 10 s timer. Once the device is ready it reads the counters and then the
 * device info, retrying either read while its data is invalid. If the device permits SDK
 * interaction, each command characteristic is handed to the subclass through
 * didDiscoverCommandCharacteristic. State is shared through mGatt, mStatus, mDidReceiveCTS and the
 * characteristic fields. A status update with shouldAbort true reports the current mStatus as the
 * error and force-closes.
 */
package com.melvenia.iAlertAndroidSDK.ITTSensorManager;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import com.melvenia.ialert.sensor.model.ITTAdvertisingPacket;
import com.melvenia.ialert.sensor.model.ITTAdvertisingPacketInterface;
import com.melvenia.ialert.sensor.model.ITTDeviceInfoRecord;
import com.melvenia.ialert.sensor.model.ITTLEPacket;
import com.melvenia.ialert.sensor.model.ITTiAlertCountersRecord;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public abstract class ITTiAlertCommand extends ITTBLECommand {

    /**
     * Makes the device-ready step run once, even though both the CTS notification and the fallback
     * timer can trigger it.
     */
    boolean mDidReceiveCTS = false;

    /**
     * Only advertising packets can be compatible. An incompatible advertising packet also adds
     * InvalidNotImplementedInSensor to the caller's error list, while other packet types just
     * return false.
     */
    boolean isCommandIAlert2V3CompatibleWithPacket(List<ITTBLECommandExecutor.ITTBLECommandErrorStatus> errors, ITTLEPacket aPacket){
        boolean isCompatible = false;
        if (aPacket instanceof ITTAdvertisingPacket) {
            isCompatible = ((ITTAdvertisingPacket) aPacket).isiAlertV3();
            if(!isCompatible)
                errors.add(ITTBLECommandExecutor.ITTBLECommandErrorStatus.InvalidNotImplementedInSensor);
        }
        return isCompatible;
    }

    /**
     * Works like the overload above but records no error.
     */
    boolean isCommandIAlert2V3CompatibleWithPacket(ITTLEPacket aPacket){
        boolean isCompatible = false;
        if (aPacket instanceof ITTAdvertisingPacket) {
            isCompatible = ((ITTAdvertisingPacket) aPacket).isiAlertV3();
        }
        return isCompatible;
    }

    BluetoothGatt mGatt;

    ITTiAlertCommand() {
        mStatus = ITTBLECommand.ITTBLECommandStatus.Initial;
        commandLogs = new ArrayList<>();
        commandStatusDidUpdate(mStatus, "Initializing", false);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        // The gatt is refreshed on every callback so that later reads and writes use the current
        // client.
        mGatt = gatt;
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                ITTSensorManager.getInstance().didConnectPeripheral();
                gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                mStatus = ITTBLECommand.ITTBLECommandStatus.Connected;
                commandStatusDidUpdate(mStatus, "Connected", false);
                discoverServices(gatt);
            } else {
                mStatus = ITTBLECommand.ITTBLECommandStatus.FailedToConnect;
                Log.d("Bluetooth connection", "Failed to Connect");
                commandStatusDidUpdate(mStatus, "Failed to Connect", true);
                ITTSensorManager.getInstance().didFailToConnectPeripheral();
            }

        } else if(newState == BluetoothProfile.STATE_DISCONNECTED) {
            if (!disableLogs) {
                Log.d("Bluetooth connection", "Disconnected");
            }

            // The check relies on the enum declaration order, where statuses before Connected mean
            // the link never got that far. In that case the client is closed here and the CTS flag
            // is reset.
            if (mStatus.ordinal() < ITTBLECommandStatus.Connected.ordinal()) {
                mDidReceiveCTS = false;
                Log.d("Bluetooth connection", "Disconnected before Connecting");
                closeGattClient(gatt);
            }
            ITTSensorManager.getInstance().didDisconnectPeripheral(mStatus);
        }
    }

    @Override
    void discoverServices(BluetoothGatt gatt) {
        // A false return means the discovery request did not start. The status is then overwritten
        // with DiscoveringServicesFailed, and that update aborts the session.
        boolean scan = gatt.discoverServices();
        mStatus = ITTBLECommand.ITTBLECommandStatus.DiscoveringServices;
        commandStatusDidUpdate(mStatus, "Discovering Services", false);
        if (!scan) {
            mStatus = ITTBLECommand.ITTBLECommandStatus.DiscoveringServicesFailed;
            Log.d("Bluetooth connection", "Discovering Services failed");
            commandStatusDidUpdate(mStatus, "Discovering Services failed", true);
        }
    }

    //Services discovered
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        mGatt = gatt;
        if (status == BluetoothGatt.GATT_SUCCESS) {
            didDiscoverServices = true;
            mStatus = ITTBLECommand.ITTBLECommandStatus.DiscoveredServices;
            callStatusBlockWithStatus(mStatus);
            if (!disableLogs) {
                Log.d("Bluetooth connection", "Discovered Services");
            }
            // When this check fails the session stops here, with no further status set in this
            // class.
            if (!checkDiscoveredServices(gatt)) {
                return;
            }
            // Services the device lacks are skipped. Only the primary service is acted on by
            // handleInterestedCharacteristicsForService.
            for (UUID serviceUUID: getInterestedServicesUUIDs()) {
                BluetoothGattService service = gatt.getService(serviceUUID);
                if (service != null && service.getUuid() != null) {
                    handleInterestedCharacteristicsForService(service);
                }
            }
        }else{
            mStatus = ITTBLECommand.ITTBLECommandStatus.DiscoveringServicesFailed;
            callStatusBlockWithStatus(mStatus);
            Log.d("Bluetooth connection", "Discovering Services failed");
            runCompletionCallbackWithError(mStatus, null);
            forceCloseConnection();
        }
    }

    @Override
    BluetoothGatt getGatt() {
        return mGatt;
    }

    @Override
    void setmGatt(BluetoothGatt gatt) {
        mGatt = gatt;
    }

    /**
     * Filled in during discovery by UUID match. Counters and CTS are required, and the others may
     * stay null.
     */
    BluetoothGattCharacteristic countersCharacteristic, deviceInfoCharacteristic, brightnessCharacteristic, controlCharacteristic, ctsCharacteristic;

    /**
     * Characteristics whose UUIDs the subclass listed for the primary service. They are handed to
     * the subclass after the device-info check.
     */
    List<BluetoothGattCharacteristic> commandCharacteristics = new ArrayList<>();

    @Override
    void handleInterestedCharacteristicsForService(BluetoothGattService service) {
        // Characteristics of any other service are ignored here.
        if (service.getUuid().equals(ITTUUID.itt_iAlertPrimaryService())) {
            List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
            if (characteristics != null &&
                    !characteristics.isEmpty()) {

                for (BluetoothGattCharacteristic characteristic : characteristics) {
                    if (characteristic != null &&
                            characteristic.getUuid() != null &&
                            characteristic.getUuid().equals(ITTUUID.itt_CTS_UUID())){
                        ctsCharacteristic = characteristic;
                    }else if (characteristic != null &&
                            characteristic.getUuid() != null &&
                            characteristic.getUuid().equals(ITTUUID.itt_Brightness())) {
                        brightnessCharacteristic = characteristic;
                    } else if (characteristic != null &&
                            characteristic.getUuid() != null &&
                            characteristic.getUuid().equals(ITTUUID.itt_light_sensitivity())) {
                        controlCharacteristic = characteristic;
                    } else if (characteristic != null &&
                            characteristic.getUuid() != null &&
                            characteristic.getUuid().equals(ITTUUID.itt_Counters())) {
                        countersCharacteristic = characteristic;
                    } else if (characteristic != null &&
                            characteristic.getUuid() != null &&
                            characteristic.getUuid().equals(ITTUUID.itt_deviceInfo())) {
                        deviceInfoCharacteristic = characteristic;
                        // Device info is also queued as a command characteristic if the subclass
                        // lists it. The else-if chain would otherwise skip it. The CTS,
                        // brightness, light-sensitivity and counters matches are never queued.
                        if (commandCharacteristicUUIDsForService(service.getUuid()) != null && commandCharacteristicUUIDsForService(service.getUuid()).contains(characteristic.getUuid())) {
                            commandCharacteristics.add(characteristic);
                        }
                    } else {
                        if (characteristic != null &&
                                characteristic.getUuid() != null &&
                                commandCharacteristicUUIDsForService(service.getUuid()) != null
                                && commandCharacteristicUUIDsForService(service.getUuid()).contains(characteristic.getUuid())) {
                            commandCharacteristics.add(characteristic);
                        }
                    }
                }

                // Without both CTS and counters the session cannot continue, so it aborts with
                // DiscoveringServicesFailed.
                if (ctsCharacteristic != null && countersCharacteristic != null) {
                    mStatus = ITTBLECommand.ITTBLECommandStatus.WaitingForCTS;
                    commandStatusDidUpdate(mStatus, "Waiting for CTS", false);
                    boolean isCTSEnabled = mGatt.setCharacteristicNotification(ctsCharacteristic, true);
                    if (isCTSEnabled) {
                        // Fall back to treating the device as ready if no CTS notification arrives in time
                        new Timer().schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // The fallback acts only if no CTS arrived and the status is still
                                // WaitingForCTS. For example, a CTS at 3 s sets the flag, so the
                                // timer does nothing at 10 s.
                                if(!mDidReceiveCTS){
                                    if (mStatus == ITTBLECommandStatus.WaitingForCTS) {
                                        mDidReceiveCTS = true;
                                        mStatus = ITTBLECommand.ITTBLECommandStatus.DeviceReady;
                                        commandStatusDidUpdate(mStatus, "Device is Ready", false);
                                        deviceIsReady();
                                    }
                                }
                            }
                        }, 10000);

                    }

                } else {
                    mStatus = ITTBLECommand.ITTBLECommandStatus.DiscoveringServicesFailed;
                    Log.d("Bluetooth connection", "Discovering Services failed");
                    commandStatusDidUpdate(mStatus, "Discovering Services failed", true);
                }
            } else {
                mStatus = ITTBLECommand.ITTBLECommandStatus.DiscoveringServicesFailed;
                Log.d("Bluetooth connection", "Discovering Services failed");
                commandStatusDidUpdate(mStatus, "Discovering Services failed", true);
            }
        }
    }

    /**
     * Set by a valid counters read. ITTCountersReadCommand returns it as its response.
     */
    ITTiAlertCountersRecord countersRecord;

    /**
     * Result that subclasses pass to the completion handler on success.
     */
    Object iAlertResponse;

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (characteristic.getUuid().equals(ITTUUID.itt_Counters())) {
                // Invalid counters data triggers another read of the same characteristic. Valid
                // data is forwarded and chains into the device-info read.
                if (ITTiAlertCountersRecord.areCountersDataValid(characteristic.getValue())) {
                    // The cast relies on setPacket storing only advertising packets.
                    countersRecord = ITTiAlertCountersRecord.recordWithData(characteristic.getValue(),(ITTAdvertisingPacketInterface) packet);
                    currentDate = new Date();
                    if(syncDelegate != null)
                        syncDelegate.commandDidReceiveResponseFromPeripheral(this, countersRecord.getRecordData(), ITTIoTMessage.ITTIoTMessageType.ITTIoTMessageTypeCounters);
                    mGatt.readCharacteristic(deviceInfoCharacteristic);
                } else {
                    mGatt.readCharacteristic(countersCharacteristic);
                }
            } else if (characteristic.getUuid().equals(ITTUUID.itt_deviceInfo())) {
                // Invalid device-info data is read again, in the same way as the counters.
                if (ITTDeviceInfoRecord.areDataValid(characteristic.getValue())) {
                    ITTDeviceInfoRecord deviceInfoRecord = ITTDeviceInfoRecord.recordWithData(characteristic.getValue(),(ITTAdvertisingPacketInterface) packet);
                    if(syncDelegate != null)
                        syncDelegate.commandDidReceiveResponseFromPeripheral(this, deviceInfoRecord.getRecordData(), ITTIoTMessage.ITTIoTMessageType.ITTIoTMessageTypeDeviceInfo);
                    handleDeviceInfo(deviceInfoRecord);
                } else {
                    mGatt.readCharacteristic(deviceInfoCharacteristic);
                }
            } else {
                if (characteristic.getUuid().equals(ITTUUID.itt_light_sensitivity())) {

                }
            }
        } else {
            // Any failed read aborts the session, because the update is sent with shouldAbort
            // true.
            mStatus = ITTBLECommand.ITTBLECommandStatus.Disconnected;
            Log.d("Bluetooth connection", "Disconnected after reading failure");
            commandStatusDidUpdate(mStatus, "Disconnected", true);
        }
    }

    /**
     * Chooses one of three outcomes. The device may refuse SDK interaction, the subclass may get
     * its command characteristics, or, with no such characteristics, the command completes at
     * once.
     */
    private void handleDeviceInfo(ITTDeviceInfoRecord deviceInfoRecord) {
        if (!deviceInfoRecord.getAllowsSDKInteraction()) {
            // Inside a compound command the refusal goes to the compound command, which closes the
            // connection. Alone, this command completes with NotAuthorizedToInteract.
            if(isPartOfACompoundCommand()) {
                ((ITTBLECompoundCommand) closeConnectionDelegate).forceCloseConnectionFromPeripheral(device, ITTBLECommandExecutor.ITTBLECommandErrorStatus.NotAuthorizedToInteract);
            } else {
                mStatus = ITTBLECommand.ITTBLECommandStatus.Disconnected;
                commandStatusDidUpdate(mStatus, "Disconnected", false);
                runCompletionCallbackWithError(ITTBLECommandExecutor.ITTBLECommandErrorStatus.NotAuthorizedToInteract, null);
                forceCloseConnection();
            }
        } else {
            if(!commandCharacteristics.isEmpty()) {
                for (BluetoothGattCharacteristic characteristic : commandCharacteristics) {
                    // Each queued characteristic is passed along with the primary service, which
                    // is where all of them were found.
                    didDiscoverCommandCharacteristic(characteristic, mGatt.getService(ITTUUID.itt_iAlertPrimaryService()));
                }
            } else {
                // Without command characteristics, only a counters read has a result, the counters
                // already read. Any other command completes with OperationNotSupported.
                if (this instanceof ITTCountersReadCommand) {
                    notifyIoTDelegateWithData(countersRecord.getRecordData());
                    mStatus = ITTBLECommand.ITTBLECommandStatus.Disconnected;
                    commandStatusDidUpdate(mStatus, "Disconnected", false);
                    runCompletionCallbackWithError(null, countersRecord);
                    closeConnection();
                } else {
                    mStatus = ITTBLECommand.ITTBLECommandStatus.Disconnected;
                    commandStatusDidUpdate(mStatus, "Disconnected", false);
                    runCompletionCallbackWithError(ITTBLECommandExecutor.ITTBLECommandErrorStatus.OperationNotSupported, null);
                    closeConnection();
                }
            }
        }
    }

    /**
     * Null means this service has no command characteristics. Every caller checks for it.
     */
    abstract List<UUID> commandCharacteristicUUIDsForService(UUID serviceUUID);

    abstract List<UUID> commandServicesUUIDs();

    /**
     * Called once device info allows interaction. The subclass starts its own reads or writes from
     * here.
     */
    abstract void didDiscoverCommandCharacteristic(BluetoothGattCharacteristic characteristic, BluetoothGattService service);

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        // A failed write aborts the session. Subclasses call this first and then check for their
        // own successful writes.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            mStatus = ITTBLECommand.ITTBLECommandStatus.Disconnected;
            Log.d("Bluetooth connection", "Disconnected after writing failure");
            commandStatusDidUpdate(mStatus, "Disconnected", true);
        }
    }

    /**
     * Base characteristics of the primary service, whatever the command. The double-brace form
     * builds an anonymous HashMap subclass and fills it in its initializer.
     */
    private static HashMap<UUID, ArrayList<UUID>> initialCharacteristicsForServiceMap = new HashMap<UUID, ArrayList<UUID>>(){{
        ArrayList<UUID> primaryCharacteristicsUUIDs = new ArrayList<>();
        primaryCharacteristicsUUIDs.add(ITTUUID.itt_CTS_UUID());
        primaryCharacteristicsUUIDs.add(ITTUUID.itt_Counters());
        primaryCharacteristicsUUIDs.add(ITTUUID.itt_Brightness());
        primaryCharacteristicsUUIDs.add(ITTUUID.itt_deviceInfo());
        primaryCharacteristicsUUIDs.add(ITTUUID.itt_light_sensitivity());
        put(ITTUUID.itt_iAlertPrimaryService(), primaryCharacteristicsUUIDs);
    }};

    @Override
    public boolean mustBeExecutedLast() {
        return false;
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        // Only the first CTS notification marks the device ready, and later ones are ignored.
        if (characteristic.getUuid().equals(ITTUUID.itt_CTS_UUID()) && !mDidReceiveCTS) {
            mDidReceiveCTS = true;
            mStatus = ITTBLECommand.ITTBLECommandStatus.DeviceReady;
            commandStatusDidUpdate(mStatus, "Device is Ready", false);
            deviceIsReady();
        }
    }

    @Override
    void deviceIsReady() {
        if (!mDidReceiveCTS) {
            mDidReceiveCTS = true;
        }
        mGatt.readCharacteristic(countersCharacteristic);
        mStatus = ITTBLECommand.ITTBLECommandStatus.Receiving;
        commandStatusDidUpdate(mStatus, "Receiving", false);
    }

    @Override
    void setPeripheral(BluetoothDevice peripheral) {
        super.setPeripheral(peripheral);
    }

    @Override
    void setPacket(ITTLEPacket packet) {
        // Other packet types are ignored, so the stored packet is left unchanged.
        if (packet instanceof ITTAdvertisingPacket) {
            super.setPacket(packet);
        }
    }

    @Override
    void setSyncDelegate(ITTIoTSyncDelegate aDelegate) {
        super.setSyncDelegate(aDelegate);
    }

    @Override
    List<UUID> getInterestedServicesUUIDs() {
        // The primary service is appended to the subclass list. For example, an empty list becomes
        // just the primary service.
        List<UUID> result = commandServicesUUIDs();
        if (result == null) {
            result = new ArrayList<>();
        }
        result.add(ITTUUID.itt_iAlertPrimaryService());
        return result;
    }

    @Override
    List<UUID> getInterestedCharacteristicUUIDsForService(UUID serviceUUID) {
        // Forms the union of base and command characteristics through a set, which drops
        // duplicates and does not keep order. For the erase command it gives the 5 base UUIDs plus
        // erase, which is 6.
        Set<UUID> resultSet;
        if (initialCharacteristicsForServiceMap.get(serviceUUID) != null) {
            ArrayList<UUID> initialCharacteristicsUUIDsList = initialCharacteristicsForServiceMap.get(serviceUUID);
            resultSet = new HashSet<>(initialCharacteristicsUUIDsList);
        } else {
            resultSet = new HashSet<>();
        }

        List<UUID> commandCharacteristicForService = commandCharacteristicUUIDsForService(serviceUUID);
        Set<UUID> commandCharacteristicForServiceSet;
        if (commandCharacteristicForService != null) {
            commandCharacteristicForServiceSet = new HashSet<>(commandCharacteristicForService);
        } else {
            commandCharacteristicForServiceSet = new HashSet<>();
        }
        resultSet.addAll(commandCharacteristicForServiceSet);
        List<UUID> result = new ArrayList<>(resultSet);
        return result;
    }

    @Override
    List<UUID> getInterestedDescriptorUUIDsForCharacteristic(UUID characteristicUUID) {
        List<UUID> result = new ArrayList<>();
        return result;
    }

    @Override
    void commandStatusDidUpdate(ITTBLECommand.ITTBLECommandStatus mStatus, String message, boolean shouldAbort) {
        callStatusBlockWithStatus(mStatus);
        if (!disableLogs) {
            Log.d("Bluetooth connection", message);
        }
        if (shouldAbort) {
            runCompletionCallbackWithError(this.mStatus, null);
            forceCloseConnection();
        }
    }

    @Override
    void callStatusBlockWithStatus(ITTBLECommand.ITTBLECommandStatus mStatus) {
        if (commandStatusHandler != null) {
            commandStatusHandler.onITTBLECommandStatusChanged(mStatus);
        }
    }

    @Override
    void runCompletionCallbackWithError(Object error, Object response) {
        if (commandCompletionHandler != null) {
            commandCompletionHandler.onITTBLECommandCompleted(error, response);
        }
    }

    /**
     * Sends raw bytes with no message type, unlike the typed counters and device-info forwards.
     */
    void notifyIoTDelegateWithData(byte[] data) {
        if (syncDelegate != null) {
            syncDelegate.commandDidReceiveResponseFromPeripheral(this, data);
        }
    }

}
