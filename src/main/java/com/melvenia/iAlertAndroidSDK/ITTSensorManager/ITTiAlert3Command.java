/*
 * Base class for commands that run one session against a sensor over a Bluetooth GATT connection
 * and then pass control to a subclass. The session runs in order: connect and request an MTU,
 * stepping down until one is accepted, then discover services and collect the sync-timestamp,
 * system-structure, bulk and, on OHS sensors, OHS characteristics. Next it syncs the clock if
 * needed and reads the system structure. If the sensor is busy it waits on bulk notifications. It
 * may rewrite the notification packet size, resyncs the clock if it drifted, and reads the OHS
 * structure on OHS sensors. Finally it hands each command characteristic to the subclass. All
 * steps share mGatt, the characteristic fields, the parsed structures and mStatus. Failures go
 * through commandStatusDidUpdate, which can finish the command and force the connection closed.
 */
package com.melvenia.iAlertAndroidSDK.ITTSensorManager;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import com.melvenia.ialert.sensor.model.ITTLEPacket;
import com.melvenia.ialert.sensor.model.ITTiAlert3AdvertisingPacket;
import com.melvenia.ialert.sensor.model.ITTiAlert3AdvertisingPacketInterface;
import com.melvenia.ialert.sensor.model.ITTiAlert3CombinedSystemStructure;
import com.melvenia.ialert.sensor.model.ITTiAlert3MiniSystemStructure;
import com.melvenia.ialert.sensor.model.ITTiAlert3MutableSystemStructure;
import com.melvenia.ialert.sensor.model.ITTiAlert3OHSAdvertisingPacket;
import com.melvenia.ialert.sensor.model.ITTiAlert3OHSSystemStructure;
import com.melvenia.ialert.sensor.model.ITTiAlert3SystemStructure;
import com.melvenia.ialert.sensor.model.ParserHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Subclasses supply the extra services and command characteristics they need and act on them in
 * didDiscoverCommandCharacteristic, which runs only after the system structure has been handled
 * or, for the OTA service, right after discovery.
 */
public abstract class ITTiAlert3Command extends ITTBLECommand {
    BluetoothGatt mGatt;
    /**
     * Filled during discovery with the subclass's command characteristics. Each one is later
     * passed to didDiscoverCommandCharacteristic; an empty list means the command ends with the
     * read result or OperationNotSupported.
     */
    List<BluetoothGattCharacteristic> commandCharacteristics = new ArrayList<>();
    /**
     * Both flags are copied from the command queue of a system structure that was busy when first
     * read.
     */
    boolean askedForRunSpeedCalculation = false;
    boolean askedForFluxFFT = false;
    /**
     * A successful write to this characteristic sends the command back to DeviceReady and a fresh
     * system-structure read via onCharacteristicWrite.
     */
    BluetoothGattCharacteristic commandCharacteristic;
    /**
     * Set in handleInterestedCharacteristicsForService. Discovery fails unless the sync-timestamp,
     * system-structure and bulk characteristics are all found, and on OHS sensors the OHS one as
     * well.
     */
    BluetoothGattCharacteristic syncTimestampCharacteristic;
    BluetoothGattCharacteristic systemStructureCharacteristic;
    /**
     * Looked up only for OHS sensors; for other sensor types it is not assigned during discovery.
     */
    BluetoothGattCharacteristic OHSSystemStructureCharacteristic;
    BluetoothGattCharacteristic bulkCharacteristic;
    ITTiAlert3SystemStructure systemStructure;
    ITTiAlert3OHSSystemStructure OHSSystemStructure;
    /**
     * Packet size the sensor currently reports; sensorIsNotBusy compares it with the size proposed
     * for the negotiated mtuSize.
     */
    int notificationPacketSize;
    /**
     * Holds the last system structure accepted without a resync; handleErrorOfBusySensor passes it
     * to the completion handler together with the error.
     */
    Object iAlertResponse;
    /**
     * Statuses already reported from bulk notifications, so each completion flag is reported only
     * once per command.
     */
    List<ITTBLECommandStatus> alreadySentStatuses = new ArrayList<>();

    /**
     * Maps a service UUID to the characteristics requested for it regardless of subclass; the
     * primary service always includes the system structure. Read by
     * getInterestedCharacteristicUUIDsForService.
     */
    private static HashMap<UUID, ArrayList<UUID>> initialCharacteristicsForServiceMap = new HashMap<>();
    static {
        ArrayList<UUID> iAlert3PrimaryServiceCharacteristics = new ArrayList<>();
        iAlert3PrimaryServiceCharacteristics.add(ITTUUID.itt_iAlert3SystemStructure());
        initialCharacteristicsForServiceMap.put(ITTUUID.itt_iAlert3PrimaryService(),iAlert3PrimaryServiceCharacteristics);
    }

    /**
     * commandLogs is created here so that every later addCommandLog call has a list to write to.
     * The Initial status is reported with disconnect false, so nothing is closed.
     */
    ITTiAlert3Command() {
        mStatus = ITTBLECommandStatus.Initial;
        commandLogs = new ArrayList<>();
        commandStatusDidUpdate(mStatus,"Initializing",false);
        didDiscoverServices = false;
    }

