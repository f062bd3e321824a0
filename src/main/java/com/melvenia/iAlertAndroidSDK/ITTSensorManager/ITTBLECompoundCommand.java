/*
 * Runs a list of sensor commands one after another over a single Bluetooth GATT connection, acting
 * as the GATT callback and forwarding each event to the command at the head of the pending list.
 * After connecting it negotiates the MTU for some sensor types, then discovers services and hands
 * the current command its services, connection and MTU. When a child command reports that it is
 * done through the close-connection delegate, it moves to the finished list and the next child
 * starts on the same connection without reconnecting. Children's logs and progress are gathered
 * here, and one completion callback reports the whole run.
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

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Class to handle a collection of commands to be sent to
 * an iAlert peripheral sensor. In order to work, this class
 * must be initialized with at least one command in its array.
 *
 */
public class ITTBLECompoundCommand extends ITTBLECommand implements ITTBLECommand.ITTCloseConnectionDelegate, ITTBLECommand.ITTBLECommandLoggingHandler, ITTBLECommand.ITTBLECommandProgress {

    /**
     * The caller's list itself, not a copy. It keeps the full command order for validation,
     * progress totals and the final log summary.
     */
    private List<ITTBLECommand> commands;

    /**
     * A working copy of the commands. Index 0 is the running command, and an entry is removed each
     * time a child finishes.
     */
    private List<ITTBLECommand> pendingCommands;
    /**
     * Created on first use by getFinishedCommands. Commands are added in completion order, and the
     * list is also passed as the success result.
     */
    private List<ITTBLECommand> finishedCommands;

    /**
     * The connection from the latest connection or discovery callback. Each child receives it
     * before handling its services, so all children share one connection.
     */
    private BluetoothGatt mGatt;

    private ITTBLECompoundCommand() {

        // Private constructor
        mStatus = ITTBLECommandStatus.Initial;
        // Logs are collected here for the whole run. Children's logs are appended through
        // onITTBLECommandLoggingCompleted.
        commandLogs = new ArrayList<>();
        callStatusBlockWithStatus(mStatus);
        if (!disableLogs) Log.d("Bluetooth connection", "Initializing");

        // Records whether discovery succeeded, so a later disconnect can be reported with the
        // matching status.
        didDiscoverServices = false;
    }

    /**
     * Convenience factory method to instantiate a compound
     * command from an array of commands.
     * @param commands command list
     * @return compound command instance
     */
    public static ITTBLECompoundCommand compoundCommandWithCommands(List<ITTBLECommand> commands) {

        // The class relies on at least one command. getCurrentCommand, setPeripheral and setPacket
        // all use the head of the pending list.
        if (commands == null || commands.isEmpty()) {
            throw new IllegalArgumentException("A list of commands has not been provided");
        }

        // Nesting is rejected, so every forwarded callback reaches a plain command.
        for (ITTBLECommand cmd : commands) {
            if (cmd instanceof ITTBLECompoundCommand) {
                throw new IllegalArgumentException("An individual command cannot be " +
                        "a compound command");
            }
        }

        // Create compound wrapper command
        ITTBLECompoundCommand compoundCommand = new ITTBLECompoundCommand();

        // Set commands
        compoundCommand.commands = commands;
        // A copy, so removing finished commands never changes the caller's list or the commands
        // field.
        compoundCommand.pendingCommands = new ArrayList<>(commands);

        // Set wrapper as delegate for all commands
        for (ITTBLECommand cmd : commands) {
            // Routes each child's close request, log output and progress here. This is how a
            // finished child advances the queue through disconnectFromPeripheral.
            cmd.setCloseConnectionDelegate(compoundCommand);
            cmd.setCommandLoggingHandler(compoundCommand);
            cmd.setCommandProgressHandler(compoundCommand);
        }

        return compoundCommand;
    }

    /**
     * Returns true as soon as any child reports itself as that command type, and false if none
     * does.
     */
    boolean containsAnFFTTWFCommand() {

        for (ITTBLECommand command : commands) {
            if (command.isAnFFTTWFCommand()) return true;
        }

        return false;
    }

