/*
 * Static text helpers for the diagnostics summaries. The private constructor keeps the class from
 * being instantiated. Both helpers walk the characters once and return null for null input.
 */
package com.melvenia.iAlert.utils;

/**
 * String helpers for the texts that the diagnostics summaries build.
 */
public class Utils {

    private Utils() {
    }

    /**
     * Drops trailing whitespace only, e.g. the spaces that pad a tag to 12 characters:
     * "PUMP 1      " gives "PUMP 1". Null stays null.
     */
    public static String rightTrim(String string) {
        if (string == null) {
            return null;
        }
        int end = string.length();
        // Stops at index 0, so an all-whitespace string gives "" and an empty string stays empty.
        while (end > 0 && Character.isWhitespace(string.charAt(end - 1))) {
            end--;
        }
        return string.substring(0, end);
    }

    /**
     * Upper-cases the first letter of each word and leaves the rest as it is: "sensor" gives
     * "Sensor". Null stays null.
     */
    public static String capitalizeString(String string) {
        if (string == null) {
            return null;
        }
        char[] chars = string.toCharArray();
        boolean wordStart = true;
        for (int i = 0; i < chars.length; i++) {
            // Any whitespace, tabs and newlines included, starts a new word. Letters after
            // punctuation stay as they are: "a-b c" gives "A-b C".
            if (Character.isWhitespace(chars[i])) {
                wordStart = true;
            } else if (wordStart) {
                chars[i] = Character.toUpperCase(chars[i]);
                wordStart = false;
            }
        }
        return new String(chars);
    }
}
