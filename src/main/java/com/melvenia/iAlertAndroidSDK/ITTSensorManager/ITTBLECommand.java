/*
 * Abstract base for the BLE commands that ITTBLECommandExecutor runs. Each command is itself the
 * BluetoothGattCallback of its connection, and subclasses implement discovery, characteristic
 * handling and status and completion reporting through the abstract hooks. The packet, device,
 * MTU, logs, handlers and completion flag live here with package access, so subclasses and the
 * executor set them directly. Before a command runs, it is checked against the packet's sensor
 * family. Once running, it ends through closeConnection or forceCloseConnection, both of which set
 * hasCompleted. A compound command acts as the close delegate for the commands it holds.
 */
package com.melvenia.iAlertAndroidSDK.ITTSensorManager;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattService;

import com.melvenia.ialert.sensor.model.ITTAdvertisingPacket;
import com.melvenia.ialert.sensor.model.ITTLEPacket;
import com.melvenia.ialert.sensor.model.ITTPressureAdvertisingPacket;
import com.melvenia.ialert.sensor.model.ITTiAlert3AdvertisingPacket;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Base of every command that ITTBLECommandExecutor runs. The command is the GATT callback of its
 * own connection; subclasses drive the GATT flow and report through the status, completion,
 * progress and logging handlers. A command counts as completed once it has closed its connection,
 * normally (closeConnection) or forcibly (forceCloseConnection).
 */
public abstract class ITTBLECommand extends BluetoothGattCallback {

    /**
     * Declaration order matters: every status before Connected means "not yet connected", which
     * decides whether a disconnect is retried as a failed connection.
     */
    public enum ITTBLECommandStatus {
        Initial,
        ValidatingRssi,
        ValidatingRssiFailed,
        ValidatingRssiForFirmwareUpdate,
        ValidatingRssiForFirmwareUpdateFailed,
        Connecting,
        FailedToConnect,
        Connected,
        DiscoveringServices,
        DiscoveringServicesFailed,
        DiscoveredServices,
        WaitingForCTS,
        DeviceReady,
        Sending,
        Receiving,
        BusyExecutingRequests,
        AlarmCheckCompleted,
        AutonomousTrendCompleted,
        ManualTrendCompleted,
        ManualFFTComplete,
        AlarmFFTCompleted,
        FluxFFTComplete,
        RunSpeedComplete,
        DidGetManualTrend,
        BulkDataNotDownloaded,
        AccelerationStreamSucceeded,
        AccelerationStreamFailed,
        BootloaderStarted,
        FirmwareUpdateStarted,
        FirmwareUpdateRestarted,
        FirmwareUpdateSucceeded,
        FirmwareUpdateFailed,
        FirmwareUpdateFailedToPair,
        Completed,
        WaitingToClose,
        Disconnected,
        DisconnectedButNotCompleted,
        DisconnectedButNotCompletedServicesNotDiscovered,
        DisconnectedDueToInvalidData
    }

    public interface ITTBLECommandStatusUpdate {
        void onITTBLECommandStatusChanged(ITTBLECommandStatus status);
    }

    /**
     * error is null on success; otherwise an ITTBLECommandErrorStatus, an ITTBLECommandStatus or
     * a list of error statuses.
     */
    public interface ITTBLECommandCompletionHandler {
        void onITTBLECommandCompleted(Object error, Object iAlertResponse);
    }

    public interface ITTBLECommandProgress {
        void onProgressUpdate(int progress);
    }

    public interface ITTBLECommandLoggingHandler {
        void onITTBLECommandLoggingCompleted(String logData);
    }

    /**
     * Told when a command has finished with its connection: the sensor manager closes the link, a
     * compound command moves on to its next command.
     */
    public interface ITTCloseConnectionDelegate {
        void disconnectFromPeripheral(BluetoothDevice peripheral);
    }

