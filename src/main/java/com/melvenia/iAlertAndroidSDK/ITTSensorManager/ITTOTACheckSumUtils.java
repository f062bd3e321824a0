/*
 * Computes the checksums the firmware update needs: a 16-bit packet checksum picked by the file's
 * checksum type, and the CRC-32C sent with each programmed row.
 */
package com.melvenia.iAlertAndroidSDK.ITTSensorManager;

/**
 * Checksums of bootloader packets. Type 0 is the two's complement of the 16-bit byte sum, type 1
 * the CRC-16-CCITT (polynomial 0x1021, start 0xFFFF). The row CRC is CRC-32C.
 */
class ITTOTACheckSumUtils {

    private ITTOTACheckSumUtils() { }

    /**
     * Any type other than 1 falls back to the byte sum, and only the first length bytes of data
     * count.
     */
    static int calculateCheckSum2(int checksumType, byte[] data, int length) {
        if (checksumType == 1) {
            int crc = 0xFFFF;
            for (int i = 0; i < length; i++) {
                crc ^= (data[i] & 0xFF) << 8;
                for (int bit = 0; bit < 8; bit++) {
                    // Bits above 15 pile up in the int but never feed back into the low 16 bits,
                    // so the one mask at the end is enough.
                    crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
                }
            }
            return crc & 0xFFFF;
        }
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += data[i] & 0xFF;
        }
        // For example, bytes 01 02 sum to 3, and ~3 + 1 masked to 16 bits gives 0xFFFD.
        return (1 + ~sum) & 0xFFFF;
    }

    static long crc32c(byte[] data) {
        long crc = 0xFFFFFFFFL;
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                // Reflected form, least significant bit first; the long keeps the 32-bit value
                // unsigned.
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x82F63B78L : crc >>> 1;
            }
        }
        return ~crc & 0xFFFFFFFFL;
    }
}
