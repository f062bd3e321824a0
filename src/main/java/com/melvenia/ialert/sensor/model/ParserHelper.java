/*
 * Static helpers that turn raw sensor bytes and hex strings into numbers and back, in either byte
 * order, plus a few bit-field and list utilities. Byte arrays are read in two ways: through
 * ByteBuffer with a chosen order, or by manual shifting in byteArrayToIntLittleEndian. Hex text
 * goes through hexStringToByteArray, which takes one or two characters at a time via
 * hexStringToByte and charToByte. Every method is static and works only on its arguments, so no
 * state is shared and calls can come in any order.
 */
package com.melvenia.ialert.sensor.model;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

public class ParserHelper {

    static int unsignedInt8Size() {
        return 1;
    }

    static int unsignedInt16Size() {
        return 2;
    }

    static int unsignedInt32Size() {
        return 4;
    }

    static int signedInt8Size() {
        return 1;
    }

    static int signedInt16Size() {
        return 2;
    }

    static int signedInt32Size() {
        return 4;
    }

    /**
     * These limits cover 1-byte and 2-byte fields; 32767 is the largest signed 16-bit value.
     */
    static short get1ByteMinValue() {
        return 0;
    }

    static short get1ByteMaxValue() {
        return 255;
    }

    static int get2ByteMaxValue() {
        return 65535;
    }

    static int get2ByteSignedMaxValue() {
        return 32767;
    }

    //converts an integer string to a one-byte array holding its lowest byte
    static byte[] intToByteArray(String number){
        // parseInt throws NumberFormatException on non-integer text; "300" gives 300 & 0xff = 44,
        // and "-1" gives 0xff.
        return new byte[]{(byte) ((short) Integer.parseInt(number) & 0xff)};
    }

    //Makes an unsigned16 bit int from a given byte array
    static int parseUnsignedShort(byte[] bytes) {
        // BigInteger with signum 1 reads the array as a positive big-endian magnitude, so {0x01,
        // 0x02} gives 258. intValue keeps the low 32 bits, so longer arrays are not cut to 16
        // bits.
        return new BigInteger(1, bytes).intValue();
    }

    //makes an unsigned long from a given byte array
    public static long parseUnsignedInt(byte[] bytes){
        // Reading the array as positive stops the sign from extending, so {0xFF, 0xFF, 0xFF, 0xFF}
        // gives 4294967295 rather than -1; longValue keeps the low 64 bits.
        return new BigInteger(1, bytes).longValue();
    }

