/*
 * Plain data holder with public mutable fields and no behaviour.
 */
package com.melvenia.ialert.sensor.model;

public class ITTOTAFlashRowModel_v0 {
    public int  mArrayId;
    public int  mRowCheckSum;
    public int  mDataLength;
    public String mRowNo;
    public byte[] mData;
    public boolean mRowEnd;

}
