/*
 * Carries one update from the file to the exit command. prepareFileWrite parses the file, keeps
 * the header fields, application range, vector and rows, and sends the first command. Each later
 * command is sent from processOTAStatus once the previous response checks out. Before each write
 * the step is stored with setState so the receiver can pass it back. Row progress is the pair
 * rowIndex and rowOffset, which only sendRow and the program response move. Every failure goes
 * through fail, which ends the update through the command.
 */
package com.melvenia.iAlertAndroidSDK.ITTSensorManager;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.melvenia.ialert.sensor.model.ITTOTAConstants;
import com.melvenia.ialert.sensor.model.ITTOTAFlashRowModel_v1;
import com.melvenia.ialert.sensor.model.ITTiAlert3AdvertisingPacket;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Writes a .cyacd2 firmware file through the sensor's bootloader, one command per response: enter
 * the bootloader, set the application's metadata, set the encryption vector (when the file has
 * one), send each row (in data chunks, the last one with the program command and the row's
 * CRC-32C), verify the application and exit the bootloader. The step awaiting its response is
 * kept as PREF_BOOTLOADER_STATE, which the response receiver hands back with the response.
 * A response is [1, status, length (2 bytes), data, checksum (2 bytes), 23]; status 0 is success.
 */
class ITTOTAFUHandler_v1 implements ITTOTAFUHandler {

    static final String STATE_ENTER_BOOTLOADER = "EnterBootloader";
    static final String STATE_SET_APP_METADATA = "SetAppMetadata";
    static final String STATE_SET_EIV = "SetEiv";
    static final String STATE_SEND_DATA = "SendData";
    static final String STATE_PROGRAM_DATA = "ProgramData";
    static final String STATE_VERIFY_APP = "VerifyApp";
    static final String STATE_EXIT_BOOTLOADER = "ExitBootloader";

    /**
     * Chunk size in bytes for row data, unless setmMaxDataSize changes it.
     */
    private static final int DEFAULT_MAX_DATA_SIZE = 128;
    /**
     * Index of the status byte in a response; RESPONSE_DATA_POSITION below is where its data
     * begins.
     */
    private static final int RESPONSE_STATUS_POSITION = 1;
    private static final int RESPONSE_DATA_POSITION = 4;

    private final Context context;
    private final ITTiAlert3AdvertisingPacket packet;
    private final ITTiAlert3OTAFirmwareUpdateCommand command;
    private final String filePath;
    private final ITTOTAFUHandlerCallback callback;
    private final ITTBLECommand.ITTBLECommandProgress progressHandler;
    /**
     * Built here from the command and characteristic; every bootloader command goes out through
     * it.
     */
    private final ITTOTAFirmwareWrite_v1 writer;

    private int maxDataSize = DEFAULT_MAX_DATA_SIZE;
    private boolean restartFailedOTA;
    private int targetHardwareSoftwareRevision;
    private boolean disableLogs;
    /**
     * Appears only in the start log message.
     */
    private int progressBarPosition;

    private byte checksumType;
    private byte appId;
    private byte[] siliconId;
    private byte[] productId;
    private ITTOTAFlashRowModel_v1 appInfo;
    private ITTOTAFlashRowModel_v1 eiv;
    private List<ITTOTAFlashRowModel_v1> rows;
    /**
     * Index of the row being sent, while rowOffset counts how many of its bytes have already gone
     * in data chunks.
     */
    private int rowIndex;
    private int rowOffset;
    /**
     * Rows the sensor has accepted; this drives the progress percentage and hasMadeProgress.
     */
    private int programmedRows;

    ITTOTAFUHandler_v1(Context context, ITTiAlert3AdvertisingPacket packet, ITTiAlert3OTAFirmwareUpdateCommand command,
                       BluetoothGattCharacteristic otaCharacteristic, String filePath, ITTOTAFUHandlerCallback callback,
                       ITTBLECommand.ITTBLECommandProgress progressHandler) {
        this.context = context;
        this.packet = packet;
        this.command = command;
        this.filePath = filePath;
        this.callback = callback;
        this.progressHandler = progressHandler;
        this.writer = new ITTOTAFirmwareWrite_v1(command, otaCharacteristic);
    }

