/*
 * Reads an acquisition rate from a record's raw bytes and reports it in minutes by
 * integer-dividing the 16-bit value by 12. The constructor is package-private, so instances are
 * created through recordWithData.
 */
package com.melvenia.ialert.sensor.model;

public class ITTPressureAcquisitionRateRecord extends ITTPressureResponseRecord {
    private int acquisitionRateInMinutes;

    ITTPressureAcquisitionRateRecord() {
        super();
    }

    public static ITTPressureAcquisitionRateRecord recordWithData(byte[] recordData ,ITTPressureSensorAdvertisingPacketInterface packetData){
        ITTPressureAcquisitionRateRecord record = new ITTPressureAcquisitionRateRecord();
        record.setRecordData(recordData);
        record.setPacketInterface(packetData);
        return record;
    }

    public int getAcquisitionRateInMinutes() {
        // Integer division truncates, so a raw 25 gives 2; the field is overwritten on every call.
        acquisitionRateInMinutes = getAcquisitionRate() / 12;
        return acquisitionRateInMinutes;
    }

    @Override
    public Object clone() {
        ITTPressureAcquisitionRateRecord clonedRecord = null;

        // The byte array is copied with clone, so the copy's bytes are independent; null parts
        // stay null.
        clonedRecord = ITTPressureAcquisitionRateRecord.recordWithData((this.recordData != null)? this.recordData.clone():null,(this.packetInterface != null)? (ITTPressureSensorAdvertisingPacketInterface) this.packetInterface.clone():null);

        return clonedRecord;
    }

    private int getAcquisitionRate() {
        return ParserHelper.parseLittleEndian16BitUInt(recordData);
    }
}
