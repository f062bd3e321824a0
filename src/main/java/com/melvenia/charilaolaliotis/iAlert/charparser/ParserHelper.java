package com.melvenia.charilaolaliotis.iAlert.charparser;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.apache.commons.lang.ArrayUtils;

public class ParserHelper {


    //bytetoInt method
    public static int bytetoInt(byte[] b, int offset, int length) {
        // The third argument is an end index, not a count: bytetoInt(b, 2, 6) copies b[2..5].
        // getInt reads those four bytes big-endian and throws if there are fewer.
        byte[] clonedb = Arrays.copyOfRange(b, offset, length);
        return ByteBuffer.wrap(clonedb).getInt();
    }


    //temperature method (two byte big-endian data, read as unsigned)
    public static int temperature(byte[] temperatureData) {
        // Only the first two bytes are read. {0x01, 0x2C} gives 300, and 0xFF 0x38 gives 65336.
        return ((temperatureData[0] & 0x000000FF) << 8)
                | (temperatureData[1] & 0x000000FF);
    }

    // ------------------------------------------------------------------------
    // <editor-fold defaultstate="collapsed" desc="Used for manipulating raw bytes">

    /**
     * Converts an array of bytes to a (positive) int
     * (since unsigned type does not exist in Java all unsigned types must be stored in a larger signed type)
     */
    public static int parseUnsignedShort(byte[] value) {
        // Reads any length as a big-endian magnitude, and an empty array gives 0. intValue keeps
        // only the low 32 bits, so five or more bytes can wrap.
        return new BigInteger(1, value).intValue();
    }

    /**
     * Converts an array of bytes to a (positive) long
     * (since unsigned type does not exist in Java all unsigned types must be stored in a larger signed type)
     */
    public static long parseUnsignedInt(byte[] value) {
        // longValue keeps only the low 64 bits, so nine or more bytes can wrap.
        return new BigInteger(1, value).longValue();
    }

    /**
     * Converts an array of 2 bytes (big endian) to a signed 16 bit value stored in an int
     */
    public static int parse2ByteInt(byte[] value) {
        // Only the first two bytes are read: {0xFF, 0xFE} gives -2. Fewer than two bytes throws.
        return ByteBuffer.wrap(value).getShort();
    }

    /**
     * Converts an array of 4 bytes to a 32 bit (4 byte) unsigned int in little endian format (convert to long)
     */
    public static long parseLittleEndian32BitUInt(byte[] value) {
        // The mask undoes sign extension: FF FF FF FF gives 4294967295, not -1.
        return (long) ((ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getInt()) & 0xffffFFFFL);
    }

    /**
     * Converts an array of 3 bytes in little endian format to a signed fixed point value
     * (the first byte is the decimal part and the other two make the integer part)
     */
    public static Double decode24Bit(byte[] value3bytes) {
        // Prepending a zero and reversing turns {d, lo, hi} into (hi<<24 | lo<<16 | d<<8), then
        // divides by 65536. For example {0x80, 0x01, 0x00} gives 1.5. The sign comes from hi.
        final byte[] bytesToDecode = ArrayUtils.addAll(new byte[]{0}, value3bytes);
        return Integer.reverseBytes(ByteBuffer.wrap(bytesToDecode).getInt()) / 65536d;
    }

    /**
     * Converts an array of 2 bytes in little endian format to a signed fixed point value
     * (the first byte is the decimal part and the other one makes the integer part)
     */
    public static Double decode16Bit(byte[] value) {
        // {0x80, 0x01} reads as 0x0180 = 384, and 384 / 256 = 1.5. A negative high byte gives a
        // negative result.
        int intValue = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getShort();
        return intValue / 256d;
    }

    /**
     * Converts an array of 2 bytes to a 16 bit (2 byte) unsigned int in little endian format
     */
    public static int parseLittleEndian16BitUInt(byte[] value) {
        // The mask makes it unsigned: {0xFF, 0xFF} gives 65535.
        return (0xffff & (ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getShort()));
    }

    /**
     * Used for converting value received from a peripheral containing as first
     * byte the decimal part and the rest (little endian) as the integral part.
     *
     * @return Double containing the float value as an integer and decimal parts
     */
    public static Double parseLittleEndian24BitDoubleWithIntAndDecPart(byte[] value) {
        int decimalPart = ByteBuffer.wrap(value).get(0) & 0xFF;
        // The fraction byte is printed as decimal digits, not divided by 256. With integer 3, byte
        // 5 gives 3.05, byte 50 gives 3.5, and byte 200 gives 3.2. A negative integer moves it
        // away from zero: -1 with 50 gives -1.5.
        return Double.parseDouble(String.format("%d.%02d", ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getShort(1), decimalPart));
    }

    /**
     * Used for converting value received from a peripheral containing as first
     * byte the decimal part and the second byte as the integral part.
     *
     * @return Double containing the float value as an integer and decimal parts
     */
    public static Double parseLittleEndian16BitDoubleWithIntAndDecPart(byte[] value) {
        int decimalPart = ByteBuffer.wrap(value).get(0) & 0xFF;
        // The integer byte is signed, so 0xFF with fraction 25 gives -1.25.
        return Double.parseDouble(String.format("%d.%02d", ByteBuffer.wrap(value).get(1), decimalPart));
    }
// </editor-fold>

    // ------------------------------------------------------------------------
    // <editor-fold defaultstate="collapsed" desc="Useful constants">

    /**
     * Maximum number for 1 byte unsigned int
     * (since unsigned type does not exist in Java all unsigned types must be stored in a larger signed type)
     */
    public static short get1ByteMaxValue() {
        return 255; //Short
    }

    /**
     * Minimum number for 1 byte unsigned int
     */
    public static short get1ByteMinValue() {
        return 0; //Short
    }

    /**
     * Maximum number for 2 byte unsigned int
     * (since unsigned type does not exist in Java all unsigned types must be stored in a larger signed type)
     */
    public static int get2ByteMaxValue() {
        return 65535; //Integer
    }

    /**
     * Maximum number for 2 byte signed int
     */
    static int get2ByteSignedMaxValue() {
        return 32767;
    }
// </editor-fold>
}