    void setmMaxDataSize(int maxDataSize) {
        this.maxDataSize = maxDataSize;
    }

    /**
     * When a failed update is restarted by the command, its error is not shown to the user.
     */
    void setRestartFailedOTA(boolean restartFailedOTA) {
        this.restartFailedOTA = restartFailedOTA;
    }

    void setTargetHardwareSoftwareRevision(int targetHardwareSoftwareRevision) {
        this.targetHardwareSoftwareRevision = targetHardwareSoftwareRevision;
    }

    void setDisableLogs(boolean disableLogs) {
        this.disableLogs = disableLogs;
        writer.setDisableLogs(disableLogs);
    }

    /**
     * True once the sensor has accepted at least one row.
     */
    boolean hasMadeProgress() {
        return programmedRows > 0;
    }

    @Override
    public void setProgressBarPosition(int position) {
        progressBarPosition = position;
    }

    /**
     * Reads the file and sends the enter-bootloader command with the file's product id.
     */
    @Override
    public void prepareFileWrite() throws Exception {
        Map<String, List<ITTOTAFlashRowModel_v1>> contents = new ITTOTACustomFileReader_v1(filePath).readLines();
        byte[] header = contents.get(ITTOTACustomFileReader_v1.HEADER).get(0).mData;
        // Header bytes 1-4 are the silicon id and bytes 8-11 the product id; bytes 0 and 5 are not
        // used here.
        siliconId = Arrays.copyOfRange(header, 1, 5);
        checksumType = header[6];
        appId = header[7];
        productId = Arrays.copyOfRange(header, 8, 12);
        // first() turns a missing APPINFO or EIV entry into null, and a null later skips that
        // step.
        appInfo = first(contents.get(ITTOTACustomFileReader_v1.APPINFO));
        eiv = first(contents.get(ITTOTACustomFileReader_v1.EIV));
        rows = contents.get(ITTOTACustomFileReader_v1.DATA);
        // Reset so a second call starts again from the first row.
        rowIndex = 0;
        rowOffset = 0;
        programmedRows = 0;

        log("Updating " + (packet != null ? packet.getiAlertID() : "sensor") + " to revision " + targetHardwareSoftwareRevision
                + " with " + rows.size() + " rows (progress bar " + progressBarPosition + ")");
        // The state is stored before the write so that the response which follows is matched to
        // this step.
        setState(STATE_ENTER_BOOTLOADER);
        writer.OTAEnterBootLoaderCmd(checksumType, productId);
    }

    @Override
    public void processOTAStatus(String bootloaderState, Bundle bundle) {
        // A GATT write error arrives as a string extra and ends the update before any response
        // byte is looked at.
        String gattError = bundle.getString(ITTOTAConstants.EXTRA_ERROR_OTA);
        if (gattError != null) {
            fail("Writing to the sensor failed with status " + gattError);
            return;
        }
        byte[] response = bundle.getByteArray(ITTOTAConstants.EXTRA_BYTE_VALUE);
        // A bundle without bytes is ignored and leaves the stored step unchanged.
        if (response == null) {
            return;
        }

        if (STATE_EXIT_BOOTLOADER.equals(bootloaderState)) {
            // The command hands the exit command's GATT status as a single byte.
            if (response.length > 0 && response[0] == 0) {
                command.OTAFirmwareUpdateCompleted(true, null);
            } else {
                fail("The sensor did not leave its bootloader");
            }
            return;
        }

        // The response must reach the data position and carry status 0; the status is quoted in
        // the message only when the array holds it.
        if (response.length < RESPONSE_DATA_POSITION || response[RESPONSE_STATUS_POSITION] != 0) {
            fail("The bootloader refused the " + bootloaderState + " step"
                    + (response.length > RESPONSE_STATUS_POSITION ? " with status " + response[RESPONSE_STATUS_POSITION] : ""));
            return;
        }

        switch (bootloaderState) {
            case STATE_ENTER_BOOTLOADER:
                // The sensor's silicon id is in the first four data bytes and must equal header
                // bytes 1-4.
                byte[] reportedSiliconId = Arrays.copyOfRange(response, RESPONSE_DATA_POSITION, RESPONSE_DATA_POSITION + 4);
                if (!Arrays.equals(reportedSiliconId, siliconId)) {
                    fail("The firmware file is not for this sensor's chip");
                } else if (appInfo != null) {
                    setState(STATE_SET_APP_METADATA);
                    writer.OTASetAppMetadataCmd(checksumType, appId,
                            ITTOTACustomFileReader_v1.littleEndian32(appInfo.mAddress), appInfo.mData);
                } else {
                    afterMetadata();
                }
                break;
            case STATE_SET_APP_METADATA:
                afterMetadata();
                break;
            case STATE_SET_EIV:
                sendRow();
                break;
            case STATE_SEND_DATA:
                sendRow();
                break;
            case STATE_PROGRAM_DATA:
                // A program response means the current row is done, so the handler moves to the
                // next row from its start. Progress is an integer percentage: 3 of 8 rows gives
                // 300 / 8 = 37, and 100 only after the last row.
                programmedRows++;
                rowIndex++;
                rowOffset = 0;
                if (progressHandler != null) {
                    progressHandler.onProgressUpdate(programmedRows * 100 / rows.size());
                }
                if (rowIndex < rows.size()) {
                    sendRow();
                } else {
                    setState(STATE_VERIFY_APP);
                    writer.OTAVerifyAppCmd(checksumType, appId);
                }
                break;
            case STATE_VERIFY_APP:
                // The first data byte is the verification result, and only 1 lets the update exit.
                if (response.length > RESPONSE_DATA_POSITION && response[RESPONSE_DATA_POSITION] == 1) {
                    setState(STATE_EXIT_BOOTLOADER);
                    writer.OTAExitBootloaderCmd(checksumType);
                } else {
                    fail("The sensor found the written application invalid");
                }
                break;
            // Any other stored step is only logged.
            default:
                log("Response without a pending step: " + bootloaderState);
        }
    }

