/*
 * Plain holder filled by the firmware file reader and read by the update handler; its fields are
 * set directly.
 */
package com.melvenia.ialert.sensor.model;

/**
 * One data row of a .cyacd2 firmware file: the flash address it goes to and its bytes (the v1
 * counterpart of ITTOTAFlashRowModel_v0, whose rows carry array and row numbers instead).
 */
public class ITTOTAFlashRowModel_v1 {
    public long mAddress;
    public byte[] mData;
}
