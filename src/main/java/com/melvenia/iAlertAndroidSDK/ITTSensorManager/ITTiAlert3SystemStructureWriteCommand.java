/*
 * Writes a mutable iAlert3 system structure to the sensor over BLE, waits until the sensor is no
 * longer busy, then reads the resulting structure back and hands it to the completion callback.
 * Discovering the system structure characteristic triggers the write and turns on notifications
 * for the bulk data characteristic of the same service. The write acknowledgement, or later
 * 10-byte bulk notifications, report whether the sensor is busy, and the first not-busy signal
 * triggers a read. A valid read cancels any pending fill-mode timer, forwards the data to the IoT
 * delegate and closes with success. The lock field guards the one-shot fill-mode timer, which the
 * notification and read callbacks share.
 */
package com.melvenia.iAlertAndroidSDK.ITTSensorManager;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.melvenia.ialert.sensor.model.ITTLEPacket;
import com.melvenia.ialert.sensor.model.ITTiAlert3AdvertisingPacket;
import com.melvenia.ialert.sensor.model.ITTiAlert3AdvertisingPacketInterface;
import com.melvenia.ialert.sensor.model.ITTiAlert3CombinedSystemStructure;
import com.melvenia.ialert.sensor.model.ITTiAlert3MiniSystemStructure;
import com.melvenia.ialert.sensor.model.ITTiAlert3MutableSystemStructure;
import com.melvenia.ialert.sensor.model.ITTiAlert3SystemStructure;
import com.melvenia.ialert.sensor.model.ITTiAlert3TrendRecord;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Command to handle System Structure request for writing
 */

public class ITTiAlert3SystemStructureWriteCommand extends ITTiAlert3Command {

    /**
     * Supplied by the caller and never null after construction; its command queue decides which
     * request flags this command captures.
     */
    private ITTiAlert3MutableSystemStructure systemStructureToWrite; // to write
    // a system structure

    BluetoothGattCharacteristic systemStructureCharacteristic,
        bulkCharacteristic;

    /**
     * Cached result of getLastTrendRecord; it stays null until a manual-trend-only request has a
     * read structure to build from.
     */
    private ITTiAlert3TrendRecord lastTrendRecord; // last trend record to fill

    /**
     * Copied once in the constructor, so later changes to the command queue are not reflected
     * here.
     */
    private boolean hasRequestedDoManualTrendOnly;
    /**
     * Read from the command queue when the characteristic is discovered, not in the constructor;
     * it drives the write log text and the revision-based success rule in
     * runCompletionCallbackWithError.
     */
    private boolean hasRequestedDoManualFFT;
    private boolean hasRequestedStopFillMode;
    
    boolean askedForRunSpeedCalculation = false;
    boolean askedForFluxFFT = false;
    /**
     * Statuses already reported from bulk notifications, so each completion status is reported at
     * most once; BusyExecutingRequests is appended on every fallback and may appear many times.
     */
    List<ITTBLECommandStatus> alreadySentStatuses = new ArrayList<ITTBLECommandStatus>();
    /**
     * Guards closeCommandTimer and hasDisconnectedAfterStartFillModeSet, which the notification
     * callback sets and the read callback cancels.
     */
    private final Object lock = new Object();
    /**
     * Makes the start-fill-mode path force a read and schedule its timer only once per command.
     */
    private boolean hasDisconnectedAfterStartFillModeSet = false;

    private Timer closeCommandTimer;

    public ITTiAlert3SystemStructureWriteCommand(
            ITTiAlert3MutableSystemStructure structure) {

        // A null structure is rejected at once, because every later step reads its command queue.
        if (structure == null) {
            throw new IllegalArgumentException("SystemStructure cannot be null");
        }

        systemStructureToWrite = structure;

        hasRequestedDoManualTrendOnly = systemStructureToWrite
                .getMutableCommandQueue().hasRequestedDoManualTrendOnly();
        hasRequestedStopFillMode = systemStructureToWrite.getMutableCommandQueue().hasRequestedStopFillMode();
    }