    /**
     * Sends the encryption vector when the file has one, or else goes straight to the first chunk
     * of the current row.
     */
    private void afterMetadata() {
        if (eiv != null) {
            setState(STATE_SET_EIV);
            writer.OTASetEivCmd(checksumType, eiv.mData);
        } else {
            sendRow();
        }
    }

    /**
     * Sends the current row's next chunk; the chunk that ends the row goes with the program
     * command, its address and the whole row's CRC-32C.
     */
    private void sendRow() {
        ITTOTAFlashRowModel_v1 row = rows.get(rowIndex);
        // With the default size, a 300-byte row goes as data chunks 0-127 and 128-255 and then a
        // program command with 44 bytes; a row of exactly 128 bytes goes in a single program
        // command.
        int remaining = row.mData.length - rowOffset;
        if (remaining > maxDataSize) {
            byte[] chunk = Arrays.copyOfRange(row.mData, rowOffset, rowOffset + maxDataSize);
            rowOffset += maxDataSize;
            setState(STATE_SEND_DATA);
            writer.OTASendDataCmd(checksumType, chunk);
        } else {
            byte[] chunk = Arrays.copyOfRange(row.mData, rowOffset, row.mData.length);
            setState(STATE_PROGRAM_DATA);
            writer.OTAProgramDataCmd(checksumType, ITTOTACustomFileReader_v1.littleEndian32(row.mAddress),
                    ITTOTACustomFileReader_v1.littleEndian32(ITTOTACheckSumUtils.crc32c(row.mData)), chunk);
        }
    }

    /**
     * Logs the message and shows it unless there is no callback or a restart is pending, then
     * always reports the update as failed.
     */
    private void fail(String message) {
        log(message);
        if (callback != null && !restartFailedOTA) {
            callback.showErrorDialogMessage(message, true);
        }
        command.OTAFirmwareUpdateCompleted(false, null);
    }

    /**
     * SharedPreferences apply updates the in-memory value at once, so the receiver reads this step
     * even before it is written to disk.
     */
    private void setState(String state) {
        ITTOTAUtils.setStringSharedPreference(context, ITTOTAConstants.PREF_BOOTLOADER_STATE, state);
    }

    private void log(String message) {
        if (!disableLogs) {
            Log.d("Bluetooth connection", message);
        }
    }

    private static ITTOTAFlashRowModel_v1 first(List<ITTOTAFlashRowModel_v1> list) {
        return list == null || list.isEmpty() ? null : list.get(0);
    }
}
