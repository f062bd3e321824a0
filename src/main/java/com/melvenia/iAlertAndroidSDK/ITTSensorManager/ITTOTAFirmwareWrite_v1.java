/*
 * Builds the byte packets of an over-the-air firmware update and hands each one, with the
 * characteristic given at construction, to the update command's writeOTABootLoaderCommand. Every
 * packet has the same frame. Byte 0 is 1 and byte 1 differs per method. Bytes 2 and 3 hold the
 * payload length, low byte first. Then come the payload, a two-byte checksum with the low byte
 * first, and a closing 23. The checksum comes from ITTOTACheckSumUtils.calculateCheckSum2, which
 * is given mid read as unsigned, the packet and the count of bytes before the checksum slot. The
 * methods share no state beyond the two references and the log switch, so each call builds and
 * writes one independent packet.
 */
package com.melvenia.iAlertAndroidSDK.ITTSensorManager;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.melvenia.ialert.sensor.model.ParserHelper;

/**
 * This class is used to Manage the Firmware commands
 */

public class ITTOTAFirmwareWrite_v1 {

    /**
     * Receives every packet built here; this class only builds frames and does not write to the
     * device itself.
     */
    private ITTiAlert3OTAFirmwareUpdateCommand firmwareUpdateCommand;
    /**
     * Passed along with every packet; set once in the constructor and never changed here.
     */
    private BluetoothGattCharacteristic mOtaCharacteristic;

    private static final int NON_CHECKSUMMABLE_SIZE = 3;

    /**
     * When true, the per-packet size logs are skipped; it has no effect on the packets, and it
     * stays false unless setDisableLogs is called.
     */
    private boolean disableLogs;

    public ITTOTAFirmwareWrite_v1(ITTiAlert3OTAFirmwareUpdateCommand firmwareUpdateCommand, BluetoothGattCharacteristic mOtaCharacteristic) {
        this.firmwareUpdateCommand = firmwareUpdateCommand;
        this.mOtaCharacteristic = mOtaCharacteristic;
    }

    void setDisableLogs(boolean disableLogs){
        this.disableLogs=disableLogs;
    }

    /**
     * This method is used to write the OTA Enter BootLoader Command
     *
     * @param mid - Mid
     * @param shardAppId - shared APP Id
     */
    public void OTAEnterBootLoaderCmd(byte mid, byte[] shardAppId) {
        int pktSize;
        int CurrentPktSize;
        int i;
        // Size 13 is 4 header bytes, 6 payload bytes (4 of shardAppId plus two zeros), 2 checksum
        // bytes and the closing byte; the length field below is 6 to match.
        byte[] OTAEnterBootLoaderSendPkt = new byte[13];
        OTAEnterBootLoaderSendPkt[0] = 1;
        OTAEnterBootLoaderSendPkt[1] = 56;
        OTAEnterBootLoaderSendPkt[2] = 6;
        OTAEnterBootLoaderSendPkt[3] = 0;
        CurrentPktSize = 4;

        // Only the first 4 bytes of shardAppId are used; a shorter array throws
        // ArrayIndexOutOfBoundsException before anything is written.
        for (i = 0; i < 4; i++) {
            OTAEnterBootLoaderSendPkt[CurrentPktSize] = shardAppId[i];
            CurrentPktSize++;
        }

        // CurrentPktSize is 8 here, so pktSize is 10: the zeros sit at indices 8 and 9, the
        // checksum goes at 10 and 11, and the 10 passed below covers exactly the bytes before it.
        pktSize = CurrentPktSize + 2;
        OTAEnterBootLoaderSendPkt[CurrentPktSize] = (byte) (0);
        OTAEnterBootLoaderSendPkt[CurrentPktSize + 1] = (byte) (0);
        int calculateChecksum = ITTOTACheckSumUtils.calculateCheckSum2(ParserHelper.byteToIntUnsigned(mid), OTAEnterBootLoaderSendPkt, 10);
        OTAEnterBootLoaderSendPkt[pktSize] = (byte) calculateChecksum;
        OTAEnterBootLoaderSendPkt[pktSize + 1] = (byte) (calculateChecksum >> 8);
        OTAEnterBootLoaderSendPkt[pktSize + 2] = 23;

        if(!disableLogs)
            Log.d("Bluetooth connection", "OTAEnterBootLoaderCmd send size--->13");

        firmwareUpdateCommand.writeOTABootLoaderCommand(this.mOtaCharacteristic, OTAEnterBootLoaderSendPkt);
    }

