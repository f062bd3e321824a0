/*
 * Keeps fixed tag strings for labelling SDK console output, exposed read-only through static
 * getters, plus a package-private helper that prints text to standard output.
 */
package com.melvenia.ialert.sensor.model;

/**
 * Class for handling SDK console logging
 */

public class ITTLogger {

    /**
     * Root tag; the other tags each begin with a colon, so appending one to it gives a label such
     * as ITTSDK:Command.
     */
    private static final String loggingTagForSDK = "ITTSDK";
    private static final String loggingTagForBluetoothCommand = ":Command";
    private static final String loggingTagForSystemStructureRead = ":SystemStr:Read";
    private static final String loggingTagForSystemStructureIoT = ":SystemStr:IoT";
    private static final String loggingTagForRSSICheck = ":RSSI Check";
    private static final String loggingTagINFO = ":INFO";
    private static final String loggingTagERROR = ":ERROR";
    private static final String loggingTagOK = ":OK";

    /**
     * Prints the text unchanged as one line; no tag is added here, so any label must already be in
     * the string.
     */
    static void log(String config) {
        System.out.println(config);
    }

    public static String getLoggingTagForSDK() {
        return loggingTagForSDK;
    }

    public static String getLoggingTagForBluetoothCommand() {
        return loggingTagForBluetoothCommand;
    }

    public static String getLoggingTagForSystemStructureRead() {
        return loggingTagForSystemStructureRead;
    }

    public static String getLoggingTagForSystemStructureIoT() {
        return loggingTagForSystemStructureIoT;
    }

    public static String getLoggingTagForRSSICheck() {
        return loggingTagForRSSICheck;
    }

    public static String getLoggingTagINFO() {
        return loggingTagINFO;
    }

    public static String getLoggingTagERROR() {
        return loggingTagERROR;
    }

    public static String getLoggingTagOK() {
        return loggingTagOK;
    }
}