    @Override
    boolean isCommandValidAndCompatibleWithPacket(List<ITTBLECommandExecutor.ITTBLECommandErrorStatus> errors, ITTLEPacket peripheralToCheckCompatibility){
        // Base checks run first; if they fail, false is returned without adding the flux error.
        boolean superResults = super.isCommandValidAndCompatibleWithPacket(errors, peripheralToCheckCompatibility);

        if(!superResults){
            return false;
        }

        boolean fluxIsPresentForCommandRequestingFluxSensor = true;

        // The cast assumes the packet is an iAlert3 advertising packet; a sensor without flux
        // cannot serve a queue that asks for a flux-dependent command, so
        // InvalidNotImplementedInSensor is added to errors.
        if(((ITTiAlert3AdvertisingPacket)peripheralToCheckCompatibility).isIAlert3WithoutFlux()
                && systemStructureToWrite.getMutableCommandQueue().hasRequestedAFluxSensorRequiredCommand()){
            errors.add(ITTBLECommandExecutor.ITTBLECommandErrorStatus.InvalidNotImplementedInSensor);
            fluxIsPresentForCommandRequestingFluxSensor = false;
        }

        return superResults && fluxIsPresentForCommandRequestingFluxSensor;
    }

    @Override
    public boolean isCommandValidAndCompatibleWithPacket(ITTLEPacket peripheralToCheckCompatibility) {
        boolean superResults = super.isCommandValidAndCompatibleWithPacket(peripheralToCheckCompatibility);

        if(!superResults){
            return false;
        }

        boolean fluxIsPresentForCommandRequestingFluxSensor = true;

        // Same flux rule as the overload that collects errors, but the reason for failing is not
        // recorded.
        if(((ITTiAlert3AdvertisingPacket)peripheralToCheckCompatibility).isIAlert3WithoutFlux()
                && systemStructureToWrite.getMutableCommandQueue().hasRequestedAFluxSensorRequiredCommand()){
            fluxIsPresentForCommandRequestingFluxSensor = false;
        }

        return superResults && fluxIsPresentForCommandRequestingFluxSensor;
    }

    @Override
    List<UUID> commandServicesUUIDs() {
        // Assign the services
        List<UUID> services = new ArrayList<UUID>();

        return services;
    }

    @Override
    List<UUID> commandCharacteristicUUIDsForService(UUID service) {
        // Only the iAlert3 primary service yields the system structure characteristic; any other
        // service, or null, gives null rather than an empty list.
        if ((service != null) && service.equals(ITTUUID
                .itt_iAlert3PrimaryService())) {
            List<UUID> characteristics = new ArrayList<UUID>();

            characteristics
                    .add(ITTUUID.itt_iAlert3SystemStructure());

            return characteristics;
        }

        return null;
    }

    @Override
    void didDiscoverCommandCharacteristic(BluetoothGattCharacteristic characteristic,
                                          BluetoothGattService service) {

        systemStructureCharacteristic = characteristic;
        
        // Taken at discovery time rather than in the constructor, so queue changes made in between
        // are included.
        hasRequestedDoManualFFT = systemStructureToWrite.getMutableCommandQueue().hasRequestedDoManualFFT();

        // write system structure and wait to be not busy
        bulkCharacteristic = service
                .getCharacteristic(ITTUUID.itt_iAlert3BulkData());

        // register for indications
        mGatt.setCharacteristicNotification(bulkCharacteristic, true);

        // write
        systemStructureToWrite.setLastValidSystemStructure(systemStructure);


        systemStructureCharacteristic.setValue(systemStructureToWrite
                .getRecordData());
        askedForRunSpeedCalculation = systemStructureToWrite.getCommandQueue().getDoRunSpeed();
        askedForFluxFFT = systemStructureToWrite.getCommandQueue().getDoFluxFFT();
        mGatt.writeCharacteristic(systemStructureCharacteristic);

        mStatus = ITTBLECommandStatus.Sending;
        commandStatusDidUpdate(mStatus, "Sending", false);
        addCommandLog("Writing system structure with " + (hasRequestedDoManualFFT ? "new FFT" : "no new FFT") + " at: " + new Date());
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt,
                                      BluetoothGattCharacteristic characteristic, int status) {

        // Until discovery has stored the characteristic, every write callback is handled by the
        // base class.
        if (this.systemStructureCharacteristic == null) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            return;
        }