    //converts an unsigned byte array to long
    static long parseLittleEndianUnsignedInt(byte[] bytes){
        // The reversal happens in a new array, so the caller's bytes stay in place; {0x01, 0x02}
        // is then read as 0x0201 = 513.
        byte[] reversed = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            reversed[i] = bytes[bytes.length - 1 - i];
        }
        return new BigInteger(1, reversed).longValue();
    }

    //bytes to hex
    public static String bytesToHex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte oneByte : bytes) {
            // For a Byte argument, %02x prints negative values as unsigned two-digit lowercase
            // hex, so {0x0A, (byte)0xFF} becomes "0aff".
            result.append(String.format("%02x", oneByte));
        }
        return result.toString();
    }

    //short parsing to 2 byte integer
    static int parse2ByteInt(byte[] array){
        // Big-endian signed read of the first two bytes; {0xFF, 0xFE} gives -2, and fewer than two
        // bytes throws BufferUnderflowException.
        return ByteBuffer.wrap(array).getShort();
    }

    //Little endian 32bit unsigned int
    public static long parseLittleEndian32BitUInt(byte[] array) {
        // The mask removes sign extension, so {0xFF, 0xFF, 0xFF, 0xFF} gives 4294967295, while the
        // signed version below gives -1 for the same bytes.
        return (ByteBuffer.wrap(array).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xffffffffL);
    }

    //Little endian 32bit signed int
    public static long parseLittleEndian32BitInt(byte[] array) {
        return ByteBuffer.wrap(array).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    //simple 24 bit decoding
    static Double decode24Bit(byte[] array){
        byte[] newArray  = ITTStringUtils.addAll(new byte[]{0}, array);
        // Reading the four bytes big-endian and then reversing them is the same as a little-endian
        // read, with the three input bytes ending up in the top 24 bits. So the third input byte
        // carries the sign. For {0x00, 0x01, 0x00} with the zero in front, the big-endian int is
        // 0x100, the reversal gives 0x10000 = 65536, and the result is 1.0.
        int value =  Integer.reverseBytes(ByteBuffer.wrap(newArray).getInt());
        return value/65536.;
    }

    //simple 16 bit decoding
    static Double decode16Bit(byte[] array){
        int value = ByteBuffer.wrap(array).order (ByteOrder.LITTLE_ENDIAN).getShort();
        // Signed 8.8 fixed point; {0x80, 0x01} reads as 0x0180 = 384, and 384/256 = 1.5.
        return value/256.;
    }

    //Encode 8-bit, little endian format
    public static byte[] encodeLittleEndian8Bit(byte value){
        // Byte.SIZE/8 sizes the buffer to one byte, so the byte order has no effect here; array()
        // returns the buffer's backing array.
        return ByteBuffer.allocate (Byte.SIZE/8).order (ByteOrder.LITTLE_ENDIAN).put(value).array();
    }

    //Encode 16-bit, little endian format
    public static byte[] encodeLittleEndian16Bit(short value){
        // Low byte first: 0x1234 becomes {0x34, 0x12}.
        return ByteBuffer.allocate (Short.SIZE/8).order (ByteOrder.LITTLE_ENDIAN).putShort(value).array();
    }

    //Encode 32-bit, little endian format
    public static byte[] encodeLittleEndian32Bit(int value){
        return ByteBuffer.allocate (Integer.SIZE/8).order (ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }

    //Parsing 8-bit unsigned int, little endian format
    static int parseLittleEndian8BitUInt(byte[] array) {
        // Only element 0 is read, masked to 0..255; an empty array throws
        // ArrayIndexOutOfBoundsException.
        return (array[0] & 0xff);
    }

    //Parsing 8-bit signed int, little endian format
    static int parseLittleEndian8BitInt(byte[] array) {
        return (ByteBuffer.wrap(array).order(ByteOrder.LITTLE_ENDIAN).get());
    }

    //Parsing 16-bit unsigned int, little endian format
    public static int parseLittleEndian16BitUInt(byte[] array) {
        // Masking gives 0..65535, so {0xFF, 0xFF} is 65535 here and -1 in the signed version
        // below.
        return (ByteBuffer.wrap(array).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xffff);
    }

    //Parsing 16-bit signed int, little endian format
    public static int parseLittleEndian16BitInt(byte[] array) {
        return ByteBuffer.wrap(array).order(ByteOrder.LITTLE_ENDIAN).getShort();
    }

    //Parsing 24-bit double with int and decimal part
    static Double parseLittleEndian24BitDoubleWithIntAndDecPart(byte[] array) {
        // Byte 0 is the unsigned fractional part and bytes 1–2 are a signed little-endian integer
        // part. The two are joined as text: {0x05, 0x0A, 0x00} gives "10.05" = 10.05. A fractional
        // byte of 150 gives "10.150" = 10.15.
        int decPart = ByteBuffer.wrap(array).get(0)&0xff;
        int intPart = ByteBuffer.wrap(array).order(ByteOrder.LITTLE_ENDIAN).getShort(1);
        return Double.parseDouble(String.format("%d.%02d", intPart, decPart));
    }

    //Parsing 16 bit double with int and dec part
    static Double parseLittleEndian16BitDoubleWithIntAndDecPart(byte[] array){
        int decPart = ByteBuffer.wrap(array).get(0)&0xff;
        // Unlike the 24-bit form, the integer part is one signed byte, -128..127.
        int intPart = ByteBuffer.wrap(array).get(1);
        return Double.parseDouble(String.format("%d.%02d", intPart, decPart));
    }

    //this method converts primitive bytes to objects.
    static Byte[] toObjects(byte[] bytesPrim) {
        Byte[] bytes = new Byte[bytesPrim.length];
        int i = 0;
        for (byte b : bytesPrim) bytes[i++] = b; //Autoboxing
        return bytes;
    }

    //this method converts objects to primitive bytes.
    static byte[] toPrimitives(Byte[] oBytes) {
        byte[] bytes = new byte[oBytes.length];
        for (int i = 0; i < oBytes.length; i++) {
            // Null elements become 0 rather than throwing on unboxing.
            bytes[i] = oBytes[i] != null ? oBytes[i] : 0;
        }
        return bytes;
    }

    //returns the average of the values of a given list
    static double calculateAverage(List<Double> values) {
        Double sum = 0.0d;
        // An empty list returns 0.0 instead of dividing by zero.
        if(!values.isEmpty()) {
            for (double value : values) {
                sum += value;
            }
            return sum / values.size();
        }
        return sum;
    }

    public static long byteArrayToLongLittleEndian(byte[] value) {
        // The signed int from the little-endian read is widened as unsigned, so {0xFF, 0xFF, 0xFF,
        // 0xFF} gives 4294967295.
        return intToLongUnsigned(byteArrayToIntLittleEndian(value));
    }

    public static int byteArrayToIntLittleEndian(byte[] value) {
        return byteArrayToIntLittleEndian(value, 0, value.length);
    }

    public static int byteArrayToIntLittleEndian(byte[] value, int offset, int count) {
        int finalValue = 0;

        // A negative offset, a non-positive count or a range past the end returns 0 rather than
        // throwing.
        if (offset >= 0 && count > 0 && count + offset <= value.length) {
            // Going from the last byte back to the offset means the byte at offset ends up lowest:
            // {0x01, 0x02} goes 2, then (2 << 8) + 1 = 513. With more than four bytes, the later
            // ones are shifted out of the int.
            for(int i = count + offset - 1; i >= offset; --i) {
                finalValue = (finalValue << 8) + byteToIntUnsigned(value[i]);
            }
        }

        return finalValue;
    }

    public static byte[] hexStringToByteArrayLittleEndian(String string, int offset, int length) {
        return hexStringToByteArray(string, offset, length, length, true);
    }

    public static byte[] hexStringToByteArrayLittleEndian(String string, int offset, int length, int bytes) {
        return hexStringToByteArray(string, offset, length, bytes, true);
    }

    public static byte[] hexStringToByteArrayBigEndian(String string, int offset, int length) {
        return hexStringToByteArray(string, offset, length, length, false);
    }

    public static byte[] hexStringToByteArrayBigEndian(String string, int offset, int length, int bytes) {
        return hexStringToByteArray(string, offset, length, bytes, false);
    }

    /**
     * Both length and bytes count hex characters, and each is halved with rounding up to give a
     * byte count.
     */
    private static byte[] hexStringToByteArray(String string, int offset, int length, int bytes, boolean littleEndian) {
        boolean odd = length % 2 == 1;
        // Five characters need 5/2 + 1 = 3 bytes.
        int hexStringLength = length / 2 + length % 2;
        int returningLength = bytes / 2 + bytes % 2;
        // The array is sized to the larger of the two counts, so a larger requested size leaves
        // zero bytes at the end.
        byte[] hexArray = new byte[Math.max(hexStringLength, returningLength)];

        for(int i = 0; i < hexStringLength; ++i) {
            // In little-endian mode "1234" fills {0x12, 0x34}. In big-endian mode indices fill
            // from hexStringLength-1 downward, giving {0x34, 0x12}.
            int index = littleEndian ? i : hexStringLength - 1 - i;
            // With an odd length, the single-character group is the last one in little-endian mode
            // and the first one in big-endian mode.
            boolean checkOdd = littleEndian ? i == hexStringLength - 1 : i == 0;
            boolean using1Char = odd & checkOdd;
            byte value = hexStringToByte(string, offset, using1Char);
            if (littleEndian && using1Char) {
                // The lone digit goes into the high nibble, so little-endian "123" gives {0x12,
                // 0x30}, while big-endian "123" gives {0x23, 0x01}.
                value = (byte)(value << 4);

            }
            hexArray[index] = value;
            if (using1Char) {
                // offset is a local copy, moved forward by the number of characters just used.
                offset++;

            } else {
                offset += 2;
            }
        }

        // Truncation keeps the first returningLength bytes.
        if (returningLength < hexStringLength) {
            byte[] returningHexArray = new byte[returningLength];
            System.arraycopy(hexArray, 0, returningHexArray, 0, returningHexArray.length);
            hexArray = returningHexArray;
        }

        return hexArray;
    }

    public static byte hexStringToByte(String hexString, int offset, boolean using1Char) {
        // A string shorter than offset plus one or two characters throws
        // StringIndexOutOfBoundsException.
        String subCommand = hexString.substring(offset, using1Char ? 1 + offset : 2 + offset);
        byte value = 0;

        for(int i = 0; i < subCommand.length(); ++i) {
            // Each digit shifts the earlier nibble up by four bits, so "a5" gives 0xA5.
            value = (byte)((byte)(value << 4) + charToByte(subCommand.charAt(i)));
        }

        return value;
    }

    public static byte[] byteArraySubset(byte[] byteArray, int offset, int count) {
        byte[] retVal;
        // An invalid range gives an empty array rather than an exception.
        if (offset >= 0 && count >= 0 && offset + count <= byteArray.length) {
            retVal = new byte[count];
            System.arraycopy(byteArray, offset, retVal, 0, count);
        } else {
            retVal = new byte[0];
        }

        return retVal;
    }

    public static byte[] intToByteArray(int value) {
        byte[] bytes = new byte[4];

        for(int i = 0; i < 4; ++i) {
            // Least significant byte first: 0x12345678 becomes {0x78, 0x56, 0x34, 0x12}.
            bytes[i] = (byte)(value >> i * 8);
        }

        return bytes;
    }

    public static int byteToIntUnsigned(byte value) {
        // -1 becomes 255.
        return value & 255;
    }

    public static byte charToByte(char c) {
        if ('0' <= c && c <= '9') {
            return (byte)(c - 48);
        } else if ('a' <= c && c <= 'f') {
            return (byte)(c - 97 + 10);
        } else {
            // Any character that is not a hex digit, such as 'g', silently maps to 0.
            return 'A' <= c && c <= 'F' ? (byte)(c - 65 + 10) : 0;
        }
    }

    public static int swapShort(int value) {
        // Only the low 16 bits are used: 0x1234 becomes 0x3412, and higher bits are dropped.
        int b1 = value & 0xFF;
        int b2 = value >> 8 & 0xFF;

        return (b1 << 8 | b2 << 0) & 0xFFFF;

    }

    public static int intBySettingBit(int number, int n, boolean set) {
        // Java masks an int shift distance to five bits, so n = 32 acts on bit 0.
        return set? number | (1 << n) : number & ~(1 << n);
    }

    static long longBySettingBit(long number, int n, boolean set) {
        return set? number | (1 << n) : number & ~(1 << n);
    }

    public static long intToLongUnsigned(int value) {
        return (long)value & 4294967295L;
    }

    static boolean isBitSet(long number, int n) {
        // isBitSet(5, 2) is true, since 5 is 0b101.
        return (number & (1 << n)) != 0;
    }

    /**
     * Bit index is the low bit and index+1 the high bit: 0b1100 at index 2 gives 3, and 0b0100
     * gives 1.
     */
    static int twoBitsToInteger(long value, int index) {
        boolean bit1 = ParserHelper.isBitSet(value, index);
        boolean bit2 = ParserHelper.isBitSet(value, index + 1);

        int value1 = 0;
        int value2 = 0;

        if (bit1) {
            value1 = 1;
        }

        if (bit2) {
            value2 = 1;
        }

        int result = (value1) + (value2) * 2;
        return result;
    }

    /**
     * Only the low two bits of set are written, at position and position+1:
     * byteBySettingTwoBits(0, 2, 3) gives 0b1100 = 12.
     */
    static byte byteBySettingTwoBits(byte number, int position, int set) {
        long setDec = set;
        boolean bit1 = isBitSet(setDec, 0);
        boolean bit2 = isBitSet(setDec, 1);

        int returnNumber = intBySettingBit(number, position, bit1);
        returnNumber = intBySettingBit(returnNumber, position + 1, bit2);
        return (byte) returnNumber;

    }
}
