/*
 * Converts between text and a packed 6-bit form, in which each character is stored as its ASCII
 * code minus 32. decode turns the bytes into a bit string, reverses it, cuts it into 6-bit groups
 * and maps each group back to a character. encode does the reverse: it reverses the text,
 * subtracts 32 from each code, keeps the low 6 bits of each, and packs the result into a fixed
 * 9-byte array. binaryToInteger is the shared bit-string parser. encodeToByteArray is a separate
 * mapping that keeps only the top 4 of the 6 bits, one byte per character.
 */
package com.melvenia.charilaolaliotis.iAlert.dummy;

import org.apache.commons.codec.binary.BinaryCodec;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

public class SixBitConversion
{
    public SixBitConversion()
    {
        super();
    }

    public static String decode(byte[] bytes) {

        // BinaryCodec gives 8 bit characters per byte. Nine bytes give 72 bits, which is exactly
        // 12 groups of 6.
        String binaryString = BinaryCodec.toAsciiString(bytes);
        String _6bitBinaryString = new StringBuilder(binaryString).reverse().toString();

        String[] input = splitInput(_6bitBinaryString);

        return sixBitdecode(input);

    }

    public static byte[] encode(String str) {

        // Reversing the text before it is turned into bits, and reversing the groups afterwards,
        // brings the characters into the bit order that decode reads back.
        byte[] strBytes = new StringBuilder(str).reverse().toString().getBytes(StandardCharsets.US_ASCII);

        String binaryString = BinaryCodec.toAsciiString(strBytes);

        String[] input = split8BitInput(binaryString);
        ArrayUtils.reverse(input);

        byte[] plus32 = new byte[strBytes.length];
        for (int i = 0; i < input.length; i++) {
            String s = input[i];
            // Removes the offset of 32. For example, 'A' (65) becomes 33, which is 00100001 in
            // binary.
            Integer add = binaryToInteger(s) - 32;
            plus32[i] = add.byteValue();
        }

        binaryString = BinaryCodec.toAsciiString(plus32);

        input = split8BitInput(binaryString);
        ArrayUtils.reverse(input);
        String finalBinaryToConvertToBytes = "";
        for (String s : input) {
            // Keeps the low 6 bits of each byte, so 00100001 contributes 100001. The joined length
            // must be a multiple of 8, which means the text length must be a multiple of 4.
            finalBinaryToConvertToBytes = finalBinaryToConvertToBytes + s.substring(2, 8);
        }

        input = split8BitInput(finalBinaryToConvertToBytes);
        ArrayUtils.reverse(input);

        // Nine bytes hold 12 characters. Shorter input leaves the bytes at the end as zero.
        byte[] finaleBytes = new byte[9];
        for (int i = 0; i < input.length; i++) {
            // parseInt returns 0 to 255, and the cast to byte wraps values above 127 to negative
            // numbers.
            finaleBytes[i] = (byte) (Integer.parseInt(input[i], 2) & 0xFF);
        }

        return finaleBytes;
    }

    private static String[] split8BitInput(String s) {
        StringBuilder splitStr;
        int charIndex = 0;
        String[] input = new String[s.length() / 8];
        int strIndex = 0;
        while (charIndex < s.length()) {
            splitStr = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                splitStr.append(s.charAt(charIndex));
                charIndex++;
            }
            input[strIndex] = splitStr.toString();
            strIndex++;
        }
        return input;
    }

    /**
     * The input length must be a multiple of 6, because every group is read as exactly 6
     * characters.
     */
    public static String[] splitInput(String s)
    {
        StringBuilder splitStr;
        int charIndex = 0;
        String[] input = new String[s.length()/6];
        int strIndex = 0;
        while(charIndex < s.length())
        {
            splitStr = new StringBuilder();
            for(int i = 0; i < 6; i++)
            {
                splitStr.append(s.charAt(charIndex));
                charIndex++;
            }
            input[strIndex] = splitStr.toString();
            strIndex++;
        }
        return input;
    }

    public static String sixBitdecode(String[] asciibits)
    {
        StringBuilder convertedString = new StringBuilder();

        for(String str : asciibits)
        {
            // Adding "00" and then reversing makes a byte with its top two bits at zero. For
            // example, "100000" becomes "00000001", which is 1, and adding 32 gives '!'.
            str = str + "00";
            str = new StringBuilder(str).reverse().toString();
            Integer val = binaryToInteger(str);
            val += 32;
            char ch = Character.toChars(val)[0];
            convertedString.append(String.valueOf(ch));
        }
        return convertedString.toString();
    }

    /**
     * Reads the string most significant bit first, and any character other than '1' counts as 0.
     * For example, "101" gives 5.
     */
    public static Integer binaryToInteger(String binary)
    {
        char[] numbers=binary.toCharArray();
        Integer sum=0;
        int i =0;
        for(int j=numbers.length-1;j>=0;j--) {
            if (numbers[j] == '1') {
                sum += (int) Math.pow(2, i);
            }
            i++;
        }
        return sum;
    }

    public static byte[] encodeToByteArray(String str)
    {
        ArrayList<Integer> list = new ArrayList<>();
        List<Byte> list1 = new ArrayList<Byte>();
        char[] ch = str.toCharArray();

        for(int i = 0; i < ch.length; i++)
        {
            // Keeps the top 4 of the 6 offset bits. For example, 'A' gives (65 - 32) >> 2 = 8.
            list1.add((byte) ((ch[i]-32)>>2));
        }
        return toByteArray(list1);
    }

    public static byte[] toByteArray(List<Byte> list)
    {
        byte[] result = new byte[list.size()];
        for(int i =0; i < list.size(); i++)
        {
            result[i] = (byte) list.get(i);
        }
        return result;
    }
}