        // Failed writes are left to the base class; a successful write is only acted on when a
        // structure is already held and the UUID matches.
        if (status == BluetoothGatt.GATT_SUCCESS) {

            // write system structure and wait to be not busy
            if ((systemStructure != null)
                    && characteristic
                    .getUuid()
                    .equals(systemStructureCharacteristic
                            .getUuid())) {
                currentDate = new Date();

                // Parses the characteristic's value with the advertising packet and the time just
                // taken; the result replaces both systemStructure and iAlertResponse.
                ITTiAlert3SystemStructure response = ITTiAlert3SystemStructure
                        .recordWithData(characteristic.getValue(),
                                (ITTiAlert3AdvertisingPacketInterface)packet, currentDate);

                // update system structure
                if(!disableLogs) {
                    Log.d("Bluetooth connection", "Did Write System Structure: "+response.toString());
                }
                systemStructure = response;
                iAlertResponse = response;

                addCommandLog("Did Write system structure at: " + new Date());
                // if not busy, execute commands
                if (!response.isSensorBusy()) {
                    if(!disableLogs) {
                        Log.d("Bluetooth connection", "Did Write System Structure: is not busy");
                    }
                    sensorIsNotBusyAfterWriting();

                } else {
                    if(!disableLogs) {
                        Log.d("Bluetooth connection", "Did Write System Structure: is busy");
                    }
                    addCommandLog("Busy");
                    addCommandLog("Command queue: " + systemStructure.getCommandQueue().toMap());
                }
            }
        } else {
            super.onCharacteristicWrite(gatt, characteristic, status);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt,
                                        BluetoothGattCharacteristic characteristic) {

        // Until discovery has stored the bulk characteristic, notifications are handled by the
        // base class.
        if (this.bulkCharacteristic == null) {
            super.onCharacteristicChanged(gatt, characteristic);
            return;
        }

        // Only 10-byte values on the bulk characteristic are parsed as mini structures; other
        // notifications are ignored.
        if (characteristic.getUuid().equals(bulkCharacteristic.getUuid())
                && (bulkCharacteristic.getValue().length == 10)) {

                    ITTiAlert3MiniSystemStructure miniStructure = ITTiAlert3MiniSystemStructure.recordWithData(bulkCharacteristic.getValue(),
                            (ITTiAlert3AdvertisingPacket) packet);
                    // Three outcomes: not busy starts the read; busy with the start-fill-mode flag
                    // takes the one-shot fill-mode path; otherwise busy progress is reported.
                    if (!miniStructure.isSensorBusy()) {
                        sensorIsNotBusyAfterWriting();
                    } else if(miniStructure.hasStartFillModeFlagSet()){
                        synchronized (lock) {
                            // The first fill-mode notification forces a read at once and schedules
                            // a second read attempt 3000 ms later; a valid read cancels that
                            // timer, and later fill-mode notifications do nothing.
                            if(hasDisconnectedAfterStartFillModeSet == false) {
                                hasDisconnectedAfterStartFillModeSet = true;
                                closeCommandTimer = new Timer();
                                closeCommandTimer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        sensorIsNotBusyAfterWriting();
                                        addCommandLog("Busy from the Timer");
                                    }
                                }, 3000);

                                sensorIsNotBusyAfterWriting();
                            }
                        }
                    }else{
                        // Reports the first completion flag, in this fixed priority order, that
                        // has not been reported yet; e.g. with the autonomous-trend and manual-FFT
                        // flags both set, the first notification reports AutonomousTrendCompleted,
                        // the next ManualFFTComplete, and any after that BusyExecutingRequests.
                        mStatus = miniStructure.getResponseFlags().getAlarmCheckComplete() && !alreadySentStatuses.contains(ITTBLECommandStatus.AlarmCheckCompleted)
                                ? ITTBLECommandStatus.AlarmCheckCompleted :
                                miniStructure.getResponseFlags().getAutonomousTrendComplete() && !alreadySentStatuses.contains(ITTBLECommandStatus.AutonomousTrendCompleted)
                                        ? ITTBLECommandStatus.AutonomousTrendCompleted :
                                        miniStructure.getResponseFlags().getManualTrendComplete() && !alreadySentStatuses.contains(ITTBLECommandStatus.ManualTrendCompleted)
                                                ? ITTBLECommandStatus.ManualTrendCompleted :
                                                miniStructure.getResponseFlags().getManualFFTComplete() && !alreadySentStatuses.contains(ITTBLECommandStatus.ManualFFTComplete)
                                                        ? ITTBLECommandStatus.ManualFFTComplete :
                                                        miniStructure.getResponseFlags().getAlarmFFTComplete() && !alreadySentStatuses.contains(ITTBLECommandStatus.AlarmFFTCompleted)
                                                                ? ITTBLECommandStatus.AlarmFFTCompleted :
                                                                miniStructure.getResponseFlags().getFluxFFTComplete() && !alreadySentStatuses.contains(ITTBLECommandStatus.FluxFFTComplete)
                                                                        ? ITTBLECommandStatus.FluxFFTComplete :
                                                                        miniStructure.getResponseFlags().getRunSpeedComplete() && !alreadySentStatuses.contains(ITTBLECommandStatus.RunSpeedComplete)
                                                                                ? ITTBLECommandStatus.RunSpeedComplete :
                                                                                ITTBLECommandStatus.BusyExecutingRequests;

                        alreadySentStatuses.add(mStatus);
                        commandStatusDidUpdate(mStatus, "Busy", false);
                        addCommandLog("Busy");
                        addCommandLog("Command queue: " + miniStructure.getCommandQueue().toMap());
                    }
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
                                     BluetoothGattCharacteristic characteristic, int status) {

        if (this.systemStructureCharacteristic == null) {
            super.onCharacteristicRead(gatt, characteristic, status);
            return;
        }

        // Failed reads are left to the base class.
        if (status == BluetoothGatt.GATT_SUCCESS) {

            if (characteristic != null
                    && characteristic.getUuid().equals(
                    systemStructureCharacteristic.getUuid())) {

                // Invalid data skips parsing and ends the command with
                // DisconnectedDueToInvalidData instead of a completion.
                if (ITTiAlert3SystemStructure
                        .areSystemStructureDataValid(characteristic.getValue())) {

                    synchronized (lock) {
                        // Cancelling under the lock stops the fill-mode timer from triggering
                        // another read after the result has arrived.
                        if(closeCommandTimer != null) {
                            closeCommandTimer.cancel();
                            closeCommandTimer.purge();
                        }
                        currentDate = new Date();

                        systemStructure = ITTiAlert3SystemStructure
                                .recordWithData(characteristic.getValue(),
                                        (ITTiAlert3AdvertisingPacketInterface) packet, currentDate);

                        // When an OHS structure was read as well, the delegate receives the
                        // combined record instead of this one alone.
                        if (OHSSystemStructure == null) {
                            notifyIoTDelegateWithData(systemStructure
                                    .getRecordAndExtraInfoData());
                        }else{
                            // OHS read at the same time
                            notifyIoTDelegateWithData(ITTiAlert3CombinedSystemStructure
                                    .getRecordAndExtraInfoData(systemStructure, OHSSystemStructure));
                        }

                        iAlertResponse = systemStructure;

                        // Manual-trend-only requests get an extra DidGetManualTrend status before
                        // the completion statuses.
                        if (hasRequestedDoManualTrendOnly) {
                            mStatus = ITTBLECommandStatus.DidGetManualTrend;
                            commandStatusDidUpdate(mStatus, "DidGetManualTrend", false);
                        }
                        

                        // update to give all data
                        closeConnectionWithError(null);
                    }
                } else {
                    mStatus = ITTBLECommandStatus.DisconnectedDueToInvalidData;
                    Log.d("Bluetooth connection", "Disconnected after reading invalid system structure data");
                    addCommandLog("Disconnected after reading invalid system structure data");
                    commandStatusDidUpdate(mStatus, "Disconnected", false);
                    // Notifications are stopped before the final status is reported.
                    mGatt.setCharacteristicNotification(bulkCharacteristic, false);
                    // Inside a compound command, the final status and log go to the compound
                    // command through closeConnectionDelegate; a standalone command switches to
                    // Disconnected and reports it as final.
                    if(isPartOfACompoundCommand() == true){
                        ((ITTBLECompoundCommand) closeConnectionDelegate).addCommandLog("Disconnected after reading invalid system structure data");
                        ((ITTBLECompoundCommand) closeConnectionDelegate).commandStatusDidUpdate(mStatus, "Disconnected", true);
                    }else {
                        mStatus = ITTBLECommandStatus.Disconnected;
                        commandStatusDidUpdate(mStatus, "Disconnected", true);
                    }
                }
            }
        } else {
            super.onCharacteristicRead(gatt, characteristic, status);
        }
    }

    /**
     * Hands the delegate only the record data that was to be written, then closes with the error,
     * so the callback receives no structure.
     */
    void errorCameUp(ITTBLECommandExecutor.ITTBLECommandErrorStatus errorStatus){
       // update to give recordData only
        notifyIoTDelegateWithData(systemStructureToWrite.getRecordData());
        closeConnectionWithError(errorStatus);
    }

    /**
     * Called from the write acknowledgement, from bulk notifications and from the fill-mode timer;
     * each call stops notifications and issues a new read, so it may run more than once per
     * command.
     */
    void sensorIsNotBusyAfterWriting(){
        // if not busy, read the
        // system structure
        mGatt.setCharacteristicNotification(bulkCharacteristic, false);
        mGatt.readCharacteristic(systemStructureCharacteristic);

        mStatus = ITTBLECommandStatus.Receiving;
        commandStatusDidUpdate(mStatus, "Receiving", false);
        addCommandLog("Not Busy");
    }

    /**
     * A null error reports Completed and then Disconnected and passes iAlertResponse to the
     * callback; an error skips Completed and passes null. The logging handler runs before the
     * connection is closed.
     */
    void closeConnectionWithError(ITTBLECommandExecutor.ITTBLECommandErrorStatus errorStatus){
        mGatt.setCharacteristicNotification(bulkCharacteristic, false);

        if(errorStatus == null) {
            mStatus = ITTBLECommandStatus.Completed;
            commandStatusDidUpdate(mStatus, "Completed", false);
        }

        mStatus = ITTBLECommandStatus.Disconnected;
        commandStatusDidUpdate(mStatus, "Disconnected", false);

        if (errorStatus != null) {
            // runs callback giving system structure as nil
            runCompletionCallbackWithError(errorStatus, null);
        } else {
            // give data back to the callback
            runCompletionCallbackWithError(errorStatus,
                    iAlertResponse);
        }
        callCommandLoggingHandler();
        closeConnection();
    }

    @Override
    void runCompletionCallbackWithError(Object status, Object response) {
        // For sensors below revision 17 that requested a manual FFT, a disconnect before
        // completion counts as success: the structures held so far are uploaded and the base
        // callback gets a null status. E.g. revision 16 with DisconnectedButNotCompleted takes
        // this path, while revision 17 passes the status through unchanged.
        if(getPacket() != null && getPacket().getHardwareSoftwareRevision() < 17 && (status == ITTBLECommandStatus.DisconnectedButNotCompleted || status == ITTBLECommandStatus.DisconnectedButNotCompletedServicesNotDiscovered) && hasRequestedDoManualFFT){
            // mark the command as success and upload the system structure
            addCommandLog("Marking command as succeeded");
            // The single structure is uploaded only when no OHS structure exists; otherwise the
            // combined record is uploaded instead.
            if(systemStructure != null && OHSSystemStructure == null) {
                addCommandLog("Uploading system structure");
                notifyIoTDelegateWithData(systemStructure
                        .getRecordAndExtraInfoData());
            }
            if(OHSSystemStructure != null) {
                addCommandLog("Uploading OHS system structures");
                // upload structures
                notifyIoTDelegateWithData(ITTiAlert3CombinedSystemStructure
                        .getRecordAndExtraInfoData(systemStructure, OHSSystemStructure));
            }

            super.runCompletionCallbackWithError(null, response);
        }else{
            super.runCompletionCallbackWithError(status, response);
        }
    }

    /**
     * Gets the System Structure to write.
     *
     * @return System Structure to write
     */
    public ITTiAlert3MutableSystemStructure getSystemStructureToWrite() {
        return systemStructureToWrite;
    }

    /**
     * Gets the last Trend Record that should be filled with manual request
     * data.
     *
     * @return Last Trend Record that should be filled
     */
    public ITTiAlert3TrendRecord getLastTrendRecord() {

        ITTLEPacket.SensorType packetType = packet.getPeripheralType();

        // The trend is rebuilt on each call when only a manual trend was requested, a structure is
        // held, and either the sensor is not OHS or the OHS structure is also present; otherwise
        // the record cached by earlier calls, possibly null, is returned.
        if (hasRequestedDoManualTrendOnly && systemStructure != null
                && (packetType.ordinal() != ITTLEPacket.SensorType.OHS.ordinal() || OHSSystemStructure != null)) {
            // we can build the trend here
            lastTrendRecord = systemStructure.getLastTrendRecord(OHSSystemStructure, systemStructure.getiAlertTimestamp(), currentDate);
        }

        return lastTrendRecord;
    }

    /**
     * Retrieves the last response as ITTiAlert3SystemStructure object
     *
     * @return An object of type ITTiAlert3SystemStructure that holds the update
     *         System Structure object
     */
    public ITTiAlert3SystemStructure getiAlertResponse() {
        // The cast assumes iAlertResponse holds a system structure, which is what this command
        // stores there.
        return (ITTiAlert3SystemStructure) iAlertResponse;
    }

    public boolean hasRequestedStopFillMode(){
        return this.hasRequestedStopFillMode;
    }

    @Override
    public boolean mustBeExecutedLast() {
        // Whether this command runs last depends on what the structure's command queue requests.
        return getSystemStructureToWrite() != null &&
                getSystemStructureToWrite().hasRequestedThingsThatMustBeExecutedLast();
    }
}
