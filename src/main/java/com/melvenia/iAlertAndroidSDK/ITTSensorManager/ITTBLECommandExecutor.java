/*
 * Runs one BLE command at a time against a peripheral. executeCommand checks the command with the
 * sensor manager and with the command itself, makes it current, asks the manager to connect, and
 * arms a one-minute initial-connection timer and a forty-minute overall timer. The manager then
 * reports back through didConnectPeripheral, didDisconnectPeripheral and
 * didFailToConnectPeripheral, which stop timers, retry failed connections or end the command with
 * an error. cancelCurrentCommand decides whether a new command may replace the current one. Timer
 * tasks run on their own threads and share these fields; only some methods take the static lock.
 */
package com.melvenia.iAlertAndroidSDK.ITTSensorManager;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.melvenia.ialert.sensor.model.ITTLEPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ITTBLECommandExecutor {

    /**
     * Error reasons passed to completion callbacks. This class raises ConnectionClosedByUser,
     * PreviousCommandIsInProgress, TimeOut, ForceTimeOut and ConnectionClosedUnexpectedly itself;
     * others can arrive in the lists filled by canConnectToPeripheral and
     * isCommandValidAndCompatibleWithPacket.
     */
    public enum ITTBLECommandErrorStatus {
        BluetoothNotAvailable,
        OutOfRange,
        AlreadyConnected,
        InvalidPeripheral,
        InvalidTag,
        InvalidThreshold,
        OperationNotSupported,
        InvalidCommandCombination,
        InvalidCommandAndPacketCombination,
        TimeOut,
        ForceTimeOut,
        PreviousCommandIsInProgress,
        ConnectionClosedByUser,
        ConnectionClosedUnexpectedly,
        NotAuthorizedToInteract,
        InvalidAcquisitionRate,
        InvalidAlarmWakeUpInterval,
        FluxSensorIsSaturated,
        SensorHasInsufficientSignal,
        InvalidFluxSensorIsDisabled,
        InvalidNotImplementedInSensor,
        ConnectionNotAllowedWhileOHSIsInFillMode,
        ConnectionNotAllowedOHSBoardIsNotPresent,
        InvalidRssiForOTA,
        InvalidRssiForOTALessPackets,
        InvalidRssi,
        InvalidRssiLessPackets
    }
    /**
     * Reconnect budget, restored on each new command: 30 reconnects after the first attempt, so up
     * to 31 connection attempts in all.
     */
    private static final int numberOfRetries = 30;

    private BluetoothDevice device;
    private ITTBLECommand command;
    /**
     * Command that was current before the latest one; it is passed to connectWithPeripheral along
     * with the new command.
     */
    private ITTBLECommand previousCommand;

    private Timer connectionTimer;
    private Timer forceCloseTimer;
    /**
     * Set by the one-minute timer so that a disconnect arriving afterwards closes the command
     * instead of retrying.
     */
    private boolean didTimeOut;
    private int retries;
    private ITTLEPacket packet;
    private ITTSensorManager sensorManager;
    private String deviceName;
    /**
     * Static, so one lock is shared by every executor instance.
     */
    private static final Object obj = new Object();
    /**
     * Only gates the "Reconnecting" log message; disableITTCommandLogs is only stored here.
     */
    private boolean disableLogs;
    private boolean disableITTCommandLogs;

    ITTBLECommandExecutor() {}

    /**
     * Returns false only when a command is still running and closeAnyConnection is false; the new
     * command then gets PreviousCommandIsInProgress and the running command, its timers and its
     * retries stay as they are. With no current command it returns true. newCommand and
     * targetPeripheral are read only when closeAnyConnection is false.
     */
    boolean cancelCurrentCommand(boolean closeAnyConnection, boolean ignoreKeepAlive, ITTBLECommand newCommand, BluetoothDevice targetPeripheral) {

        boolean retVal = true;

        if (command != null) {

            if (closeAnyConnection) {

                // An unfinished OTA update is force-closed first. If it is still not completed
                // afterwards, the general close below runs for it as well.
                if (command instanceof ITTiAlert3OTAFirmwareUpdateCommand && !command.commandHasCompleted()) {
                    command.addCommandLog("ConnectionClosedByUser");
                    ((ITTiAlert3OTAFirmwareUpdateCommand) command).forceCloseCommand();
                }
                // Close any connection
                if (!command.commandHasCompleted()) {
                    // WaitingToClose is sent before Disconnected, and both come before the error
                    // callback.
                    command.callStatusBlockWithStatus(ITTBLECommand.ITTBLECommandStatus.WaitingToClose);
                    command.callStatusBlockWithStatus(ITTBLECommand.ITTBLECommandStatus.Disconnected);
                    command.addCommandLog(ITTBLECommandErrorStatus.ConnectionClosedByUser.toString());

                    command.runCompletionCallbackWithError(ITTBLECommandErrorStatus.ConnectionClosedByUser, null);
                    command.callCommandLoggingHandler();
                    command.forceCloseConnection();
                } else if (command.isKeepConnectionAlive() && !ignoreKeepAlive) {
                    command.addCommandLog(ITTBLECommandErrorStatus.ConnectionClosedByUser.toString());
                    command.runCompletionCallbackWithError(ITTBLECommandErrorStatus.ConnectionClosedByUser, null);
                    command.callCommandLoggingHandler();
                    command.forceCloseConnection();
                }

            } else if (command.getPeripheral().equals(targetPeripheral)) {

                // Peripheral is the same
                if (command.commandHasCompleted()) {
                    // The result is not used, so a completed command on the same peripheral is
                    // left as it is and retVal stays true.
                    command.isKeepConnectionAlive();
                } else {
                    newCommand.addCommandLog(ITTBLECommandErrorStatus.PreviousCommandIsInProgress.toString());
                    newCommand.runCompletionCallbackWithError(ITTBLECommandErrorStatus.PreviousCommandIsInProgress, null);
                    newCommand.callCommandLoggingHandler();
                    retVal = false;
                }

            } else {

                // A different peripheral was requested. A completed command that kept its
                // connection alive is closed, while one still in progress blocks the new command.
                if (command.commandHasCompleted()) {
                    // The current command is completed
                    if (command.isKeepConnectionAlive()) {
                        command.addCommandLog(ITTBLECommandErrorStatus.ConnectionClosedByUser.toString());
                        command.runCompletionCallbackWithError(ITTBLECommandErrorStatus.ConnectionClosedByUser, null);
                        command.callCommandLoggingHandler();
                        command.forceCloseConnection();
                    }
                } else {
                    newCommand.addCommandLog(ITTBLECommandErrorStatus.PreviousCommandIsInProgress.toString());
                    newCommand.runCompletionCallbackWithError(ITTBLECommandErrorStatus.PreviousCommandIsInProgress, null);
                    newCommand.callCommandLoggingHandler();
                    retVal = false;
                }
            }
        }

        // Timers and the retry state are reset only when replacement is allowed, so rejecting a
        // new command does not disturb a running one.
        if (retVal) {
            if (connectionTimer != null) {
                connectionTimer.cancel();
                connectionTimer.purge();
            }

            if (forceCloseTimer != null) {
                forceCloseTimer.cancel();
                forceCloseTimer.purge();
            }

            retries = 0;
            didTimeOut = false;
        }

        // Clears the stored target, so executeCommandAfterRssiValidation needs a fresh
        // executeCommand call after this.
        if (closeAnyConnection) {
            device = null;
            packet = null;
            sensorManager = null;
        }

        return retVal;
    }

    /**
     * Both checks always run, each filling its own list. If both fail, the manager's errors are
     * reported first. If either check fails with an empty list, no callback runs and false is
     * returned. The device, packet and manager are stored before the checks, even on failure.
     */
    boolean executeCommand(ITTBLECommand newCommand, BluetoothDevice target, ITTLEPacket pack, ITTSensorManager manager) {
        boolean done = false;

        device = target;
        packet = pack;
        newCommand.setPacket(pack);
        sensorManager = manager;
        List<ITTBLECommandErrorStatus> errors = new ArrayList<>();
        boolean canConnect = manager.canConnectToPeripheral(newCommand, target, pack, errors);

        List<ITTBLECommandErrorStatus> eror = new ArrayList<>();
        boolean validCMD = newCommand.isCommandValidAndCompatibleWithPacket(eror, pack);

        if (canConnect && validCMD) {
            previousCommand = command;
            command = newCommand;
            retries = numberOfRetries;
            manager.setConnectedTime();
            newCommand.setPeripheral(target);
            newCommand.setCloseConnectionDelegate(manager);
            // The connection request and timers are started before the Connecting status is sent
            // to the command.
            this.initiateCommand(true);

            newCommand.addCommandLog("Connecting");
            newCommand.callStatusBlockWithStatus(ITTBLECommand.ITTBLECommandStatus.Connecting);

            done = true;
        } else {
            if (!errors.isEmpty()) {
                newCommand.runCompletionCallbackWithError(errors, null);
                newCommand.callCommandLoggingHandler();
            } else if (!eror.isEmpty()) {
                newCommand.runCompletionCallbackWithError(eror, null);
                newCommand.callCommandLoggingHandler();

            }
        }

        return done;
    }

    /**
     * Skips canConnectToPeripheral and reuses the device, packet and manager stored by the latest
     * executeCommand. Only packet compatibility is checked here.
     */
    void executeCommandAfterRssiValidation(ITTBLECommand newCommand) {
        List<ITTBLECommandErrorStatus> errors = new ArrayList<>();
        if (newCommand.isCommandValidAndCompatibleWithPacket(errors,packet)) {
            previousCommand = command;
            command = newCommand;
            retries = numberOfRetries;
            sensorManager.setConnectedTime();
            newCommand.setPeripheral(device);
            newCommand.setCloseConnectionDelegate(sensorManager);
            this.initiateCommand(true);

            newCommand.addCommandLog("Connecting");
            newCommand.callStatusBlockWithStatus(ITTBLECommand.ITTBLECommandStatus.Connecting);
        } else {
            if (!errors.isEmpty()) {
                newCommand.runCompletionCallbackWithError(errors, null);
                newCommand.callCommandLoggingHandler();
            }
        }
    }

    public ITTBLECommand getCurrentCommand() {
        return command;
    }


    /**
     * Clears the timeout flag before connecting so an earlier timeout does not block a retry.
     */
    private void initiateCommand(boolean initTimers) {
        synchronized (obj) {
            // Set did timeout
            didTimeOut = false;

            // Connect
            boolean connected = sensorManager.connectWithPeripheral(device, command, previousCommand);

            // Add timers
            if (initTimers) {
                // If connectWithPeripheral returns false, no one-minute timer is armed and only
                // the forty-minute timer runs.
                initializeConnectionTimers(connected);
            }
        }

    }

    /**
     * Each call replaces any earlier timers. A cancelled java.util.Timer cannot schedule again, so
     * a new Timer is created each time, and purge drops the cancelled tasks.
     */
    private void initializeConnectionTimers(boolean includeConnectionTimer) {
        // Lock
        synchronized (obj) {
            if (connectionTimer != null) {
                connectionTimer.cancel();
                connectionTimer.purge();
            }

            if (includeConnectionTimer) {
                connectionTimer = new Timer();
                connectionTimer.schedule(new TimerTask() {
                    public void run() {
                        didTimeOutConnection();
                    }
                }, 1 * 60 * 1000); // 1min
            }

            if (forceCloseTimer != null) {
                forceCloseTimer.cancel();
                forceCloseTimer.purge();
            }
            forceCloseTimer = new Timer();
            forceCloseTimer.schedule(new TimerTask() {
                public void run() {
                    forceCloseConnection();
                }
            }, 40 * 60 * 1000); // 40min
        }
    }

    /**
     * Runs on the connection timer's thread without taking the lock. It also stops the
     * forty-minute timer, because the command has already ended with TimeOut.
     */
    private void didTimeOutConnection() {
        Log.d("Bluetooth connection", "Initial connection time out");
        // Time out
        didTimeOut = true;
        if (command != null) {
            command.callStatusBlockWithStatus(ITTBLECommand.ITTBLECommandStatus.WaitingToClose);
            command.callStatusBlockWithStatus(ITTBLECommand.ITTBLECommandStatus.Disconnected);
            command.addCommandLog("Time Out");

            command.runCompletionCallbackWithError(ITTBLECommandErrorStatus.TimeOut, null);
            command.callCommandLoggingHandler();
            command.forceCloseConnection();
        }

        if (forceCloseTimer != null) {
            forceCloseTimer.cancel();
            forceCloseTimer.purge();
        }
    }

    /**
     * Clearing retries makes the disconnect that follows go to the closing branch of
     * didDisconnectPeripheral instead of reconnecting.
     */
    private void forceCloseConnection() {
        Log.d("Bluetooth connection", "Overall connection time out");
        // Time out
        retries = 0;

        if (command != null) {
            command.callStatusBlockWithStatus(ITTBLECommand.ITTBLECommandStatus.WaitingToClose);
            command.callStatusBlockWithStatus(ITTBLECommand.ITTBLECommandStatus.Disconnected);
            command.addCommandLog("Force Time Out");

            command.runCompletionCallbackWithError(ITTBLECommandErrorStatus.ForceTimeOut, null);
            command.callCommandLoggingHandler();
            command.forceCloseConnection();
        }
    }

    /**
     * Only the one-minute timer stops here; the forty-minute timer keeps bounding the connected
     * session.
     */
    void didConnectPeripheral() {

        synchronized (obj) {
            if (connectionTimer != null) {
                connectionTimer.cancel();
                connectionTimer.purge();
                Log.d("Bluetooth connection", "Connection Timer Canceled");
            }
        }
    }

    /**
     * Relies on the declaration order of ITTBLECommandStatus: any status declared before Connected
     * counts as a failed connection. For example, with retries at 30 and last status Connecting,
     * retries drops to 29 and a reconnect starts. initiateCommand(false) keeps the original
     * one-minute timer, so that single minute covers all retries.
     */
    void didDisconnectPeripheral(ITTBLECommand.ITTBLECommandStatus lastStatus) {

        // Was it a connection failure?
        if (lastStatus.ordinal() < ITTBLECommand.ITTBLECommandStatus.Connected.ordinal() && retries > 0 && !didTimeOut) {
            retries--;
            if (command != null)
                command.addCommandLog("Reconnecting");
            if (!disableLogs)
            Log.d("Bluetooth connection", "Reconnecting");
            this.initiateCommand(false);
        } else {
            if (command != null) {
                // Cancel the current command
                if (!command.commandHasCompleted()) {
                    command.addCommandLog("Connection Closed Unexpectedly");

                    command.runCompletionCallbackWithError(ITTBLECommandErrorStatus.ConnectionClosedUnexpectedly, null);
                    command.callCommandLoggingHandler();
                }

                // Disconnect
                command.callStatusBlockWithStatus(ITTBLECommand.ITTBLECommandStatus.Disconnected);
                command.forceCloseConnection();
            }

            // Reset
            retries = 0;
            if (connectionTimer != null) {
                connectionTimer.cancel();
                connectionTimer.purge();
            }

            if (forceCloseTimer != null) {
                forceCloseTimer.cancel();
                forceCloseTimer.purge();
            }
        }
    }

    /**
     * Unlike a disconnect, this neither retries nor sends an error completion. The command only
     * sees Disconnected and its logging handler.
     */
    void didFailToConnectPeripheral() {
        if (command != null) {
            command.callStatusBlockWithStatus(ITTBLECommand.ITTBLECommandStatus.Disconnected);
            command.callCommandLoggingHandler();
        }

        // Reset
        retries = 0;

        if (connectionTimer != null) {
            connectionTimer.cancel();
            connectionTimer.purge();
        }

        if (forceCloseTimer != null) {
            forceCloseTimer.cancel();
            forceCloseTimer.purge();
        }
    }

    void setDisableLogs(boolean disableLogs) {
        this.disableLogs = disableLogs;
    }

    void setDisableITTCommandLogs(boolean disableLogs) {
        this.disableITTCommandLogs = disableLogs;
    }
}
