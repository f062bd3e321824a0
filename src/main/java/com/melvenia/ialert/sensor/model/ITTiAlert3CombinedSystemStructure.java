/*
 * Splits one raw advertisement byte array into a system structure record and, when the array is
 * long enough, a following OHS system structure record. recordWithData chooses the split only by
 * comparing the array length with the lengths reported by the two record classes, then hands each
 * slice to that class's own parser. getRecordAndExtraInfoData goes the other way and joins the two
 * records' bytes in the same order. toMap merges both records' maps into one flat map.
 */
package com.melvenia.ialert.sensor.model;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * This class combines the SystemStructure and OHSSystemStructure. This class encapsulates decision making responsibilities.
 *
 */

public class ITTiAlert3CombinedSystemStructure {
    /**
     * Assigned in both branches of recordWithData that build an object; it holds whatever the
     * system structure parser returned.
     */
    private ITTiAlert3SystemStructure systemStructure;
    /**
     * Stays null when the data held only the system structure, so callers must check it before
     * use.
     */
    private ITTiAlert3OHSSystemStructure ohsSystemStructure;

    /**
     * Package-private, so code outside the package gets instances only from recordWithData.
     */
    ITTiAlert3CombinedSystemStructure() {
    }

    /**
     * Precondition: data is non-null, since its length is read at once. Any length other than the
     * three accepted totals yields null rather than an exception, and that includes a combined
     * record that lacks only the OHS extra bytes.
     */
    public static ITTiAlert3CombinedSystemStructure recordWithData(byte[] data, ITTiAlert3AdvertisingPacketInterface packetInterface, Date advertisementDate) {
        int systemStructureDataLength = ITTiAlert3SystemStructure.getSystemStructureDataLength();
        int systemStructureExtraDataLength = ITTiAlert3SystemStructure.getExtraInfoDataLength();
        int ohsSystemStructureDataLength = ITTiAlert3OHSSystemStructure.getOHSSystemStructureDataLength();
        int ohsSystemStructureExtraDataLength = ITTiAlert3OHSSystemStructure.getExtraInfoDataLength();

        ITTiAlert3CombinedSystemStructure combinedSystemStructure;

        //If the length of the data is either:
        //systemStructureDataLength
        //Or, systemStructureDataLength + systemStructureExtraDataLength (if there is the SystemStructureExtra data present)
        //Then create and return the iAlert3 SystemStructure object
        //
        //Otherwise, if the length of the data is:
        //systemStructureDataLength + systemStructureExtraDataLength + ohsSystemStructureDataLength + ohsSystemStructureExtraDataLength
        //Then create the iAlert3 SystemStructure object and OHSSystemStructure object and return a CombinedSystemStructure object with both of them.
        //
        //Otherwise, return null.
        if (data.length == systemStructureDataLength || data.length == systemStructureDataLength + systemStructureExtraDataLength) { //Only system structure present
            combinedSystemStructure = new ITTiAlert3CombinedSystemStructure();
            // The whole array is passed on unsliced, so the system structure parser also receives
            // the extra bytes when they are present.
            combinedSystemStructure.setSystemStructure(ITTiAlert3SystemStructure.recordWithData(data, packetInterface, advertisementDate));
        } else if (data.length == systemStructureDataLength + systemStructureExtraDataLength + ohsSystemStructureDataLength + ohsSystemStructureExtraDataLength) {
            combinedSystemStructure = new ITTiAlert3CombinedSystemStructure();
            // Worked example with lengths 20, 4, 10 and 2: a 36-byte array gives bytes 0 to 23 to
            // the system structure and bytes 24 to 35 to the OHS parser on the next line, because
            // copyOfRange end indices are exclusive.
            combinedSystemStructure.setSystemStructure(ITTiAlert3SystemStructure.recordWithData(Arrays.copyOfRange(data, 0, systemStructureDataLength + systemStructureExtraDataLength), packetInterface, advertisementDate));
            combinedSystemStructure.setOhsSystemStructure(ITTiAlert3OHSSystemStructure.recordWithData(Arrays.copyOfRange(data, systemStructureDataLength + systemStructureExtraDataLength, systemStructureDataLength + systemStructureExtraDataLength + ohsSystemStructureDataLength + ohsSystemStructureExtraDataLength), packetInterface, advertisementDate));
        } else {
            combinedSystemStructure = null;
        }

        return combinedSystemStructure;
    }


    /**
     * Both records must be non-null, since each is dereferenced; the system structure bytes come
     * first, in the same order that recordWithData splits them.
     */
    public static byte[] getRecordAndExtraInfoData(ITTiAlert3SystemStructure theRecord, ITTiAlert3OHSSystemStructure ohsRecord) {
        byte[] systemStructureData = theRecord.getRecordAndExtraInfoData();
        byte[] ohsSystemStructureData = ohsRecord.getRecordAndExtraInfoData();

        byte[] combinedData = new byte[systemStructureData.length + ohsSystemStructureData.length];
        System.arraycopy(systemStructureData, 0, combinedData, 0, systemStructureData.length);
        System.arraycopy(ohsSystemStructureData, 0, combinedData, systemStructureData.length, ohsSystemStructureData.length);
        return combinedData;
    }

    public ITTiAlert3SystemStructure getSystemStructure() {
        return systemStructure;
    }

    public void setSystemStructure(ITTiAlert3SystemStructure systemStructure) {
        this.systemStructure = systemStructure;
    }

    public ITTiAlert3OHSSystemStructure getOhsSystemStructure() {
        return ohsSystemStructure;
    }

    public void setOhsSystemStructure(ITTiAlert3OHSSystemStructure ohsSystemStructure) {
        this.ohsSystemStructure = ohsSystemStructure;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();

        if (this.getSystemStructure() != null) {
            // Entries are copied in this order, so when a key is in both maps the OHS value added
            // below replaces the system structure value.
            map.putAll(this.getSystemStructure().toMap());
        }

        if (this.getOhsSystemStructure() != null) {
            map.putAll(this.getOhsSystemStructure().toMap());
        }

        return map;
    }
}