    /**
     * Same frame with a 9-byte payload of appld, 4 bytes of sharedAppId and 4 bytes of metaID,
     * giving 4 + 9 + 3 = 16 bytes; arrays shorter than 4 throw before the write.
     */
    public void OTASetAppMetadataCmd(byte mid, byte appld, byte[] sharedAppId, byte[] metaID) {
        int pktSize;
        int checksum;
        int i;
        byte[] OTASetAppMetadataSendPkt = new byte[16];
        OTASetAppMetadataSendPkt[0] = 1;
        OTASetAppMetadataSendPkt[1] = 76;
        OTASetAppMetadataSendPkt[2] = 9;
        OTASetAppMetadataSendPkt[3] = 0;
        OTASetAppMetadataSendPkt[4] = appld;
        // checksum serves as the write index while the payload is filled, starting at 5 after
        // appld; it is reused for the checksum value once pktSize has taken its final position of
        // 13.
        checksum = 5;

        for (i = 0; i < 4; i++) {
            OTASetAppMetadataSendPkt[checksum] = sharedAppId[i];
            checksum++;
        }

        for (i = 0; i < 4; i++) {
            OTASetAppMetadataSendPkt[checksum] = metaID[i];
            checksum++;
        }

        pktSize = checksum;
        // The 13 header and payload bytes are checksummed, and the result lands at indices 13 and
        // 14 with 23 at index 15.
        checksum = ITTOTACheckSumUtils.calculateCheckSum2(ParserHelper.byteToIntUnsigned(mid), OTASetAppMetadataSendPkt, 13);
        OTASetAppMetadataSendPkt[pktSize] = (byte) checksum;
        OTASetAppMetadataSendPkt[pktSize + 1] = (byte) (checksum >> 8);
        OTASetAppMetadataSendPkt[pktSize + 2] = 23;

        if(!disableLogs)
            Log.d("Bluetooth connection", "OTASetApplicationMetadataCmd send size--->16");

        firmwareUpdateCommand.writeOTABootLoaderCommand(this.mOtaCharacteristic, OTASetAppMetadataSendPkt);
    }

    /**
     * The payload is data itself, so the packet is len + 7 bytes; for 20 bytes of data it is 27
     * bytes long, the length field reads 20, 0 and the checksum covers the first 24 bytes.
     */
    public void OTASetEivCmd(byte mid, byte[] data) {
        int len = data.length;
        int pktSize;
        int checksum;
        int i;
        byte[] OTASetEivSendPkt = new byte[(len + 7)];
        OTASetEivSendPkt[0] = 1;
        OTASetEivSendPkt[1] = 77;
        // Only two bytes carry the length, so for data of 65536 bytes or more the header holds
        // just the low 16 bits while the packet still carries all of data.
        OTASetEivSendPkt[2] = (byte) len;
        OTASetEivSendPkt[3] = (byte) (len >> 8);
        i = 4;

        for (byte b : data) {
            OTASetEivSendPkt[i] = b;
            i++;
        }

        // After the copy, i equals len + 4, the first index past the payload, which is also the
        // count handed to the checksum.
        pktSize = i;
        checksum = ITTOTACheckSumUtils.calculateCheckSum2(ParserHelper.byteToIntUnsigned(mid), OTASetEivSendPkt, len + 4);
        OTASetEivSendPkt[pktSize] = (byte) checksum;
        OTASetEivSendPkt[pktSize + 1] = (byte) (checksum >> 8);
        OTASetEivSendPkt[pktSize + 2] = 23;

        if(!disableLogs)
            Log.d("Bluetooth connection", "OTASetEivCmd send size--->" + OTASetEivSendPkt.length);

        firmwareUpdateCommand.writeOTABootLoaderCommand(this.mOtaCharacteristic, OTASetEivSendPkt);
    }

