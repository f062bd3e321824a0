/*
 * Collects constant keys and codes used around an update flow: PREF_ and EXTRA_ string keys,
 * security-key settings, and two sets of bootloader command codes and size limits, one per
 * protocol version. Nothing here holds state or runs logic. Every member is a compile-time
 * constant, so Java inlines the values into callers, and changing one requires those callers to be
 * recompiled.
 */
package com.melvenia.ialert.sensor.model;

public class ITTOTAConstants {

    /**
     * Each PREF_ key uses its own name as its value, so keys stay distinct as long as the names
     * do.
     */
    public static final String PREF_OTA_ACTIVE_APP_ID = "PREF_OTA_ACTIVE_APP_ID";
    public static final String PREF_OTA_FILE_ONE_NAME = "PREF_OTA_FILE_ONE_NAME";
    public static final String PREF_OTA_FILE_TWO_NAME = "PREF_OTA_FILE_TWO_NAME";
    public static final String PREF_OTA_FILE_TWO_PATH = "PREF_OTA_FILE_TWO_PATH";
    public static final String PREF_PROGRAM_ROW_NO = "PREF_PROGRAM_ROW_NO";
    public static final String PREF_PROGRAM_ROW_START_POS = "PREF_PROGRAM_ROW_START_POS";
    public static final String PREF_PROGRAM_ROW_NO_RETRY = "PREF_PROGRAM_ROW_NO_RETRY";
    public static final String PREF_PROGRAM_ROW_START_POS_RETRY = "PREF_PROGRAM_ROW_START_POS_RETRY";
    public static final String PREF_DEV_ADDRESS = "PREF_DEV_ADDRESS";
    public static final String PREF_OTA_SECURITY_KEY = "PREF_OTA_SECURITY_KEY";
    public static final String PREF_BOOTLOADER_STATE = "PREF_BOOTLOADER_STATE";
    public static final String PREF_MTU_NEGOTIATED = "PREF_MTU_NEGOTIATED";
    public static final String PREF_IS_CYACD2_FILE = "PREF_IS_CYACD2_FILE";
    /**
     * SELECTION_FLAG through REQ_FILE_COUNT follow the same pattern of value equal to name.
     */
    public static final String SELECTION_FLAG = "SELECTION_FLAG";
    public static final String ARRAYLIST_SELECTED_FILE_NAMES = "ARRAYLIST_SELECTED_FILE_NAMES";
    public static final String ARRAYLIST_SELECTED_FILE_PATHS = "ARRAYLIST_SELECTED_FILE_PATHS";
    public static final String REQ_FILE_COUNT = "REQ_FILE_COUNT";
    /**
     * Fixed security key size; code that builds or reads a key must match this count of six.
     */
    public static final int SECURITY_KEY_SIZE = 6;
    /**
     * Sentinel -1 meaning no security key; being a long, an int key compared with it is widened
     * first.
     */
    public static final long NO_SECURITY_KEY = -1;
    public static final String EXTRA_ACTIVE_APP = "EXTRA_ACTIVE_APP";
    public static final String EXTRA_SECURITY_KEY = "EXTRA_SECURITY_KEY";
    /**
     * The stored string is PREF_EXTRA_ARRAY_ID, not the constant's name, so any code using the
     * literal text must match that value.
     */
    public static final String PREF_ARRAY_ID = "PREF_EXTRA_ARRAY_ID";
    /**
     * Each EXTRA_ key from here on shares one long dotted prefix, so the keys differ only in their
     * final segment.
     */
    public static final String EXTRA_SILICON_ID = "com.cypress.cysmart.backgroundservices.EXTRA_SILICON_ID";
    public static final String EXTRA_SILICON_REV = "com.cypress.cysmart.backgroundservices.EXTRA_SILICON_REV";
    public static final String EXTRA_SEND_DATA_ROW_STATUS = "com.cypress.cysmart.backgroundservices.EXTRA_SEND_DATA_ROW_STATUS";
    public static final String EXTRA_BYTE_SERVICE_UUID_VALUE = "com.cypress.cysmart.backgroundservices.EXTRA_BYTE_SERVICE_UUID_VALUE";
    public static final String EXTRA_BYTE_VALUE = "com.cypress.cysmart.backgroundservices.EXTRA_BYTE_VALUE";
    public static final String EXTRA_PROGRAM_ROW_STATUS = "com.cypress.cysmart.backgroundservices.EXTRA_PROGRAM_ROW_STATUS";
    public static final String EXTRA_VERIFY_APP_STATUS = "com.cypress.cysmart.backgroundservices.EXTRA_VERIFY_APP_STATUS";
    public static final String EXTRA_VERIFY_EXIT_BOOTLOADER = "com.cypress.cysmart.backgroundservices.EXTRA_VERIFY_EXIT_BOOTLOADER";
    public static final String EXTRA_SET_ACTIVE_APP = "com.cypress.cysmart.backgroundservices.EXTRA_SET_ACTIVE_APP";
    public static final String EXTRA_VERIFY_ROW_CHECKSUM = "com.cypress.cysmart.backgroundservices.EXTRA_VERIFY_ROW_CHECKSUM";
    public static final String EXTRA_VERIFY_ROW_STATUS = "com.cypress.cysmart.backgroundservices.EXTRA_VERIFY_ROW_STATUS";
    public static final String EXTRA_VERIFY_CHECKSUM_STATUS = "com.cypress.cysmart.backgroundservices.EXTRA_VERIFY_CHECKSUM_STATUS";
    public static final String EXTRA_ERROR_OTA = "com.cypress.cysmart.backgroundservices.EXTRA_ERROR_OTA";
    public static final String EXTRA_START_ROW = "com.cypress.cysmart.backgroundservices.EXTRA_START_ROW";
    public static final String EXTRA_END_ROW = "com.cypress.cysmart.backgroundservices.EXTRA_END_ROW";
    public static final String EXTRA_BTLDR_SDK_VER = "com.cypress.cysmart.backgroundservices.EXTRA_BTLDR_SDK_VER";
    public static final String EXTRA_APP_ACTIVE = "com.cypress.cysmart.backgroundservices.EXTRA_APP_ACTIVE";
    public static final String EXTRA_APP_VALID = "com.cypress.cysmart.backgroundservices.EXTRA_APP_VALID";
    public static final String EXTRA_BYTE_INSTANCE_VALUE = "com.cypress.cysmart.backgroundservices.EXTRA_BYTE_INSTANCE_VALUE";
    public static final String EXTRA_BYTE_UUID_VALUE = "com.cypress.cysmart.backgroundservices.EXTRA_BYTE_UUID_VALUE";
    public static final String EXTRA_BYTE_SERVICE_INSTANCE_VALUE = "com.cypress.cysmart.backgroundservices.EXTRA_BYTE_SERVICE_INSTANCE_VALUE";
    public static final String EXTRA_BYTE_DESCRIPTOR_INSTANCE_VALUE = "com.cypress.cysmart.backgroundservices.EXTRA_BYTE_DESCRIPTOR_INSTANCE_VALUE";
    public static final String EXTRA_DESCRIPTOR_BYTE_VALUE = "com.cypress.cysmart.backgroundservices.EXTRA_DESCRIPTOR_BYTE_VALUE";
    public static final String EXTRA_DESCRIPTOR_BYTE_VALUE_UUID = "com.cypress.cysmart.backgroundservices.EXTRA_DESCRIPTOR_BYTE_VALUE_UUID";
    public static final String EXTRA_DESCRIPTOR_BYTE_VALUE_CHARACTERISTIC_UUID = "com.cypress.cysmart.backgroundservices.EXTRA_DESCRIPTOR_BYTE_VALUE_CHARACTERISTIC_UUID";
    /**
     * Cast from 0xFF, so the byte holds -1 in Java's signed byte type; compare it with byte
     * values, since comparing it with the int 255 is false.
     */
    public static final byte ACTIVE_APP_NO_CHANGE = (byte) 0xFF;