    /**
     * Every command starts as Initial. checkDiscoveredServices moves it to
     * DiscoveringServicesFailed when the service list is empty.
     */
    ITTBLECommandStatus mStatus = ITTBLECommandStatus.Initial;
    /**
     * Log lines build up over the command's life and are joined with newlines only when
     * callCommandLoggingHandler runs. Nothing in this class clears them.
     */
    List<String> commandLogs = new ArrayList<>();
    boolean disableLogs;
    boolean didDiscoverServices;
    /**
     * The advertising packet the command was validated against, set through setPacket.
     */
    ITTLEPacket packet;
    Date currentDate;
    BluetoothDevice device;
    ITTIoTSyncDelegate syncDelegate;
    /**
     * Either the sensor manager or an ITTBLECompoundCommand. The instanceof test in
     * isPartOfACompoundCommand decides which way closing goes.
     */
    ITTCloseConnectionDelegate closeConnectionDelegate;
    ITTBLECommandStatusUpdate commandStatusHandler;
    ITTBLECommandCompletionHandler commandCompletionHandler;
    ITTBLECommandProgress commandProgressHandler;
    ITTBLECommandLoggingHandler commandLoggingHandler;
    int mtuSize;
    int requestedMtuSize;
    Long syncDelayInSeconds;
    private boolean keepConnectionAlive;
    /**
     * Both close paths set this, and commandHasCompleted reads it. Only setCommandHasCompleted can
     * reset it.
     */
    private boolean hasCompleted;

    // GATT flow, implemented by each command family

    abstract void discoverServices(BluetoothGatt gatt);

    abstract BluetoothGatt getGatt();

    abstract void setmGatt(BluetoothGatt gatt);

    abstract void handleInterestedCharacteristicsForService(BluetoothGattService service);

    abstract void deviceIsReady();

    abstract List<UUID> getInterestedServicesUUIDs();

    abstract List<UUID> getInterestedCharacteristicUUIDsForService(UUID serviceUUID);

    abstract List<UUID> getInterestedDescriptorUUIDsForCharacteristic(UUID characteristicUUID);

    /**
     * checkDiscoveredServices passes shouldAbort true to ask the subclass to end the command on
     * that status.
     */
    abstract void commandStatusDidUpdate(ITTBLECommandStatus status, String message, boolean shouldAbort);

    abstract void callStatusBlockWithStatus(ITTBLECommandStatus status);

    abstract void runCompletionCallbackWithError(Object error, Object response);

    public abstract boolean mustBeExecutedLast();

    // Validation

    /**
     * A command runs only on a packet of its own sensor family; a compound command checks its
     * items itself. Otherwise InvalidCommandAndPacketCombination is added.
     */
    boolean isCommandValidAndCompatibleWithPacket(List<ITTBLECommandExecutor.ITTBLECommandErrorStatus> errors, ITTLEPacket aPacket) {
        // Delegates to the public overload and only records the error, so callers can collect
        // errors from many commands in one list.
        boolean compatible = isCommandValidAndCompatibleWithPacket(aPacket);
        if (!compatible) {
            errors.add(ITTBLECommandExecutor.ITTBLECommandErrorStatus.InvalidCommandAndPacketCombination);
        }
        return compatible;
    }

    /**
     * The families are tested in this order, so a command that matched two of them would be judged
     * by the first. Any other command, a compound one included, only needs a non-null packet.
     */
    public boolean isCommandValidAndCompatibleWithPacket(ITTLEPacket aPacket) {
        if (this instanceof ITTiAlertCommand) {
            return aPacket instanceof ITTAdvertisingPacket;
        }
        if (this instanceof ITTiAlert3Command) {
            return aPacket instanceof ITTiAlert3AdvertisingPacket;
        }
        if (this instanceof ITTPressureCommand) {
            return aPacket instanceof ITTPressureAdvertisingPacket;
        }
        return aPacket != null;
    }

    /**
     * The commands that read FFTs or TWFs, which the licence may forbid.
     */
    boolean isAnFFTTWFCommand() {
        // Membership is tested with instanceof, so subclasses of these commands count as well. A
        // new FFT or TWF command is covered only once it is added here.
        return this instanceof ITTGetAlarmFFTsAndTWFsCommand
                || this instanceof ITTGetAlarmFFTsCommand
                || this instanceof ITTGetAlarmTWFsCommand
                || this instanceof ITTGetLongFFTCommand
                || this instanceof ITTGetShortFFTCommand
                || this instanceof ITTRequestNewLongFFTCommand
                || this instanceof ITTRequestNewShortFFTCommand
                || this instanceof ITTiAlert3GetAlarmFFTsCommand
                || this instanceof ITTiAlert3GetFluxFFTCommand
                || this instanceof ITTiAlert3GetManualFFTCommand;
    }

    /**
     * An empty service list after discovery fails the command and closes the connection.
     */
    boolean checkDiscoveredServices(BluetoothGatt gatt) {
        List<BluetoothGattService> services = gatt.getServices();
        // A null list fails the same way, and the failure is reported with shouldAbort true.
        if (services == null || services.isEmpty()) {
            mStatus = ITTBLECommandStatus.DiscoveringServicesFailed;
            addCommandLog("Discovering Services failed");
            commandStatusDidUpdate(mStatus, "Discovering Services failed", true);
            return false;
        }
        return true;
    }