    /**
     * Collects every error instead of stopping at the first. The result is
     * errorStatuses.isEmpty(), so entries already in the list when it is passed in also make it
     * return false.
     */
    @Override
    boolean isCommandValidAndCompatibleWithPacket(List<ITTBLECommandExecutor.ITTBLECommandErrorStatus> errorStatuses, ITTLEPacket packet) {

        // At most one command that must be executed last is allowed, and it has to be the last one
        int commandCount = 0;
        for (ITTBLECommand command : commands) {
            if (command.mustBeExecutedLast()) {
                commandCount++;
            }
        }

        // For example, two children that must run last add one InvalidCommandCombination here,
        // whatever their positions.
        if (commandCount > 1) {
            // Fail with more than one command that must be executed last
            errorStatuses.add(ITTBLECommandExecutor.ITTBLECommandErrorStatus.InvalidCommandCombination);
        }

        // For example, with [A, B] where only A must run last, the count is 1 but B is the last
        // command, so an error is added.
        if (commandCount == 1) {
            ITTBLECommand lastCommand = commands.get(commands.size() - 1);
            if (!lastCommand.mustBeExecutedLast()) {
                // Fail, if such a command is present in the list, but it is not the last one on it.
                errorStatuses.add(ITTBLECommandExecutor.ITTBLECommandErrorStatus.InvalidCommandCombination);
            }
        }

        // Each child adds its own errors to the shared list, even after an ordering error has been
        // found.
        for (ITTBLECommand command : commands) {
            command.isCommandValidAndCompatibleWithPacket(errorStatuses, packet);
        }

        // Return true if no errors
        return errorStatuses.isEmpty();
    }

    /**
     * Same ordering rules as the collecting version, but it returns false at the first failing
     * check and records no reasons.
     */
    @Override
    public boolean isCommandValidAndCompatibleWithPacket(ITTLEPacket packet) {
        // At most one command that must be executed last is allowed, and it has to be the last one
        int commandCount = 0;
        for (ITTBLECommand command : commands) {
            if (command.mustBeExecutedLast()) {
                commandCount++;
            }
        }

        if (commandCount > 1) {
            // Fail with more than one command that must be executed last
            return false;
        }

        if (commandCount == 1) {
            ITTBLECommand lastCommand = commands.get(commands.size() - 1);
            if (!lastCommand.mustBeExecutedLast()) {
                // Fail, if such a command is present in the list, but it is not the last one on it.
                return false;
            }
        }

        for (ITTBLECommand command : commands) {
            if (!command.isCommandValidAndCompatibleWithPacket(packet)) return false;
        }

        return true;
    }