    /**
     * Command codes and limits for the first protocol version; as an inner class with only
     * constants, its fields are read through the class name without an outer instance.
     */
    public class BootLoaderCommands_v0 {
        public static final int PACKET_START = 0x01;
        /**
         * VERIFY_APP in v1 has this same value 0x31, so the code alone does not identify the
         * protocol version.
         */
        public static final int VERIFY_CHECK_SUM = 0x31;
        public static final int GET_FLASH_SIZE = 0x32;
        public static final int GET_APP_STATUS = 0x33;
        public static final int ENTER_BOOTLOADER = 0x38;
        public static final int SEND_DATA = 0x37;
        public static final int PROGRAM_ROW = 0x39;
        public static final int VERIFY_ROW = 0x3A;
        public static final int EXIT_BOOTLOADER = 0x3B;
        public static final int SET_ACTIVE_APP = 0x36;
        public static final int PACKET_END = 0x17;
        public static final int BASE_CMD_SIZE = 7;
        /**
         * The limit is 133 when a response is expected and 300 when not; v1 uses the same pair.
         */
        public static final int WRITE_WITH_RESP_MAX_DATA_SIZE = 133;
        public static final int WRITE_NO_RESP_MAX_DATA_SIZE = 300;
    }

    /**
     * Second protocol version: PACKET_START, ENTER_BOOTLOADER, SEND_DATA, EXIT_BOOTLOADER,
     * PACKET_END, BASE_CMD_SIZE and both size limits match v0, VERIFY_APP reuses v0's 0x31, and
     * the remaining codes are values v0 does not use.
     */
    public class BootLoaderCommands_v1 {
        public static final int PACKET_START = 0x01;
        public static final int VERIFY_APP = 0x31;
        public static final int ENTER_BOOTLOADER = 0x38;
        public static final int SEND_DATA = 0x37;
        public static final int SEND_DATA_WITHOUT_RESPONSE = 0x47;
        public static final int PROGRAM_DATA = 0x49;
        public static final int VERIFY_DATA = 0x4A;
        public static final int EXIT_BOOTLOADER = 0x3B;
        public static final int PACKET_END = 0x17;
        public static final int SYNC = 0x35;
        public static final int SET_APP_METADATA = 0x4C;
        public static final int SET_EIV = 0x4D;
        public static final int BASE_CMD_SIZE = 7;
        public static final int WRITE_WITH_RESP_MAX_DATA_SIZE = 133;
        public static final int WRITE_NO_RESP_MAX_DATA_SIZE = 300;
        /**
         * Unlike the other v1 members this is a string, and it equals its own name.
         */
        public static final String POST_SYNC_ENTER_BOOTLOADER = "POST_SYNC_ENTER_BOOTLOADER";
    }
}
