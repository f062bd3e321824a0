/*
 * Static helpers for sensor data. They decode bit-packed 6-bit text, reverse the parts of a
 * separated string, join strings, concatenate byte arrays and slice with clamped bounds. The
 * private constructor means the class is only used through its static methods.
 */
package com.melvenia.ialert.sensor.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * String and byte-array helpers of the sensor SDK.
 */
public class ITTStringUtils {

    private ITTStringUtils() { }

    /**
     * Decodes 6-bit characters packed least significant bit first, as SixBitConversion.decode
     * does: character k is bits 6k to 6k+5 of the little-endian bit stream, plus 32 (so 0 is a
     * space). Nine bytes give twelve characters; leftover bits are ignored.
     */
    public static String decode6BitString(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        // Integer division drops a partial character. For example, 2 bytes (16 bits) give 2
        // characters, and bits 12 to 15 are ignored.
        int characters = bytes.length * 8 / 6;
        for (int k = 0; k < characters; k++) {
            int value = 0;
            for (int bit = 0; bit < 6; bit++) {
                int streamBit = k * 6 + bit;
                // Shifting the sign-extended byte by less than 8 and masking with 1 still reads
                // the wanted bit, so negative bytes decode correctly. Example: bytes 0xA1, 0x08
                // give value 33 and then 34, that is "AB".
                if ((bytes[streamBit / 8] >> (streamBit % 8) & 1) == 1) {
                    value |= 1 << bit;
                }
            }
            result.append((char) (value + 32));
        }
        return result.toString();
    }

    /**
     * Splits by the regex separator and joins the parts in reverse order, e.g. a MAC address
     * "AA:BB:CC" split by ":" gives "CCBBAA".
     */
    public static String splitAndReverseString(String string, String separatorRegex) {
        // Arrays.asList wraps the split array, so Collections.reverse reorders it in place.
        // String.split drops trailing empty parts, so "AA:BB:" gives "BBAA".
        List<String> parts = Arrays.asList(string.split(separatorRegex));
        Collections.reverse(parts);
        return String.join("", parts);
    }

    public static String joinStringList(String separator, List<String> strings) {
        return String.join(separator, strings);
    }

    public static byte[] addAll(byte[] first, byte[] second) {
        // The first array's bytes are kept by copyOf, which also sizes the result. For example,
        // lengths 2 and 3 give 5 bytes with second at index 2.
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /**
     * Bytes from start (inclusive) to end (exclusive), with both clamped to the array.
     */
    public static byte[] subarray(byte[] array, int start, int end) {
        int from = Math.max(0, start);
        int to = Math.min(array.length, end);
        // If the clamped range is empty or inverted, such as subarray(a, 5, 3), a new empty array
        // is returned instead of throwing. subarray([1,2,3], -1, 9) returns all three bytes.
        return to <= from ? new byte[0] : Arrays.copyOfRange(array, from, to);
    }
}