    /**
     * Identical layout to OTASetEivCmd with only byte 1 different, so a change to this frame has
     * to be made in both.
     */
    public void OTASendDataCmd(byte mid, byte[] data) {
        int len = data.length;
        int pktSize;
        int checksum;
        int i;
        byte[] OTASendDataSendPkt = new byte[(len + 7)];
        OTASendDataSendPkt[0] = 1;
        OTASendDataSendPkt[1] = 55;
        OTASendDataSendPkt[2] = (byte) len;
        OTASendDataSendPkt[3] = (byte) (len >> 8);
        i = 4;

        for (byte b : data) {
            OTASendDataSendPkt[i] = b;
            i++;
        }

        pktSize = i;
        checksum = ITTOTACheckSumUtils.calculateCheckSum2(ParserHelper.byteToIntUnsigned(mid), OTASendDataSendPkt, len + 4);
        OTASendDataSendPkt[pktSize] = (byte) checksum;
        OTASendDataSendPkt[pktSize + 1] = (byte) (checksum >> 8);
        OTASendDataSendPkt[pktSize + 2] = 23;

        if(!disableLogs)
            Log.d("Bluetooth connection", "OTASendDataCmd send size--->" + OTASendDataSendPkt.length);

        firmwareUpdateCommand.writeOTABootLoaderCommand(this.mOtaCharacteristic, OTASendDataSendPkt);
    }

    /**
     * Same layout again as OTASendDataCmd with a different byte 1; the caller picks between the
     * two, and this class writes both the same way.
     */
    public void OTASendDataWithoutResponseCmd(byte mid, byte[] data) {
        int len = data.length;
        int pktSize;
        int checksum;
        int i;
        byte[] OTASendDataWithoutResponseSendPkt = new byte[(len + 7)];
        OTASendDataWithoutResponseSendPkt[0] = 1;
        OTASendDataWithoutResponseSendPkt[1] = 71;
        OTASendDataWithoutResponseSendPkt[2] = (byte) len;
        OTASendDataWithoutResponseSendPkt[3] = (byte) (len >> 8);
        i = 4;

        for (byte b : data) {
            OTASendDataWithoutResponseSendPkt[i] = b;
            i++;
        }

        pktSize = i;
        checksum = ITTOTACheckSumUtils.calculateCheckSum2(ParserHelper.byteToIntUnsigned(mid), OTASendDataWithoutResponseSendPkt, len + 4);
        OTASendDataWithoutResponseSendPkt[pktSize] = (byte) checksum;
        OTASendDataWithoutResponseSendPkt[pktSize + 1] = (byte) (checksum >> 8);
        OTASendDataWithoutResponseSendPkt[pktSize + 2] = 23;


        if(!disableLogs)
            Log.d("Bluetooth connection", "OTASendDataWithoutResponseCmd send size--->" + OTASendDataWithoutResponseSendPkt.length);

        firmwareUpdateCommand.writeOTABootLoaderCommand(this.mOtaCharacteristic, OTASendDataWithoutResponseSendPkt);
    }

    /**
     * The payload is 4 bytes of RowAddress, 4 of RowSize and then RoadData, so the length field is
     * len + 8 and the packet is len + 15 bytes; for 64 bytes of RoadData that gives a length of
     * 72, a 79-byte packet and a checksum over the first 76 bytes.
     */
    public void OTAProgramDataCmd(byte mid, byte[] RowAddress, byte[] RowSize, byte[] RoadData) {
        int len = RoadData.length;
        int pktSize;
        int checksum;
        int i;
        byte[] OTAProgramRowSendPkt = new byte[(len + 15)];

        OTAProgramRowSendPkt[0] = 1;
        OTAProgramRowSendPkt[1] = 73;
        OTAProgramRowSendPkt[2] = (byte) (len + 8);
        OTAProgramRowSendPkt[3] = (byte) ((len + 8) >> 8);
        i = 4;

        // Row address and row size are always 4 bytes each
        for (int j = 0; j < 4; j++) {
            OTAProgramRowSendPkt[i] = RowAddress[j];

            i++;
        }

        // As with RowAddress, only the first 4 bytes of RowSize are copied, and a shorter array
        // throws before the write.
        for (int j = 0; j < 4; j++) {
            OTAProgramRowSendPkt[i] = RowSize[j];
            i++;
        }

        for (byte b : RoadData) {
            OTAProgramRowSendPkt[i] = b;
            i++;
        }

        // i now equals len + 12, the same count passed to the checksum.
        pktSize = i;
        checksum = ITTOTACheckSumUtils.calculateCheckSum2(ParserHelper.byteToIntUnsigned(mid), OTAProgramRowSendPkt, len + 12);
        OTAProgramRowSendPkt[pktSize] = (byte) checksum;
        OTAProgramRowSendPkt[pktSize + 1] = (byte) (checksum >> 8);
        OTAProgramRowSendPkt[pktSize + 2] = 23;


        if(!disableLogs)
            Log.d("Bluetooth connection", "OTAProgramRowCmd send size--->" + OTAProgramRowSendPkt.length);

        firmwareUpdateCommand.writeOTABootLoaderCommand(this.mOtaCharacteristic, OTAProgramRowSendPkt);
    }