    /**
     * The superclass checks run first and a failure there returns at once. Otherwise each check
     * below can add its own error, so the caller may receive both OHS errors together. The OHS
     * casts rely on OHS packets being ITTiAlert3OHSAdvertisingPacket.
     */
    boolean isCommandValidAndCompatibleWithPacket(List<ITTBLECommandExecutor.ITTBLECommandErrorStatus> errors, ITTLEPacket packet) {
        boolean commandIsValidAndCompatible = super.isCommandValidAndCompatibleWithPacket(errors, packet);
        if (!commandIsValidAndCompatible) {
            return false;
        }
        ITTLEPacket.SensorType peripheralType = packet.getPeripheralType();
        boolean sensorNotBusy = true;
        // An OHS sensor in fill mode is rejected unless this is a system-structure write that has
        // requested stop-fill-mode, because only that command can take it out of fill mode.
        if (commandIsValidAndCompatible && peripheralType == ITTLEPacket.SensorType.OHS && ((ITTiAlert3OHSAdvertisingPacket) packet).isInFillMode() && (!(this instanceof com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTiAlert3SystemStructureWriteCommand) || !((com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTiAlert3SystemStructureWriteCommand) this).hasRequestedStopFillMode())) {
            errors.add(ITTBLECommandExecutor.ITTBLECommandErrorStatus.ConnectionNotAllowedWhileOHSIsInFillMode);
            sensorNotBusy = false;
        }
        boolean ohsPresent = true;
        // Writing the OHS structure also needs the advertising packet to report the OHS board as
        // present.
        if (this instanceof com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTiAlert3OHSSystemStructureWriteCommand && peripheralType == ITTLEPacket.SensorType.OHS && !((ITTiAlert3OHSAdvertisingPacket) packet).isOhsPresent()) {
            errors.add(ITTBLECommandExecutor.ITTBLECommandErrorStatus.ConnectionNotAllowedOHSBoardIsNotPresent);
            ohsPresent = false;
        }
        return commandIsValidAndCompatible && sensorNotBusy && ohsPresent;
    }