    // Connection

    void closeGattClient(BluetoothGatt gatt) {
        // Null-safe, so callers may pass a GATT that was never created.
        if (gatt != null) {
            gatt.close();
        }
    }

    /**
     * Normal end: the delegate takes over the link, unless the connection is to be kept alive.
     */
    void closeConnection() {
        hasCompleted = true;
        // With keep-alive set, a standalone command leaves the link open. Inside a compound
        // command the delegate is always told, so the compound can move on to its next command.
        // hasCompleted is set even when there is no delegate.
        if (closeConnectionDelegate != null && (!keepConnectionAlive || isPartOfACompoundCommand())) {
            closeConnectionDelegate.disconnectFromPeripheral(device);
        }
    }

    /**
     * Ends the command and tears the link down, keep-alive or not. Inside a compound command the
     * compound command's link is closed.
     */
    void forceCloseConnection() {
        hasCompleted = true;
        // Tested first because the compound command is also the close delegate. Forcing closes the
        // compound's whole link instead of handing the link back.
        if (isPartOfACompoundCommand()) {
            ((ITTBLECompoundCommand) closeConnectionDelegate).forceCloseConnection();
        } else if (closeConnectionDelegate != null && device != null) {
            closeConnectionDelegate.disconnectFromPeripheral(device);
        } else {
            // Fallback when there is neither a delegate nor a device: the command's own GATT is
            // disconnected and closed directly.
            BluetoothGatt gatt = getGatt();
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
            }
        }
    }

    boolean isPartOfACompoundCommand() {
        return closeConnectionDelegate instanceof ITTBLECompoundCommand;
    }

    public boolean commandHasCompleted() {
        return hasCompleted;
    }

    /**
     * Lets a command that runs again on the same link (an OTA update after pairing) count as
     * running.
     */
    void setCommandHasCompleted(boolean completed) {
        hasCompleted = completed;
    }

    /**
     * Drops the GATT client's cached services through the framework's hidden refresh method, so
     * the next discovery reads them from the device. False when it cannot be called.
     */
    boolean refreshDeviceCache(BluetoothGatt gatt) {
        try {
            // getMethod finds only public methods. A missing method, a throwing call or a null
            // result that fails to unbox all end in the catch and return false.
            Method refresh = gatt.getClass().getMethod("refresh");
            return (Boolean) refresh.invoke(gatt);
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isKeepConnectionAlive() {
        return keepConnectionAlive;
    }

    // Logs

    void addCommandLog(String log) {
        commandLogs.add(log);
    }

    void callCommandLoggingHandler() {
        if (commandLoggingHandler != null) {
            // The lines are joined with "\n". With no lines logged, the handler still gets an
            // empty string.
            commandLoggingHandler.onITTBLECommandLoggingCompleted(String.join("\n", commandLogs));
        }
    }

    // Accessors

    public void setDisableLogs(boolean disable) {
        disableLogs = disable;
    }

    /**
     * When the last response was read from the sensor.
     */
    Date getCurrentDate() {
        return currentDate;
    }

    BluetoothDevice getPeripheral() {
        return device;
    }

    void setPeripheral(BluetoothDevice peripheral) {
        device = peripheral;
    }

    public ITTLEPacket getPacket() {
        return packet;
    }

    void setPacket(ITTLEPacket aPacket) {
        packet = aPacket;
    }

    void setSyncDelegate(ITTIoTSyncDelegate aDelegate) {
        syncDelegate = aDelegate;
    }

    void setCloseConnectionDelegate(ITTCloseConnectionDelegate aDelegate) {
        closeConnectionDelegate = aDelegate;
    }

    int getMtuSize() {
        return mtuSize;
    }

    void setMtuSize(int aMtuSize) {
        mtuSize = aMtuSize;
    }

    public void setCommandStatusHandler(ITTBLECommandStatusUpdate handler) {
        commandStatusHandler = handler;
    }

    public void setCommandCompletionHandler(ITTBLECommandCompletionHandler handler) {
        commandCompletionHandler = handler;
    }

    public void setCommandProgressHandler(ITTBLECommandProgress handler) {
        commandProgressHandler = handler;
    }

    void setCommandLoggingHandler(ITTBLECommandLoggingHandler handler) {
        commandLoggingHandler = handler;
    }

    /**
     * Responses are handed to the sync delegate this many seconds late; null hands them at once.
     */
    public void setSyncDelayInSeconds(Long seconds) {
        syncDelayInSeconds = seconds;
    }
}