    /**
     * With no payload, the length field is 0 and the packet is the 7-byte minimum: the header, a
     * checksum over the 4 header bytes, and the closing 23.
     */
    public void OTASyncCmd(byte mid) {
        byte[] OTASyncSendPkt = new byte[7];

        OTASyncSendPkt[0] = 1;
        OTASyncSendPkt[1] = 53;
        OTASyncSendPkt[2] = 0;
        OTASyncSendPkt[3] = 0;
        int calculateChecksum = ITTOTACheckSumUtils.calculateCheckSum2(ParserHelper.byteToIntUnsigned(mid), OTASyncSendPkt, 4);
        OTASyncSendPkt[4] = (byte) calculateChecksum;
        OTASyncSendPkt[5] = (byte) (calculateChecksum >> 8);
        OTASyncSendPkt[6] = 23;


        if(!disableLogs)
            Log.d("Bluetooth connection", "OTASyncCmd send size--->" + OTASyncSendPkt.length);

        firmwareUpdateCommand.writeOTABootLoaderCommand(this.mOtaCharacteristic, OTASyncSendPkt);
    }

    /**
     * One payload byte, appId, so the length field is 1 and the checksum covers the first 5 bytes.
     */
    public void OTAVerifyAppCmd(byte mid, byte appId) {
        byte[] OTAVerifyAppSendPkt = new byte[8];
        OTAVerifyAppSendPkt[0] = 1;
        OTAVerifyAppSendPkt[1] = 49;
        OTAVerifyAppSendPkt[2] = 1;
        OTAVerifyAppSendPkt[3] = 0;
        OTAVerifyAppSendPkt[4] = appId;
        int calculateChecksum = ITTOTACheckSumUtils.calculateCheckSum2(ParserHelper.byteToIntUnsigned(mid), OTAVerifyAppSendPkt, 5);
        OTAVerifyAppSendPkt[5] = (byte) calculateChecksum;
        OTAVerifyAppSendPkt[6] = (byte) (calculateChecksum >> 8);
        OTAVerifyAppSendPkt[7] = 23;


        if(!disableLogs)
            Log.d("Bluetooth connection", "OTAVerifyApplication send size--->" + OTAVerifyAppSendPkt.length);

        firmwareUpdateCommand.writeOTABootLoaderCommand(this.mOtaCharacteristic, OTAVerifyAppSendPkt);
    }

    /**
     * Same empty-payload frame as OTASyncCmd with a different byte 1.
     */
    public void OTAExitBootloaderCmd(byte mid) {
        byte[] OTAExitBootloaderSendPkt = new byte[7];
        OTAExitBootloaderSendPkt[0] = 1;
        OTAExitBootloaderSendPkt[1] = 59;
        OTAExitBootloaderSendPkt[2] = 0;
        OTAExitBootloaderSendPkt[3] = 0;
        int calculateChecksum = ITTOTACheckSumUtils.calculateCheckSum2(ParserHelper.byteToIntUnsigned(mid), OTAExitBootloaderSendPkt, 4);
        OTAExitBootloaderSendPkt[4] = (byte) calculateChecksum;
        OTAExitBootloaderSendPkt[5] = (byte) (calculateChecksum >> 8);
        OTAExitBootloaderSendPkt[6] = 23;


        if(!disableLogs)
            Log.d("Bluetooth connection", "OTAExitBootloaderCmd send size--->" + OTAExitBootloaderSendPkt.length);

        // Unlike every other method here, this write passes true as a third argument to
        // writeOTABootLoaderCommand.
        firmwareUpdateCommand.writeOTABootLoaderCommand(this.mOtaCharacteristic, OTAExitBootloaderSendPkt, true);

    }
}