    /**
     * mGatt is refreshed on every state change so that later steps use the current client.
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        mGatt = gatt;
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                ITTSensorManager.getInstance().didConnectPeripheral();
                // The MTU request that follows answers in onMtuChanged, which drives the rest of
                // the session.
                gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                mStatus = ITTBLECommandStatus.Connected;
                commandStatusDidUpdate(mStatus,"Connected",false);
                addCommandLog("Connected");
                addCommandLog("Mac Address: " + packet.getiAlertID());
                addCommandLog("Activity started at: " + new Date());
                // A zero mtuSize means no size has been negotiated or preset, so negotiation
                // starts at the top of the 512, 256, 128, 64, 32 ladder. A preset size is
                // requested as is.
                if (mtuSize == 0) {
                    requestedMtuSize = 512;

                } else {
                    requestedMtuSize = mtuSize;

                }
                boolean result=gatt.requestMtu(requestedMtuSize);
                if(!disableLogs){
                    Log.d("Bluetooth connection",String.valueOf(result));
                }} else {
                mStatus = ITTBLECommandStatus.FailedToConnect;
                Log.d("Bluetooth connection","Failed to Connect");
                addCommandLog("Failed to Connect");
                commandStatusDidUpdate(mStatus,"Failed to Connect",true);
                ITTSensorManager.getInstance().didFailToConnectPeripheral();
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            if(!disableLogs){
                Log.d("Bluetooth connection","Disconnected");
            }
            // This relies on the enum order: any status declared before Connected means the link
            // never completed, so the client is closed here. Later statuses are left to the
            // manager, which is told the final status either way.
            if (mStatus.ordinal() < ITTBLECommandStatus.Connected.ordinal()) {
                Log.d("Bluetooth connection","Disconnected before Connecting");
                addCommandLog("Disconnected before Connecting");
                closeGattClient(gatt);
            }
            ITTSensorManager.getInstance().didDisconnectPeripheral(mStatus);
        }
    }
    /**
     * The callback's status is not checked; only the reported mtu is compared with the request.
     */
    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        super.onMtuChanged(gatt, mtu, status);
        addCommandLog("MTU changed to: " + mtu);
        // Step down the requested MTU until the peripheral accepts it
        if (requestedMtuSize == 512 && mtu != requestedMtuSize) {
            requestedMtuSize = 256;
            boolean result=gatt.requestMtu(requestedMtuSize);
            if(!disableLogs){
                Log.d("Bluetooth connection",String.valueOf(result));
            }
        } else if (requestedMtuSize == 256 && mtu != requestedMtuSize) {
            requestedMtuSize = 128;
            boolean result=gatt.requestMtu(requestedMtuSize);
            if(!disableLogs){
                Log.d("Bluetooth connection",String.valueOf(result));
            }
        } else if (requestedMtuSize == 128 && mtu != requestedMtuSize) {
            requestedMtuSize = 64;
            boolean result=gatt.requestMtu(requestedMtuSize);
            if(!disableLogs){
                Log.d("Bluetooth connection",String.valueOf(result));
            }
        } else if (requestedMtuSize == 64 && mtu != requestedMtuSize) {
            requestedMtuSize = 32;
            boolean result=gatt.requestMtu(requestedMtuSize);
            if(!disableLogs){
                Log.d("Bluetooth connection",String.valueOf(result));
            }
        } else {
            // mtuSize is later used to propose the notification packet size.
            mtuSize = mtu;
            discoverServices(gatt);
        }
    }

    /**
     * The status becomes DiscoveringServices even if the call fails. A false return then switches
     * to DiscoveringServicesFailed and disconnects. On success, onServicesDiscovered continues the
     * flow.
     */
    void discoverServices(BluetoothGatt gatt) {
        boolean result = gatt.discoverServices();
        mStatus = ITTBLECommandStatus.DiscoveringServices;
        commandStatusDidUpdate(mStatus,"Discovering Services",false);
        addCommandLog("Discovering Services");
        if (!result) {
            mStatus = ITTBLECommandStatus.DiscoveringServicesFailed;
            Log.d("Bluetooth connection","Discovering Services failed");
            addCommandLog("Discovering Services failed");
            commandStatusDidUpdate(mStatus,"Discovering Services failed",true);
        }
    }


    @Override
    public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
        super.onPhyRead(gatt, txPhy, rxPhy, status);
    }

    @Override
    public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
        super.onPhyUpdate(gatt, txPhy, rxPhy, status);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        mGatt = gatt;
        if (status == BluetoothGatt.GATT_SUCCESS) {
            didDiscoverServices = true;
            mStatus = ITTBLECommandStatus.DiscoveredServices;
            callStatusBlockWithStatus(mStatus);
            if(!disableLogs){
                Log.d("Bluetooth connection","Discovered Services");
            }
            addCommandLog("Discovered Services");
            if (!checkDiscoveredServices(gatt)) {
                return;
            }
            // The primary service is appended after the subclass's services, so it is handled
            // last.
            List<UUID> interestedServices = getInterestedServicesUUIDs();
            for (UUID interestedService : interestedServices) {
                BluetoothGattService gattService = gatt.getService(interestedService);
                if (gattService!=null && gattService.getUuid()!=null) {
                    handleInterestedCharacteristicsForService(gattService);
                }
            }
        }else {
            didDiscoverServices = false;
            mStatus = ITTBLECommandStatus.DiscoveringServicesFailed;
            callStatusBlockWithStatus(mStatus);
            Log.d("Bluetooth connection","Discovering Services failed");
            addCommandLog("Discovering Services failed");
            runCompletionCallbackWithError(mStatus, null);
            callCommandLoggingHandler();
            forceCloseConnection();
        }

    }

    BluetoothGatt getGatt() {
        return mGatt;
    }

    /**
     * Replaces the client used by every read, write and notification call in this class.
     */
    void setmGatt(BluetoothGatt gatt) {
        mGatt = gatt;
    }

    public ITTiAlert3SystemStructure getSystemStructure() {
        return systemStructure;
    }

    public ITTiAlert3OHSSystemStructure getOHSSystemStructure() {
        return OHSSystemStructure;
    }

    /**
     * Only the primary and OTA services get any handling here; other service UUIDs fall through
     * both checks.
     */
    void handleInterestedCharacteristicsForService(BluetoothGattService gattService) {
        if (gattService.getUuid().equals(ITTUUID.itt_iAlert3PrimaryService())) {
            List<BluetoothGattCharacteristic> chars = gattService.getCharacteristics();
            if(chars!=null && !chars.isEmpty()){
            // peripheralType is read once so the OHS checks inside the loop and the completeness
            // check use the same value.
            ITTLEPacket.SensorType peripheralType = packet.getPeripheralType();
            for (BluetoothGattCharacteristic characteristic : chars) {
                if (characteristic!=null && characteristic.getUuid() != null && characteristic.getUuid().equals(ITTUUID.itt_iAlert3SyncTimestamp())) {
                    syncTimestampCharacteristic = characteristic;
                }
                if (characteristic!=null && characteristic.getUuid() != null && characteristic.getUuid().equals(ITTUUID.itt_iAlert3SystemStructure())) {
                    systemStructureCharacteristic = characteristic;
                }
                if (characteristic!=null && characteristic.getUuid() != null && characteristic.getUuid().equals(ITTUUID.itt_iAlert3BulkData())) {
                    bulkCharacteristic = characteristic;
                }
                if (peripheralType == ITTLEPacket.SensorType.OHS && characteristic!=null && characteristic.getUuid()!=null && characteristic.getUuid().equals(ITTUUID.itt_iAlert3OHSSystemStructure())) {
                    OHSSystemStructureCharacteristic = characteristic;
                }
                // A characteristic can match both a fixed role above and the subclass's command
                // list, and is then kept in both places.
                if (characteristic!=null && characteristic.getUuid() != null && commandCharacteristicUUIDsForService(gattService.getUuid()) != null && commandCharacteristicUUIDsForService(gattService.getUuid()).contains(characteristic.getUuid())){
                   commandCharacteristics.add(characteristic);
                }
            }
            // An OHS sensor also needs its OHS characteristic; any missing one fails discovery and
            // closes the connection.
            if (syncTimestampCharacteristic == null || systemStructureCharacteristic == null || bulkCharacteristic == null || (peripheralType == ITTLEPacket.SensorType.OHS && OHSSystemStructureCharacteristic == null)) {
                mStatus = ITTBLECommandStatus.DiscoveringServicesFailed;
                Log.d("Bluetooth connection","Discovering Services failed");
                addCommandLog("Discovering Services failed");
                commandStatusDidUpdate(mStatus,"Discovering Services failed",true);
            } else {
                // The next step runs on a Timer thread 10 ms later instead of inside the discovery
                // callback.
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // A true result means a timestamp write is pending; its
                        // onCharacteristicWrite callback then calls deviceIsReady, so no read is
                        // started here.
                        boolean syncSensor = syncSensorIfNeeded();
                        if (!syncSensor) {
                            mStatus = ITTBLECommandStatus.DeviceReady;
                            commandStatusDidUpdate(mStatus, "Device is Ready", false);
                            deviceIsReady();
                        }
                    }
                }, 10);
            }}else {
                mStatus = ITTBLECommandStatus.DiscoveringServicesFailed;
                Log.d("Bluetooth connection","Discovering Services failed");
                addCommandLog("Discovering Services failed");
                commandStatusDidUpdate(mStatus,"Discovering Services failed",true);
            }
        }
        // The OTA service skips the system-structure flow: its command characteristics are handed
        // to the subclass straight away.
        if(gattService.getUuid().equals(ITTUUID.itt_iAlert3OTAUpdateService())){
            List<BluetoothGattCharacteristic> chars = gattService.getCharacteristics();
            if(chars!=null && !chars.isEmpty()) {
                // Clearing drops any command characteristics gathered earlier, so only the OTA
                // ones are dispatched here.
                commandCharacteristics.clear();
                for (BluetoothGattCharacteristic characteristic : chars) {
                    if (characteristic != null && characteristic.getUuid() != null && commandCharacteristicUUIDsForService(gattService.getUuid()) != null && commandCharacteristicUUIDsForService(gattService.getUuid()).contains(characteristic.getUuid())) {
                        commandCharacteristics.add(characteristic);
                    }
                }
                if(!commandCharacteristics.isEmpty()) {
                    for (BluetoothGattCharacteristic cmnCharc : commandCharacteristics) {
                        didDiscoverCommandCharacteristic(cmnCharc, mGatt.getService(ITTUUID.itt_iAlert3OTAUpdateService()));
                    }
                }
            }else{
                mStatus = ITTBLECommandStatus.DiscoveringServicesFailed;
                Log.d("Bluetooth connection","Discovering Services failed");
                addCommandLog("Discovering Services failed");
                commandStatusDidUpdate(mStatus,"Discovering Services failed",true);
            }
        }
    }

    /**
     * The write result comes back in onCharacteristicWrite, which for commandCharacteristic
     * schedules a new system-structure read.
     */
    private void forceUpdate() {
        byte[] forcedUpdateMessage = {0, 0, 0, 0};
        commandCharacteristic.setValue(forcedUpdateMessage);
        mGatt.writeCharacteristic(commandCharacteristic);
        mStatus = ITTBLECommandStatus.Sending;
        commandStatusDidUpdate(mStatus,"Sending",false);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (characteristic!=null && characteristic.getUuid().equals(systemStructureCharacteristic.getUuid())) {
                if (ITTiAlert3SystemStructure.areSystemStructureDataValid(characteristic.getValue())) {
                    currentDate = new Date();
                    systemStructure = ITTiAlert3SystemStructure.recordWithData(characteristic.getValue(), (ITTiAlert3AdvertisingPacketInterface) packet, currentDate);
                    boolean sensorBusy = systemStructure.isSensorBusy();
                    if (!sensorBusy) {
                        addCommandLog("Not Busy when initially read");
                        // A busy sensor that is in start-fill mode is treated as idle when this
                        // write command has asked to stop fill mode, so that command can go on and
                        // send the stop.
                        sensorIsNotBusy();
                    } else if (systemStructure.hasStartFillModeFlagSet() && (this instanceof com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTiAlert3SystemStructureWriteCommand) && ((com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTiAlert3SystemStructureWriteCommand) this).hasRequestedStopFillMode()) {
                        addCommandLog("In Fill mode when initially read");
                        sensorIsNotBusy();

                    } else {
                        addCommandLog("Busy when initially read");
                        addCommandLog("Command queue: " + systemStructure.getCommandQueue().toMap());
                        // While busy, the command waits for bulk notifications.
                        // onCharacteristicChanged calls deviceIsReady once a notification reports
                        // not busy, which reads the structure again.
                        mGatt.setCharacteristicNotification(bulkCharacteristic, true);
                        askedForRunSpeedCalculation = systemStructure.getCommandQueue().getDoRunSpeed();
                        askedForFluxFFT = systemStructure.getCommandQueue().getDoFluxFFT();
                    }
                } else {
                    // DisconnectedDueToInvalidData is reported first without closing. Closing then
                    // happens through the compound command when there is one, or else through a
                    // separate Disconnected update with disconnect true.
                    mStatus = ITTBLECommandStatus.DisconnectedDueToInvalidData;
                    Log.d("Bluetooth connection","Disconnected after reading invalid system structure data");
                    addCommandLog("Disconnected after reading invalid system structure data");
                    commandStatusDidUpdate(mStatus, "Disconnected", false);
                    if (isPartOfACompoundCommand()) {
                        ((ITTBLECompoundCommand) closeConnectionDelegate).addCommandLog("Disconnected after reading invalid system structure data");
                        ((ITTBLECompoundCommand) closeConnectionDelegate).commandStatusDidUpdate(mStatus, "Disconnected", true);
                    } else {
                        mStatus = ITTBLECommandStatus.Disconnected;
                        commandStatusDidUpdate(mStatus,"Disconnected",true);
                    }
                }
            }
            // OHS structures are only parsed when the OHS characteristic was found, which happens
            // only for OHS sensors.
            if (characteristic!=null && OHSSystemStructureCharacteristic!=null && characteristic.getUuid().equals(OHSSystemStructureCharacteristic.getUuid())) {
                if (ITTiAlert3OHSSystemStructure.areSystemStructureDataValid(characteristic.getValue())) {
                    currentDate = new Date();
                    OHSSystemStructure = ITTiAlert3OHSSystemStructure.recordWithData(characteristic.getValue(), (ITTiAlert3AdvertisingPacketInterface) packet, currentDate);
                    handleOHSSystemStructure(OHSSystemStructure);
                } else {
                    mStatus = ITTBLECommandStatus.DisconnectedDueToInvalidData;
                    Log.d("Bluetooth connection","Disconnected after reading invalid OHS system structure data");
                    commandStatusDidUpdate(mStatus,"Disconnected",false);
                    if (isPartOfACompoundCommand()) {
                        ((ITTBLECompoundCommand) closeConnectionDelegate).addCommandLog("Disconnected after reading invalid OHS system structure data");
                        ((ITTBLECompoundCommand) closeConnectionDelegate).commandStatusDidUpdate(mStatus,"Disconnected",true);
                    } else {
                        mStatus = ITTBLECommandStatus.Disconnected;
                        commandStatusDidUpdate(mStatus,"Disconnected",true);
                    }
                }
            }
        } else {
            mStatus = ITTBLECommandStatus.Disconnected;
            Log.d("Bluetooth connection","Disconnected after reading failure");
            addCommandLog("Disconnected after reading failure");
            commandStatusDidUpdate(mStatus,"Disconnected",true);
        }
    }

    /**
     * Called once a read shows the sensor is free. If the sensor's packet size differs from what
     * the negotiated MTU allows, a new structure carrying the proposed size is written. Its write
     * callback then parses the structure and continues to handleSystemStructure. Otherwise the
     * flow continues there directly.
     */
    void sensorIsNotBusy() {
        notificationPacketSize = systemStructure.getNotificationPacketSize();
        if (!disableLogs) {
            System.out.println(systemStructure.toString());
        }
        int proposedNotificationPacketSizeForMTU = systemStructure.getProposedNotificationPacketSizeForMTU(mtuSize);
        if (notificationPacketSize != proposedNotificationPacketSizeForMTU) {
            ITTiAlert3MutableSystemStructure proposedSystemStructure = ITTiAlert3MutableSystemStructure.recordWithPacket((ITTiAlert3AdvertisingPacketInterface) packet);
            proposedSystemStructure.setNotificationPacketSize(proposedNotificationPacketSizeForMTU);
            // The last valid structure is attached to the mutable record built from the
            // advertising packet before its bytes are produced.
            proposedSystemStructure.setLastValidSystemStructure(systemStructure);
            byte[] proposedData = proposedSystemStructure.getRecordData();
            systemStructureCharacteristic.setValue(proposedData);
            mGatt.writeCharacteristic(systemStructureCharacteristic);
            mStatus = ITTBLECommandStatus.Sending;
            commandStatusDidUpdate(mStatus,"Sending",false);
            addCommandLog("Setting notification packet size");
        } else {
            handleSystemStructure(systemStructure);
        }
    }

    /**
     * Returns early when a resync write is started. The write callback calls deviceIsReady, which
     * rereads the structure and comes back here, so processing resumes with the synced structure.
     */
    private void handleSystemStructure(ITTiAlert3SystemStructure systemStructure) {
        boolean sensorNeedsResync = reSyncSensorIfNeeded(systemStructure);
        if (!sensorNeedsResync) {
            iAlertResponse = systemStructure;
            // System-structure write commands never send it. OHS sensors send the combined record
            // later from handleOHSSystemStructure instead of this one.
            if (syncDelegate != null && !((this instanceof ITTiAlert3SystemStructureWriteCommand) || ((ITTiAlert3AdvertisingPacketInterface) packet).isIAlert3OHS())) {
                syncDelegate.commandDidReceiveResponseFromPeripheral(this, systemStructure.getRecordAndExtraInfoData(), ITTIoTMessage.ITTIoTMessageType.ITTIoTMessageTypeiAlert3SystemStructure);
            }
            if (packet.getPeripheralType() != ITTLEPacket.SensorType.OHS) {
                if(!commandCharacteristics.isEmpty()){
                    for (BluetoothGattCharacteristic cmnCharc : commandCharacteristics) {
                        didDiscoverCommandCharacteristic(cmnCharc, mGatt.getService(ITTUUID.itt_iAlert3PrimaryService()));
                    }
                }else if (this instanceof ITTiAlert3SystemStructureReadCommand) {
                    mStatus = ITTBLECommandStatus.Disconnected;
                    commandStatusDidUpdate(mStatus,"Disconnected",false);
                    runCompletionCallbackWithError(null, systemStructure);
                    callCommandLoggingHandler();
                    closeConnection();
                } else {
                    mStatus = ITTBLECommandStatus.Disconnected;
                    commandStatusDidUpdate(mStatus,"Disconnected",false);
                    runCompletionCallbackWithError(ITTBLECommandExecutor.ITTBLECommandErrorStatus.OperationNotSupported, null);
                    closeConnection();
                }
            } else {
                // OHS sensors need a second read before the subclass is involved; it finishes in
                // onCharacteristicRead's OHS branch.
                readOHSSystemStructure();
            }
        }
    }

    boolean reSyncSensorIfNeeded(ITTiAlert3SystemStructure systemStructure) {
        // Drift is the absolute difference in seconds between phone time and the sensor's
        // timestamp. Example: the phone reads 5000 s and the sensor 4930 s, a drift of 70. That is
        // above 60, so on revision 9 or later the current time is written. A drift of exactly 60
        // does not trigger a resync.
        long iAlertTimestamp = Math.abs(System.currentTimeMillis() / 1000 - systemStructure.getUnixTimestamp());
        if (iAlertTimestamp > 60 && packet.getHardwareSoftwareRevision() >= 9) {
            // The current Unix time in seconds is cast to int and encoded as 32-bit little-endian,
            // the same format syncSensorIfNeeded uses.
            byte[] data = ParserHelper.encodeLittleEndian32Bit((int) (System.currentTimeMillis() / 1000));
            syncTimestampCharacteristic.setValue(data);
            mGatt.writeCharacteristic(syncTimestampCharacteristic);
            addCommandLog("Resyncing sensor");
            return true;
        }
        return false;
    }

    void readOHSSystemStructure() {
        mGatt.readCharacteristic(OHSSystemStructureCharacteristic);
        mStatus = ITTBLECommandStatus.Receiving;
        commandStatusDidUpdate(mStatus,"Receiving",false);
    }

    /**
     * The delegate gets the combined main and OHS record unless this is either system-structure
     * write command. It then follows the same dispatch as the non-OHS path in
     * handleSystemStructure.
     */
    private void handleOHSSystemStructure(ITTiAlert3OHSSystemStructure OHSSystemStructure) {
        if (syncDelegate != null && !((this instanceof com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTiAlert3SystemStructureWriteCommand) || (this instanceof com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTiAlert3OHSSystemStructureWriteCommand))) {
            syncDelegate.commandDidReceiveResponseFromPeripheral(this, ITTiAlert3CombinedSystemStructure.getRecordAndExtraInfoData(systemStructure, OHSSystemStructure), ITTIoTMessage.ITTIoTMessageType.ITTIoTMessageTypeiAlert3SystemStructure);
        }
        if(!commandCharacteristics.isEmpty()){
            for (BluetoothGattCharacteristic cmnCharc : commandCharacteristics) {
                didDiscoverCommandCharacteristic(cmnCharc, mGatt.getService(ITTUUID.itt_iAlert3PrimaryService()));
            }
        }else if (this instanceof ITTiAlert3SystemStructureReadCommand) {
            mStatus = ITTBLECommandStatus.Disconnected;
            commandStatusDidUpdate(mStatus,"Disconnected",false);
            // A read command completes with the main system structure; the OHS structure reaches
            // the caller only through the combined delegate record.
            runCompletionCallbackWithError(null, systemStructure);
            closeConnection();
        } else {
            mStatus = ITTBLECommandStatus.Disconnected;
            commandStatusDidUpdate(mStatus,"Disconnected",false);
            runCompletionCallbackWithError(ITTBLECommandExecutor.ITTBLECommandErrorStatus.OperationNotSupported, null);
            closeConnection();
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (characteristic!=null && commandCharacteristic!=null && characteristic.getUuid().equals(commandCharacteristic.getUuid())) {
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        mStatus = ITTBLECommandStatus.DeviceReady;
                        commandStatusDidUpdate(mStatus,"Device is Ready",false);
                        deviceIsReady();
                    }
                }, 10);
            } else if (characteristic!=null && characteristic.getUuid().equals(syncTimestampCharacteristic.getUuid())) {
                //Sync timestamp then read system structure
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        mStatus = ITTBLECommandStatus.DeviceReady;
                        commandStatusDidUpdate(mStatus,"Device is Ready",false);
                        deviceIsReady();
                    }
                }, 10);
            } else if (characteristic!=null && characteristic.getUuid().equals(systemStructureCharacteristic.getUuid())) {
                // The written characteristic's value is parsed as the new structure, so
                // notificationPacketSize now takes the value just proposed.
                currentDate = new Date();
                systemStructure = ITTiAlert3SystemStructure.recordWithData(characteristic.getValue(), (ITTiAlert3AdvertisingPacketInterface) packet, currentDate);
                notificationPacketSize = systemStructure.getNotificationPacketSize();
                handleSystemStructure(systemStructure);
            }
        } else {
            mStatus = ITTBLECommandStatus.Disconnected;
            Log.d("Bluetooth connection","Disconnected after writing failure");
            addCommandLog("Disconnected after writing failure");
            commandStatusDidUpdate(mStatus,"Disconnected",true);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        if (characteristic!=null && characteristic.getUuid().equals(bulkCharacteristic.getUuid())) {
            if (bulkCharacteristic.getValue().length == 10) {
                boolean busy;
                ITTiAlert3MiniSystemStructure miniSystemStructure = ITTiAlert3MiniSystemStructure.recordWithData(bulkCharacteristic.getValue(), (ITTiAlert3AdvertisingPacket) packet);
                busy = miniSystemStructure.isSensorBusy();
                if (!busy) {
                    addCommandLog("Not Busy");
                    // Notifications are switched off before the full structure is read again, so
                    // the busy-wait loop ends here.
                    mGatt.setCharacteristicNotification(bulkCharacteristic, false);
                    deviceIsReady();
                } else {
                    mStatus=ITTBLECommandStatus.BusyExecutingRequests;
                    // The first completion flag not yet reported wins, in this order: alarm check,
                    // autonomous trend, manual trend, manual FFT, alarm FFT, flux FFT, run speed.
                    // Example: alarm check and manual FFT both set gives AlarmCheckCompleted, the
                    // next notification gives ManualFFTComplete, and then BusyExecutingRequests.
                    if(miniSystemStructure.getResponseFlags().getAlarmCheckComplete() && !alreadySentStatuses.contains(ITTBLECommandStatus.AlarmCheckCompleted)){
                        mStatus=ITTBLECommandStatus.AlarmCheckCompleted;
                    }else if(miniSystemStructure.getResponseFlags().getAutonomousTrendComplete() && !alreadySentStatuses.contains(ITTBLECommandStatus.AutonomousTrendCompleted)){
                        mStatus=ITTBLECommandStatus.AutonomousTrendCompleted;
                    }else if(miniSystemStructure.getResponseFlags().getManualTrendComplete() && !alreadySentStatuses.contains(ITTBLECommandStatus.ManualTrendCompleted)){
                        mStatus=ITTBLECommandStatus.ManualTrendCompleted;
                    }else if(miniSystemStructure.getResponseFlags().getManualFFTComplete() && !alreadySentStatuses.contains(ITTBLECommandStatus.ManualFFTComplete)){
                        mStatus=ITTBLECommandStatus.ManualFFTComplete;
                    }else if(miniSystemStructure.getResponseFlags().getAlarmFFTComplete() && !alreadySentStatuses.contains(ITTBLECommandStatus.AlarmFFTCompleted)){
                        mStatus=ITTBLECommandStatus.AlarmFFTCompleted;
                    }else if(miniSystemStructure.getResponseFlags().getFluxFFTComplete() && !alreadySentStatuses.contains(ITTBLECommandStatus.FluxFFTComplete)){
                        mStatus=ITTBLECommandStatus.FluxFFTComplete;
                    }else if(miniSystemStructure.getResponseFlags().getRunSpeedComplete() && !alreadySentStatuses.contains(ITTBLECommandStatus.RunSpeedComplete)){
                        mStatus=ITTBLECommandStatus.RunSpeedComplete;
                    }
                    // BusyExecutingRequests is also added when no flag is new; the lookups above
                    // only test completion statuses.
                    alreadySentStatuses.add(mStatus);
                    addCommandLog("Busy");
                    addCommandLog("Command queue: " + miniSystemStructure.getCommandQueue().toMap());
                    commandStatusDidUpdate(mStatus,"Busy",false);
                }
            }
        }
    }

    /**
     * Syncing is needed when the advertising packet shows no completed time sync and the hardware
     * and software revision is 9 or more. A true return tells the caller to wait for the write
     * callback instead of reading.
     */
    boolean syncSensorIfNeeded() {
        boolean needsToBeSynced = !((ITTiAlert3AdvertisingPacket) packet).isTimeSyncDone();
        if (needsToBeSynced && (packet.getHardwareSoftwareRevision() >= 9)) {
            mStatus = ITTBLECommandStatus.Sending;
            commandStatusDidUpdate(mStatus,"Sending",false);
            addCommandLog("Syncing sensor");
            byte[] timestamp = ParserHelper.encodeLittleEndian32Bit((int) (System.currentTimeMillis() / 1000));
            syncTimestampCharacteristic.setValue(timestamp);
            mGatt.writeCharacteristic(syncTimestampCharacteristic);
            return true;
        }
        return false;
    }

    /**
     * Common re-entry point: every path that needs a fresh structure reads it here, and the result
     * arrives in onCharacteristicRead.
     */
    void deviceIsReady() {
        mGatt.readCharacteristic(systemStructureCharacteristic);
        mStatus = ITTBLECommandStatus.Receiving;
        commandStatusDidUpdate(mStatus,"Receiving",false);
    }

    /**
     * Stops the busy-wait notifications, reports the error along with the last accepted structure,
     * then reads the structure again so the flow can go on.
     */
    void handleErrorOfBusySensor(ITTBLECommandExecutor.ITTBLECommandErrorStatus errorStatus) {
        mGatt.setCharacteristicNotification(bulkCharacteristic, false);
        runCompletionCallbackWithError(errorStatus, iAlertResponse);
        deviceIsReady();
    }

    void setPeripheral(BluetoothDevice peripheral) {
        super.setPeripheral(peripheral);
    }

    /**
     * Packets that are not ITTiAlert3AdvertisingPacket are dropped and the current packet stays as
     * it is; the casts in this class depend on that.
     */
    void setPacket(ITTLEPacket packet) {
        if (packet instanceof ITTiAlert3AdvertisingPacket) {
            super.setPacket(packet);
        }
    }

    void setSyncDelegate(ITTIoTSyncDelegate syncDelegate) {
        super.setSyncDelegate(syncDelegate);
    }

    abstract List<UUID> commandServicesUUIDs();

    /**
     * A null list from the subclass becomes a list holding only the primary service; otherwise the
     * primary service is appended to the list that was returned.
     */
    List<UUID> getInterestedServicesUUIDs() {
        List<UUID> commandServices = commandServicesUUIDs();
        if (commandServices == null) {
            commandServices = new ArrayList<>();
        }
        commandServices.add(ITTUUID.itt_iAlert3PrimaryService());
        return commandServices;
    }

    abstract List<UUID> commandCharacteristicUUIDsForService(UUID service);

    /**
     * Joins the fixed characteristics for the service with the subclass's list, removing
     * duplicates through the HashSet. Order is not kept. Example: for the primary service, a
     * subclass list of the system structure plus one more UUID gives those two UUIDs once each.
     */
    List<UUID> getInterestedCharacteristicUUIDsForService(UUID service) {
        HashSet<UUID> characteristicUUIDs = new HashSet<>();
        ArrayList<UUID> initialCharacteristicsForService = initialCharacteristicsForServiceMap.get(service);
        if (initialCharacteristicsForService != null) {
            characteristicUUIDs.addAll(initialCharacteristicsForService);
        }
        List<UUID> commandCharacteristicUUIDsForService = commandCharacteristicUUIDsForService(service);
        HashSet<UUID> commandCharacteristicUUIDsForServiceSet = new HashSet<>();
        if (commandCharacteristicUUIDsForService != null) {
            commandCharacteristicUUIDsForServiceSet.addAll(commandCharacteristicUUIDsForService);
        }
        characteristicUUIDs.addAll(commandCharacteristicUUIDsForServiceSet);
        return new ArrayList<>(characteristicUUIDs);
    }

    List<UUID> getInterestedDescriptorUUIDsForCharacteristic(UUID characteristic) {
        return new ArrayList<>();
    }

    abstract void didDiscoverCommandCharacteristic(BluetoothGattCharacteristic characteristic, BluetoothGattService service);

    /**
     * disconnect true ends the command: completion with mStatus as the error, then the logging
     * handler, then force-close. Callers set mStatus before calling so that the reported and
     * stored status match.
     */
    void commandStatusDidUpdate(ITTBLECommandStatus  status, String infoMessage, boolean disconnect) {
        callStatusBlockWithStatus(status);
        if (!disableLogs) {
            Log.d("Bluetooth connection", infoMessage);
        }
        if(disconnect){
            runCompletionCallbackWithError(mStatus, null);
            callCommandLoggingHandler();
            forceCloseConnection();
        }
    }

    void callStatusBlockWithStatus(ITTBLECommandStatus status){
        if(commandStatusHandler!=null){
            commandStatusHandler.onITTBLECommandStatusChanged(status);
        }
    }

    /**
     * error is either a command status or an error status. Null means success, and the log line is
     * chosen on that basis before the handler, if set, is called.
     */
    void runCompletionCallbackWithError(Object error, Object iAlertResponse) {
        if (error != null) {
            addCommandLog("Command: " + getClass().getSimpleName() + " failed with error " + error + " at: " + new Date());
        } else {
            addCommandLog("Command: " + getClass().getSimpleName() + " executed successfully at: " + new Date());
        }
        addCommandLog("Activity ended at: " + new Date());

        if(commandCompletionHandler!=null){
            commandCompletionHandler.onITTBLECommandCompleted(error,iAlertResponse);
        }
    }

    /**
     * With no delay set, the delegate is called at once. Otherwise it is called on a Timer thread
     * after syncDelayInSeconds × 1000 ms, for example 2 s gives 2000 ms. currentDate is refreshed
     * and the delegate is checked for null only when that timer fires.
     */
    void notifyIoTDelegateWithData(byte[] data) {
        if (syncDelayInSeconds == null) {
            if (syncDelegate != null) {
                syncDelegate.commandDidReceiveResponseFromPeripheral(this, data);
            }
        } else {
            new Timer().schedule(new TimerTask() {
                @Override
                public void run () {
                    currentDate = new Date();
                    if (syncDelegate != null) {
                        syncDelegate.commandDidReceiveResponseFromPeripheral(ITTiAlert3Command.this, data);
                    }
                }
            }, syncDelayInSeconds.longValue() * 1000L);
        }
    }

    public boolean mustBeExecutedLast(){
        return false;
    }
}