    /**
     * ITTBLECommand class method as BluetoothGattCallback callback function.
     * @see BluetoothGattCallback
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        // Stored so that the queued children can later be given this same connection.
        mGatt = gatt;

        if (newState == BluetoothProfile.STATE_CONNECTED) {
            if (status == BluetoothGatt.GATT_SUCCESS) {

                // The manager is told about the connection before the MTU request or service
                // discovery starts.
                ITTSensorManager.getInstance().didConnectPeripheral();

                // A high-priority connection is requested for the many transfers the children may
                // make in sequence.
                gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                mStatus = ITTBLECommandStatus.Connected;
                callStatusBlockWithStatus(mStatus);
                if (!disableLogs) Log.d("Bluetooth connection", "Connected");
                addCommandLog("Connected");
                addCommandLog("Mac Address: " + packet.getiAlertID());
                addCommandLog("Activity started at: " + new Date());

                ITTLEPacket.SensorType sensorType = packet.getPeripheralType();
                switch (sensorType) {
                    case iAlert3:
                    case iAlert3Digital:
                    case OHS:
                        // A zero mtuSize means no MTU has been agreed yet, so negotiation starts
                        // at 512. Otherwise the stored size is requested again.
                        if (mtuSize == 0) {
                            requestedMtuSize = 512; // start at 512 and step down in onMtuChanged
                        } else {
                            requestedMtuSize = mtuSize;
                        }
                        // Service discovery for these types waits for onMtuChanged, which starts
                        // it once negotiation settles.
                        boolean bool = gatt.requestMtu(requestedMtuSize);
                        if (!disableLogs) Log.d("Bluetooth connection", String.valueOf(bool));
                        break;
                    default:
                        // Other sensor types skip MTU negotiation and discover services at once.
                        discoverServices(gatt);
                }

            } else {
                mStatus = ITTBLECommandStatus.FailedToConnect;
                Log.d("Bluetooth connection", "Failed to Connect");
                addCommandLog("Failed to Connect");
                // Passing true makes this a final state: it runs the completion callback, flushes
                // logs and force-closes the connection.
                commandStatusDidUpdate(mStatus, "Failed to Connect", true);

                ITTSensorManager.getInstance().didFailToConnectPeripheral();
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

            if (!disableLogs) Log.d("Bluetooth connection", "Disconnected");

            // Relies on the order of the enum constants. Any status declared before Connected
            // means no connection was ever set up, so the client is only closed and no completion
            // is reported.
            if (mStatus.ordinal() < ITTBLECommandStatus.Connected.ordinal()) {
                Log.d("Bluetooth connection", "Disconnected before Connecting");
                addCommandLog("Disconnected before Connecting");
                closeGattClient(gatt);
            } else {
                // A command still pending means the run stopped early. If no command is pending,
                // disconnectFromPeripheral has already reported success, so nothing more is
                // reported here.
                if(getCurrentCommand() != null) {
                    if (didDiscoverServices) {
                        mStatus = ITTBLECommandStatus.DisconnectedButNotCompleted;
                    } else {
                        mStatus = ITTBLECommandStatus.DisconnectedButNotCompletedServicesNotDiscovered;
                    }
                    Log.d("Bluetooth connection", "Disconnected without executing all individual commands");
                    addCommandLog("Disconnected without executing all individual commands");
                    addCommandLog("Disconnected status: " + status);
                    commandStatusDidUpdate(mStatus, "Completed without executing all individual commands", true);
                }
            }

            // The manager is told about every disconnect, with whichever status was last set.
            ITTSensorManager.getInstance().didDisconnectPeripheral(mStatus);
        }
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        super.onMtuChanged(gatt, mtu, status);
        addCommandLog("MTU changed to: " + mtu);
        // Steps down 512, 256, 128, 64, 32 while the granted size differs from the request. For
        // example, asking 512 and receiving 247 leads to a request for 256, then 128. If 128 is
        // then granted, it is stored and discovery starts. At 32, any result is accepted.
        if (requestedMtuSize == 512 && mtu != requestedMtuSize) {
            requestedMtuSize = 256;
            boolean bool = gatt.requestMtu(requestedMtuSize);
            if (!disableLogs) Log.d("Bluetooth connection", String.valueOf(bool));
        } else if (requestedMtuSize == 256 && mtu != requestedMtuSize) {
            requestedMtuSize = 128;
            boolean bool = gatt.requestMtu(requestedMtuSize);
            if (!disableLogs) Log.d("Bluetooth connection", String.valueOf(bool));
        } else if (requestedMtuSize == 128 && mtu != requestedMtuSize) {
            requestedMtuSize = 64;
            boolean bool = gatt.requestMtu(requestedMtuSize);
            if (!disableLogs) Log.d("Bluetooth connection", String.valueOf(bool));
        } else if (requestedMtuSize == 64 && mtu != requestedMtuSize) {
            requestedMtuSize = 32;
            boolean bool = gatt.requestMtu(requestedMtuSize);
            if (!disableLogs) Log.d("Bluetooth connection", String.valueOf(bool));
        } else {
            // The accepted value is kept so handleInterestedCharacteristicsForService can pass it
            // to every child.
            mtuSize = mtu;
            discoverServices(gatt);
        }
    }

    @Override
    void discoverServices(BluetoothGatt gatt) {
        // The status is set after the call returns. A false result ends the whole compound at once
        // with DiscoveringServicesFailed.
        boolean result = gatt.discoverServices();
        mStatus = ITTBLECommandStatus.DiscoveringServices;
        callStatusBlockWithStatus(mStatus);
        if (!disableLogs) Log.d("Bluetooth connection", "Discovering Services");
        addCommandLog("Discovering Services");
        if (!result) {
            mStatus = ITTBLECommandStatus.DiscoveringServicesFailed;
            Log.d("Bluetooth connection", "Discovering Services failed");
            addCommandLog("Discovering Services failed");
            commandStatusDidUpdate(mStatus, "Discovering Services failed", true);
        }
    }

    /**
     * ITTBLECommand class method as BluetoothGattCallback callback function.
     * @see BluetoothGattCallback
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);

        mGatt = gatt;

        if (status == BluetoothGatt.GATT_SUCCESS) {

            didDiscoverServices = true;
            mStatus = ITTBLECommandStatus.DiscoveredServices;
            callStatusBlockWithStatus(mStatus);
            if (!disableLogs) Log.d("Bluetooth connection", "Discovered Services");
            addCommandLog("Discovered Services");

            // Look up the services that will be used
            if (!checkDiscoveredServices(gatt)) {
                // If services were not correctly found, return early.
                return;
            };


            parseServices();

        } else {
            didDiscoverServices = false;
            mStatus = ITTBLECommandStatus.DiscoveringServicesFailed;
            callStatusBlockWithStatus(mStatus);
            Log.d("Bluetooth connection", "Discovering Services failed");
            addCommandLog("Discovering Services failed");
            // Ends the run with the failure status as the error. The current child is also
            // completed through runCompletionCallbackWithError.
            runCompletionCallbackWithError(mStatus, null);
            callCommandLoggingHandler();
            forceCloseConnection();
        }
    }

    /**
     * Asks the current child which services it needs and skips any UUID the connection does not
     * offer. It is called again for each later child after the previous one finishes.
     */
    private void parseServices() {
        for (UUID serviceUUID : getInterestedServicesUUIDs()) {
            BluetoothGattService parseService = mGatt.getService(serviceUUID);
            if (parseService != null && parseService.getUuid() != null) {
                handleInterestedCharacteristicsForService(parseService);
            }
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
    void handleInterestedCharacteristicsForService(BluetoothGattService service) {
        // The child gets the shared connection before touching the service, because it never
        // receives its own connection callbacks.
        getCurrentCommand().setmGatt(mGatt);

        ITTLEPacket.SensorType sensorType = packet.getPeripheralType();

        // If the current command is using a mtuSize then all commands in a compound command will need the same mtuSize
        switch (sensorType) {
            case iAlert3:
            case iAlert3Digital:
            case OHS:
                // Only these types negotiated an MTU in onMtuChanged, so only they pass the agreed
                // size on to the child.
                getCurrentCommand().setMtuSize(mtuSize);
                break;
        }


        getCurrentCommand().handleInterestedCharacteristicsForService(service);

        switch (sensorType) {
            case iAlert3:
            case iAlert3Digital:
            case OHS:
                // Do not call deviceIsReady();
                break;
            default:
                // For other sensor types, deviceIsReady is called only for the second and later
                // children, when at least one has finished. It is not called here for the first
                // child.
                if (getFinishedCommands().size() > 0) {
                    getCurrentCommand().deviceIsReady();
                }
        }
    }

    /**
     * ITTBLECommand class method as BluetoothGattCallback callback function.
     * @see BluetoothGattCallback
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        // A failed read first tells the child without completing it, then completes the whole
        // compound, which runs completion and force-closes.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            mStatus = ITTBLECommandStatus.Disconnected;
            Log.d("Bluetooth connection", "Disconnected after reading failure");
            addCommandLog("Disconnected after reading failure");

            getCurrentCommand().commandStatusDidUpdate(mStatus, "Disconnected", false);

            commandStatusDidUpdate(mStatus, "Disconnected", true);

        } else {
            getCurrentCommand().onCharacteristicRead(gatt, characteristic, status);
        }
    }

    /**
     * ITTBLECommand class method as BluetoothGattCallback callback function.
     * @see BluetoothGattCallback
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);

        // Same failure handling as reads: the child is updated with complete set to false, and the
        // compound ends the run.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            mStatus = ITTBLECommandStatus.Disconnected;
            Log.d("Bluetooth connection", "Disconnected after writing failure");
            addCommandLog("Disconnected after writing failure");

            getCurrentCommand().commandStatusDidUpdate(mStatus, "Disconnected", false);

            commandStatusDidUpdate(mStatus, "Disconnected", true);
        } else {
            getCurrentCommand().onCharacteristicWrite(gatt, characteristic, status);
        }
    }

    /**
     * ITTBLECommand class method as BluetoothGattCallback callback function.
     * @see BluetoothGattCallback
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        // Notifications are forwarded without a status check, because this callback carries none.
        getCurrentCommand().onCharacteristicChanged(gatt, characteristic);
    }

    /**
     * ITTBLECommand class method as BluetoothGattCallback callback function.
     * @see BluetoothGattCallback
     */
    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorRead(gatt, descriptor, status);

        // Descriptor failures follow the same path as characteristic failures but add no command
        // log line.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            mStatus = ITTBLECommandStatus.Disconnected;
            Log.d("Bluetooth connection", "Disconnected after reading failure");
            getCurrentCommand().commandStatusDidUpdate(mStatus, "Disconnected", false);
            commandStatusDidUpdate(mStatus, "Disconnected", true);
        } else {
            getCurrentCommand().onDescriptorRead(gatt, descriptor, status);
        }
    }

