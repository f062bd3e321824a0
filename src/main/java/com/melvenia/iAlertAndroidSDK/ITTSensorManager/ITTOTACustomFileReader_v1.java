/*
 * Parses the firmware file line by line into a map of row lists and fails with
 * InvalidFileFormatException at the first line it cannot read. The header must be the first line
 * and is checked for length before any other line is read. Later lines are dispatched by their
 * prefix, and data rows are collected in file order. The update handler then takes the header
 * fields, the optional application range and vector, and the rows from the map.
 */
package com.melvenia.iAlertAndroidSDK.ITTSensorManager;

import com.melvenia.ialert.sensor.model.ITTOTAFlashRowModel_v1;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a .cyacd2 firmware file. The first line is the header in hex: file version, silicon id
 * (4 bytes, little endian), silicon revision, checksum type, application id and product id (4
 * bytes). "@APPINFO:0x&lt;start&gt;,0x&lt;length&gt;" gives the application's flash range,
 * "@EIV:&lt;hex&gt;" the encryption vector, and each ":&lt;hex&gt;" line a row: a 4-byte
 * little-endian address followed by the row's data. Each part is one list of the map, under
 * HEADER, APPINFO, EIV and DATA; the header, the application range (address = start, data = the
 * length as 4 little-endian bytes) and the vector are one-row lists.
 */
class ITTOTACustomFileReader_v1 {

    static final String HEADER = "HEADER";
    static final String APPINFO = "APPINFO";
    static final String EIV = "EIV";
    static final String DATA = "DATA";

    /**
     * Version 1 + silicon id 4 + revision 1 + checksum type 1 + application id 1 + product id 4
     * bytes.
     */
    static final int HEADER_LENGTH = 12;

    static class InvalidFileFormatException extends Exception {
        InvalidFileFormatException(String message) {
            super(message);
        }
    }

    private final String filePath;

    ITTOTACustomFileReader_v1(String filePath) {
        this.filePath = filePath;
    }

    /**
     * I/O errors propagate unchanged, and try-with-resources closes the reader either way. Only
     * HEADER and DATA are always present in the result.
     */
    Map<String, List<ITTOTAFlashRowModel_v1>> readLines() throws InvalidFileFormatException, IOException {
        Map<String, List<ITTOTAFlashRowModel_v1>> contents = new HashMap<>();
        List<ITTOTAFlashRowModel_v1> rows = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(filePath))) {
            String line = reader.readLine();
            if (line == null) {
                throw new InvalidFileFormatException("Empty firmware file");
            }
            // The first line is only trimmed, never skipped, so a blank first line gives zero
            // bytes and fails the length check.
            byte[] header = hexToBytes(line.trim());
            if (header.length != HEADER_LENGTH) {
                throw new InvalidFileFormatException("Invalid header");
            }
            contents.put(HEADER, single(0, header));

            // Blank lines are ignored only after the header.
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }
                if (line.startsWith("@APPINFO:")) {
                    String[] range = line.substring("@APPINFO:".length()).split(",");
                    if (range.length != 2) {
                        throw new InvalidFileFormatException("Invalid application info: " + line);
                    }
                    long start = parseHexNumber(range[0]);
                    long length = parseHexNumber(range[1]);
                    // A repeated @APPINFO or @EIV line replaces the earlier entry, so the last one
                    // wins; "@APPINFO:0x10000000,0x8000" gives address 0x10000000 and data 00 80
                    // 00 00.
                    contents.put(APPINFO, single(start, littleEndian32(length)));
                } else if (line.startsWith("@EIV:")) {
                    contents.put(EIV, single(0, hexToBytes(line.substring("@EIV:".length()))));
                } else if (line.startsWith(":")) {
                    byte[] bytes = hexToBytes(line.substring(1));
                    // Four bytes are only an address, so a row needs at least one data byte.
                    if (bytes.length <= 4) {
                        throw new InvalidFileFormatException("Invalid data row: " + line);
                    }
                    ITTOTAFlashRowModel_v1 row = new ITTOTAFlashRowModel_v1();
                    // Each byte is masked to an unsigned long before shifting so sign extension
                    // cannot leak in; 00 10 00 00 gives 0x1000.
                    row.mAddress = (bytes[0] & 0xFFL) | (bytes[1] & 0xFFL) << 8 | (bytes[2] & 0xFFL) << 16 | (bytes[3] & 0xFFL) << 24;
                    row.mData = new byte[bytes.length - 4];
                    System.arraycopy(bytes, 4, row.mData, 0, row.mData.length);
                    rows.add(row);
                } else {
                    throw new InvalidFileFormatException("Unknown line: " + line);
                }
            }
        }
        // Checked after the file is closed, so a file holding only a header and metadata is
        // rejected here.
        if (rows.isEmpty()) {
            throw new InvalidFileFormatException("No data rows");
        }
        contents.put(DATA, rows);
        return contents;
    }

    /**
     * Wraps one value as a one-row list so every map entry has the same shape.
     */
    private static List<ITTOTAFlashRowModel_v1> single(long address, byte[] data) {
        ITTOTAFlashRowModel_v1 row = new ITTOTAFlashRowModel_v1();
        row.mAddress = address;
        row.mData = data;
        List<ITTOTAFlashRowModel_v1> list = new ArrayList<>();
        list.add(row);
        return list;
    }

    /**
     * Keeps the low 32 bits, lowest byte first; 0x12345678 becomes 78 56 34 12.
     */
    static byte[] littleEndian32(long value) {
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    /**
     * An optional 0x or 0X prefix is dropped, and any parse failure is reported as a format error
     * that quotes the original text.
     */
    private static long parseHexNumber(String text) throws InvalidFileFormatException {
        String digits = text.trim();
        if (digits.startsWith("0x") || digits.startsWith("0X")) {
            digits = digits.substring(2);
        }
        try {
            return Long.parseLong(digits, 16);
        } catch (NumberFormatException e) {
            throw new InvalidFileFormatException("Invalid number: " + text);
        }
    }

    /**
     * Two digits per byte, high nibble first, so "1aF0" gives 1A F0; an empty string gives an
     * empty array.
     */
    private static byte[] hexToBytes(String hex) throws InvalidFileFormatException {
        if (hex.length() % 2 != 0) {
            throw new InvalidFileFormatException("Odd number of hex digits");
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new InvalidFileFormatException("Invalid hex digit");
            }
            bytes[i] = (byte) (high << 4 | low);
        }
        return bytes;
    }
}