    /**
     * ITTBLECommand class method as BluetoothGattCallback callback function.
     * @see BluetoothGattCallback
     */
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);

        if (status != BluetoothGatt.GATT_SUCCESS) {
            mStatus = ITTBLECommandStatus.Disconnected;
            Log.d("Bluetooth connection", "Disconnected after writing failure");
            getCurrentCommand().commandStatusDidUpdate(mStatus, "Disconnected", false);
            commandStatusDidUpdate(mStatus, "Disconnected", true);
        } else {
            getCurrentCommand().onDescriptorWrite(gatt, descriptor, status);
        }
    }

    @Override
    List<UUID> getInterestedServicesUUIDs() {
        // Service and characteristic interest always come from the running child, so parseServices
        // changes what it looks for as the queue advances.
        return getCurrentCommand().getInterestedServicesUUIDs();
    }

    @Override
    List<UUID> getInterestedCharacteristicUUIDsForService(UUID serviceUUID) {
        return getCurrentCommand().getInterestedCharacteristicUUIDsForService(serviceUUID);
    }

    @Override
    List<UUID> getInterestedDescriptorUUIDsForCharacteristic(UUID characteristicUUID) {
        // The compound itself asks for no descriptors.
        return new ArrayList<UUID>();
    }

    public ITTBLECommand getCurrentCommand() {
        // Returns null once every command has finished. Callers that dereference it without
        // checking depend on a command still being pending.
        return pendingCommands.isEmpty() ? null : pendingCommands.get(0);
    }

    private List<ITTBLECommand> getFinishedCommands() {
        if (finishedCommands == null) {
            finishedCommands = new ArrayList<>();
        }
        return finishedCommands;
    }

    public List<ITTBLECommand> getPendingCommands() {
        return pendingCommands;
    }

    /**
     * Only the current child receives the device here. Later children get it in
     * disconnectFromPeripheral, just before they start.
     */
    @Override
    void setPeripheral(BluetoothDevice peripheral) {
        super.setPeripheral(peripheral);

        //Switch the individual commands with setting the device
        getCurrentCommand().setPeripheral(peripheral);
    }

    @Override
    void setPacket(ITTLEPacket packet) {
        super.setPacket(packet);
        // The packet is forwarded in the same way, to the first child now and to each later child
        // when it starts.
        getCurrentCommand().setPacket(packet);
    }

    @Override
    void setSyncDelegate(ITTIoTSyncDelegate delegate) {
        super.setSyncDelegate(delegate);

        // Unlike the device and packet, the sync delegate is given to every child up front.
        for (ITTBLECommand command : commands) {
            command.setSyncDelegate(delegate);
        }
    }

    @Override
    void commandStatusDidUpdate(ITTBLECommand.ITTBLECommandStatus mStatus, String message, boolean complete) {
        callStatusBlockWithStatus(mStatus);
        if (!disableLogs) Log.d("Bluetooth connection", message);

        if (complete) {
            runCompletionCallbackWithError(this.mStatus, null);
            callCommandLoggingHandler();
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
    void runCompletionCallbackWithError(Object error, Object additionalInfo) {
        // The child is completed and its logs are flushed first. On normal completion no child is
        // pending, so this step is skipped.
        if (getCurrentCommand() != null) {
            getCurrentCommand().runCompletionCallbackWithError(error, additionalInfo);
            getCurrentCommand().callCommandLoggingHandler();
        }

        if (error != null) {
            if (getCurrentCommand() != null)
                addCommandLog("Command that failed: " + getCurrentCommand().getClass().getSimpleName() + " inside " + this.getClass().getSimpleName());
            addCommandLog("Command: " + this.getClass().getSimpleName() + " failed with error " + error + " at: " + new Date());
        } else {
            addCommandLog("Command: " + this.getClass().getSimpleName() + " executed successfully at: " + new Date());
        }

        // Adds a summary such as "Compound Command items: A B" for the whole run.
        addCommandLog(getLogMessageForCompoundCommandItems());
        addCommandLog("Activity ended at: " + new Date());

        if (commandCompletionHandler != null) {
            // The outer handler fires last, after the child's completion and the summary logs are
            // in place.
            commandCompletionHandler.onITTBLECommandCompleted(error, additionalInfo);
        }
    }

    @Override
    public void disconnectFromPeripheral(BluetoothDevice peripheral) {

        getFinishedCommands().add(getCurrentCommand());
        getPendingCommands().remove(0);

        if (getCurrentCommand() != null) {
            if (!disableLogs)  Log.d("Running: ", getCurrentCommand().getClass().getSimpleName());

            // Get the Current Command to take the current Peripheral and Packet
            getCurrentCommand().setPeripheral(this.device);
            getCurrentCommand().setPacket(packet);
            onProgressUpdate(0);

            parseServices();

        } else {
            if (!disableLogs) Log.d("Compound Command: ", "complete. Disconnecting from peripheral");
            mStatus = ITTBLECommandStatus.Disconnected;
            // Passing false only reports the status. The success completion below uses a null
            // error and passes the finished commands as the result.
            commandStatusDidUpdate(mStatus, "Disconnected", false);

            runCompletionCallbackWithError(null, getFinishedCommands());

            callCommandLoggingHandler();

            // The connection is closed normally here, unlike the force-close used on every failure
            // path.
            closeConnection();
        }
    }

    @Override
    public boolean mustBeExecutedLast() {
        return false;
    }

    @Override
    public void onITTBLECommandLoggingCompleted(String logData) {
        addCommandLog(logData);
    }

    @Override
    public void onProgressUpdate(int percentage) {
        if (commandProgressHandler != null) {
            // For example, with 4 commands, 1 finished and the current one at 50%, the total is
            // 0.25 + 0.125 = 0.375, reported as 37. Values above 1.0 are capped at 100.
            double percentFinished = (getFinishedCommands().size() * 1.0) / commands.size();
            double percentRunning = (percentage / 100.0) / (commands.size() * 1.0);

            double totalPercent = percentFinished + percentRunning;

            commandProgressHandler.onProgressUpdate((totalPercent > 1.0) ? 100 : (int) (totalPercent * 100));
        }
    }

    @Override
    void deviceIsReady() {

    }

    private String getLogMessageForCompoundCommandItems() {
        StringBuilder sb = new StringBuilder();
        sb.append("Compound Command items:");
        for (int i = 0; i < commands.size(); i++) {
            sb.append(" ").append(commands.get(i).getClass().getSimpleName());
        }
        return sb.toString();
    }

    /**
     * Reports Disconnected to the current child and to this command without completing either. It
     * then completes with additionalInfo as the error and force-closes. A command must still be
     * pending.
     */
    void forceCloseConnectionFromPeripheral(BluetoothDevice device, Object additionalInfo) {
        mStatus = ITTBLECommandStatus.Disconnected;
        getCurrentCommand().commandStatusDidUpdate(mStatus, "Disconnected", false);
        commandStatusDidUpdate(mStatus, "Disconnected", false);

        runCompletionCallbackWithError(additionalInfo, null);

        callCommandLoggingHandler();
        
        forceCloseConnection();
    }

    /**
     * Returns the finished list object itself, so later completions also appear in what the caller
     * holds.
     */
    public List<ITTBLECommand> getiAlertResponse() {
        return getFinishedCommands();
    }

}
