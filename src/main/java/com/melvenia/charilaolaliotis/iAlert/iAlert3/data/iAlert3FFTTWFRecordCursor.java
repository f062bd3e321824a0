/*
 * Writes iAlert3FFTTWFRecord entities into an ObjectBox store. ObjectBox uses the nested Factory
 * to create one cursor per transaction and native cursor handle. put reads every field, turns the
 * packet and the double lists into strings through converters, and passes the values to a chain of
 * native collect calls. The first call is flagged 1 and the last is flagged 2; the last call
 * returns the stored id, which is written back to the entity before the store is attached and the
 * companionFfts relation is applied. The column ids all come from the iAlert3FFTTWFRecord_
 * metadata class.
 */
package com.melvenia.charilaolaliotis.iAlert.iAlert3.data;

import com.melvenia.ialert.sensor.model.ITTLEPacket;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

import java.util.ArrayList;
import java.util.Date;

/**
 * Cursor for table "iAlert3FFTTWFRecord".
 */
public final class iAlert3FFTTWFRecordCursor extends Cursor<iAlert3FFTTWFRecord> {
    /**
     * Called by ObjectBox whenever a transaction needs a cursor for this entity type.
     */
    static final class Factory implements CursorFactory<iAlert3FFTTWFRecord> {
        @Override
        public Cursor<iAlert3FFTTWFRecord> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new iAlert3FFTTWFRecordCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }

    /**
     * Reads an entity's id field for getId.
     */
    private static final iAlert3FFTTWFRecord_.iAlert3FFTTWFRecordIdGetter ID_GETTER = iAlert3FFTTWFRecord_.__ID_GETTER;

    /**
     * Each converted property has its own converter instance. The packet uses
     * iAlert3ResponseRecord's converter, so packets are stored in the same string format as in
     * that entity.
     */
    private final iAlert3ResponseRecord.ITTLEPacketConverter ittlePacketConverter = new iAlert3ResponseRecord.ITTLEPacketConverter();
    /**
     * Each of these turns an ArrayList<Double> into the string stored for one axis of the FFT,
     * g-FFT or time-domain data.
     */
    private final iAlert3FFTTWFRecord.ArrayOfDoubleConverter fftDataXFromAWSConverter = new iAlert3FFTTWFRecord.ArrayOfDoubleConverter();
    private final iAlert3FFTTWFRecord.ArrayOfDoubleConverter fftDataYFromAWSConverter = new iAlert3FFTTWFRecord.ArrayOfDoubleConverter();
    private final iAlert3FFTTWFRecord.ArrayOfDoubleConverter fftDataZFromAWSConverter = new iAlert3FFTTWFRecord.ArrayOfDoubleConverter();
    private final iAlert3FFTTWFRecord.ArrayOfDoubleConverter gFFTDataXFromAWSConverter = new iAlert3FFTTWFRecord.ArrayOfDoubleConverter();
    private final iAlert3FFTTWFRecord.ArrayOfDoubleConverter gFFTDataYFromAWSConverter = new iAlert3FFTTWFRecord.ArrayOfDoubleConverter();
    private final iAlert3FFTTWFRecord.ArrayOfDoubleConverter gFFTDataZFromAWSConverter = new iAlert3FFTTWFRecord.ArrayOfDoubleConverter();
    private final iAlert3FFTTWFRecord.ArrayOfDoubleConverter timeDomainDataXFromAWSConverter = new iAlert3FFTTWFRecord.ArrayOfDoubleConverter();
    private final iAlert3FFTTWFRecord.ArrayOfDoubleConverter timeDomainDataYFromAWSConverter = new iAlert3FFTTWFRecord.ArrayOfDoubleConverter();
    private final iAlert3FFTTWFRecord.ArrayOfDoubleConverter timeDomainDataZFromAWSConverter = new iAlert3FFTTWFRecord.ArrayOfDoubleConverter();

    /**
     * Property ids are read once from the metadata class. They tell the collect calls which column
     * each value belongs to.
     */
    private static final int __ID_ittlePacket = iAlert3FFTTWFRecord_.ittlePacket.id;
    private static final int __ID_iAlertID = iAlert3FFTTWFRecord_.iAlertID.id;
    private static final int __ID_recordData = iAlert3FFTTWFRecord_.recordData.id;
    private static final int __ID_iAlertRuntime = iAlert3FFTTWFRecord_.iAlertRuntime.id;
    private static final int __ID_iAlertRuntimeDate = iAlert3FFTTWFRecord_.iAlertRuntimeDate.id;
    private static final int __ID_iAlertRecordDate = iAlert3FFTTWFRecord_.iAlertRecordDate.id;
    private static final int __ID_accountID = iAlert3FFTTWFRecord_.accountID.id;
    private static final int __ID_routeID = iAlert3FFTTWFRecord_.routeID.id;
    private static final int __ID_resultID = iAlert3FFTTWFRecord_.resultID.id;
    private static final int __ID_isAlarm = iAlert3FFTTWFRecord_.isAlarm.id;
    private static final int __ID_baselineid = iAlert3FFTTWFRecord_.baselineid.id;
    private static final int __ID_assetID = iAlert3FFTTWFRecord_.assetID.id;
    private static final int __ID_isRecordFromBLE = iAlert3FFTTWFRecord_.isRecordFromBLE.id;
    private static final int __ID_timestamp = iAlert3FFTTWFRecord_.timestamp.id;
    private static final int __ID_fftRelationship = iAlert3FFTTWFRecord_.fftRelationship.id;
    private static final int __ID_runSpeedInRPM = iAlert3FFTTWFRecord_.runSpeedInRPM.id;
    private static final int __ID_synchSpeedInRPM = iAlert3FFTTWFRecord_.synchSpeedInRPM.id;
    private static final int __ID_binRange = iAlert3FFTTWFRecord_.binRange.id;
    private static final int __ID_startPoint = iAlert3FFTTWFRecord_.startPoint.id;
    private static final int __ID_endPoint = iAlert3FFTTWFRecord_.endPoint.id;
    private static final int __ID_startFrequency = iAlert3FFTTWFRecord_.startFrequency.id;
    private static final int __ID_endFrequency = iAlert3FFTTWFRecord_.endFrequency.id;
    private static final int __ID_ordering = iAlert3FFTTWFRecord_.ordering.id;
    private static final int __ID_sample_duration_in_seconds = iAlert3FFTTWFRecord_.sample_duration_in_seconds.id;
    private static final int __ID_fftDataXFromAWS = iAlert3FFTTWFRecord_.fftDataXFromAWS.id;
    private static final int __ID_fftDataYFromAWS = iAlert3FFTTWFRecord_.fftDataYFromAWS.id;
    private static final int __ID_fftDataZFromAWS = iAlert3FFTTWFRecord_.fftDataZFromAWS.id;
    private static final int __ID_gFFTDataXFromAWS = iAlert3FFTTWFRecord_.gFFTDataXFromAWS.id;
    private static final int __ID_gFFTDataYFromAWS = iAlert3FFTTWFRecord_.gFFTDataYFromAWS.id;
    private static final int __ID_gFFTDataZFromAWS = iAlert3FFTTWFRecord_.gFFTDataZFromAWS.id;
    private static final int __ID_timeDomainDataXFromAWS = iAlert3FFTTWFRecord_.timeDomainDataXFromAWS.id;
    private static final int __ID_timeDomainDataYFromAWS = iAlert3FFTTWFRecord_.timeDomainDataYFromAWS.id;
    private static final int __ID_timeDomainDataZFromAWS = iAlert3FFTTWFRecord_.timeDomainDataZFromAWS.id;

    public iAlert3FFTTWFRecordCursor(Transaction tx, long cursor, BoxStore boxStore) {
        // The metadata instance passed here describes the entity's properties to the base cursor.
        super(tx, cursor, iAlert3FFTTWFRecord_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(iAlert3FFTTWFRecord entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Puts an object into its box.
     *
     * @return The ID of the object within its box.
     */
    @Override
    public long put(iAlert3FFTTWFRecord entity) {
        String iAlertID = entity.iAlertID;
        // Each nullable field gets its property id, or 0 when it is null. ObjectBox skips a slot
        // whose id is 0, so a null field is not written. For example, a null routeID gives __id4 =
        // 0, and routeID is ignored in the first call.
        int __id2 = iAlertID != null ? __ID_iAlertID : 0;
        String accountID = entity.accountID;
        int __id3 = accountID != null ? __ID_accountID : 0;
        String routeID = entity.routeID;
        int __id4 = routeID != null ? __ID_routeID : 0;
        byte[] recordData = entity.recordData;
        int __id5 = recordData != null ? __ID_recordData : 0;
        ITTLEPacket ittlePacket = entity.ittlePacket;
        int __id1 = ittlePacket != null ? __ID_ittlePacket : 0;
        // The converter runs only for a non-null packet, so it never receives null.
        String ittlePacketStr = __id1 != 0 ? ittlePacketConverter.convertToDatabaseValue(ittlePacket) : null;
        String resultID = entity.resultID;
        int __id28 = resultID != null ? __ID_resultID : 0;
        String baselineid = entity.baselineid;
        int __id22 = baselineid != null ? __ID_baselineid : 0;
        String assetID = entity.assetID;
        int __id23 = assetID != null ? __ID_assetID : 0;
        String fftRelationship = entity.fftRelationship;
        int __id27 = fftRelationship != null ? __ID_fftRelationship : 0;
        // Opens the put with flag 1 and carries the packet string, the three ids, accountID and
        // routeID, and the raw recordData bytes. Unused slots are passed as 0 and null.
        collect430000(cursor, 0, 1, __id1, ittlePacketStr, __id2, iAlertID, __id3, accountID, __id4, routeID, __id5, recordData, 0, null, 0, null);
        // Four more nullable strings; each string slot takes an id and a value pair.
        collect400000(cursor, 0, 0, __id28, resultID, __id22, baselineid, __id23, assetID, __id27, fftRelationship);
        ArrayList<Double> fftDataXFromAWS = entity.fftDataXFromAWS;
        int __id17 = fftDataXFromAWS != null ? __ID_fftDataXFromAWS : 0;
        String fftDataXFromAWSStr = __id17 != 0 ? fftDataXFromAWSConverter.convertToDatabaseValue(fftDataXFromAWS) : null;
        ArrayList<Double> fftDataYFromAWS = entity.fftDataYFromAWS;
        int __id18 = fftDataYFromAWS != null ? __ID_fftDataYFromAWS : 0;
        String fftDataYFromAWSStr = __id18 != 0 ? fftDataYFromAWSConverter.convertToDatabaseValue(fftDataYFromAWS) : null;
        ArrayList<Double> fftDataZFromAWS = entity.fftDataZFromAWS;
        int __id19 = fftDataZFromAWS != null ? __ID_fftDataZFromAWS : 0;
        String fftDataZFromAWSStr = __id19 != 0 ? fftDataZFromAWSConverter.convertToDatabaseValue(fftDataZFromAWS) : null;
        ArrayList<Double> gFFTDataXFromAWS = entity.gFFTDataXFromAWS;
        int __id20 = gFFTDataXFromAWS != null ? __ID_gFFTDataXFromAWS : 0;
        String gFFTDataXFromAWSStr = __id20 != 0 ? gFFTDataXFromAWSConverter.convertToDatabaseValue(gFFTDataXFromAWS) : null;
        // The list columns are stored as converter strings, four per call, in the same
        // id-and-value form as the other strings.
        collect400000(cursor, 0, 0, __id17, fftDataXFromAWSStr, __id18, fftDataYFromAWSStr, __id19, fftDataZFromAWSStr, __id20, gFFTDataXFromAWSStr);
        ArrayList<Double> gFFTDataYFromAWS = entity.gFFTDataYFromAWS;
        int __id21 = gFFTDataYFromAWS != null ? __ID_gFFTDataYFromAWS : 0;
        String gFFTDataYFromAWSStr = __id21 != 0 ? gFFTDataYFromAWSConverter.convertToDatabaseValue(gFFTDataYFromAWS) : null;
        ArrayList<Double> gFFTDataZFromAWS = entity.gFFTDataZFromAWS;
        int __id24 = gFFTDataZFromAWS != null ? __ID_gFFTDataZFromAWS : 0;
        String gFFTDataZFromAWSStr = __id24 != 0 ? gFFTDataZFromAWSConverter.convertToDatabaseValue(gFFTDataZFromAWS) : null;
        ArrayList<Double> timeDomainDataXFromAWS = entity.timeDomainDataXFromAWS;
        int __id25 = timeDomainDataXFromAWS != null ? __ID_timeDomainDataXFromAWS : 0;
        String timeDomainDataXFromAWSStr = __id25 != 0 ? timeDomainDataXFromAWSConverter.convertToDatabaseValue(timeDomainDataXFromAWS) : null;
        ArrayList<Double> timeDomainDataYFromAWS = entity.timeDomainDataYFromAWS;
        int __id26 = timeDomainDataYFromAWS != null ? __ID_timeDomainDataYFromAWS : 0;
        String timeDomainDataYFromAWSStr = __id26 != 0 ? timeDomainDataYFromAWSConverter.convertToDatabaseValue(timeDomainDataYFromAWS) : null;
        collect400000(cursor, 0, 0, __id21, gFFTDataYFromAWSStr, __id24, gFFTDataZFromAWSStr, __id25, timeDomainDataXFromAWSStr, __id26, timeDomainDataYFromAWSStr);
        ArrayList<Double> timeDomainDataZFromAWS = entity.timeDomainDataZFromAWS;
        int __id29 = timeDomainDataZFromAWS != null ? __ID_timeDomainDataZFromAWS : 0;
        String timeDomainDataZFromAWSStr = __id29 != 0 ? timeDomainDataZFromAWSConverter.convertToDatabaseValue(timeDomainDataZFromAWS) : null;
        Long timestamp = entity.timestamp;
        int __id6 = timestamp != null ? __ID_timestamp : 0;
        Date iAlertRuntimeDate = entity.iAlertRuntimeDate;
        int __id8 = iAlertRuntimeDate != null ? __ID_iAlertRuntimeDate : 0;
        Integer runSpeedInRPM = entity.runSpeedInRPM;
        int __id11 = runSpeedInRPM != null ? __ID_runSpeedInRPM : 0;
        Integer synchSpeedInRPM = entity.synchSpeedInRPM;
        int __id12 = synchSpeedInRPM != null ? __ID_synchSpeedInRPM : 0;
        Integer startPoint = entity.startPoint;
        int __id13 = startPoint != null ? __ID_startPoint : 0;
        Double binRange = entity.binRange;
        int __id16 = binRange != null ? __ID_binRange : 0;
        // Dates are stored as epoch milliseconds from getTime(). iAlertRuntime is always written
        // with its real id. A null boxed number passes 0 as its value, but its id is also 0, so
        // that value is ignored.
        collect313311(cursor, 0, 0, __id29, timeDomainDataZFromAWSStr, 0, null, 0, null, 0, null, __ID_iAlertRuntime, entity.iAlertRuntime, __id6, __id6 != 0 ? timestamp : 0, __id8, __id8 != 0 ? iAlertRuntimeDate.getTime() : 0, __id11, __id11 != 0 ? runSpeedInRPM : 0, __id12, __id12 != 0 ? synchSpeedInRPM : 0, __id13, __id13 != 0 ? startPoint : 0, 0, 0, __id16, __id16 != 0 ? binRange : 0);
        Date iAlertRecordDate = entity.iAlertRecordDate;
        int __id7 = iAlertRecordDate != null ? __ID_iAlertRecordDate : 0;
        Integer endPoint = entity.endPoint;
        int __id14 = endPoint != null ? __ID_endPoint : 0;
        Double startFrequency = entity.startFrequency;
        int __id15 = startFrequency != null ? __ID_startFrequency : 0;
        // Booleans are stored as 1 or 0, and ordering, isAlarm and isRecordFromBLE are always
        // written.
        collect313311(cursor, 0, 0, 0, null, 0, null, 0, null, 0, null, __id7, __id7 != 0 ? iAlertRecordDate.getTime() : 0, __id14, __id14 != 0 ? endPoint : 0, __ID_ordering, entity.ordering, __ID_isAlarm, entity.isAlarm ? 1 : 0, __ID_isRecordFromBLE, entity.isRecordFromBLE ? 1 : 0, 0, 0, 0, 0, __id15, __id15 != 0 ? startFrequency : 0);
        Double endFrequency = entity.endFrequency;
        int __id9 = endFrequency != null ? __ID_endFrequency : 0;
        Double sample_duration_in_seconds = entity.sample_duration_in_seconds;
        int __id10 = sample_duration_in_seconds != null ? __ID_sample_duration_in_seconds : 0;
        // Flag 2 completes the put, keyed by entity.id. An id of 0 makes ObjectBox assign a new
        // id, which is returned; otherwise the existing record is overwritten.
        long __assignedId = collect002033(cursor, entity.id, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, __id9, __id9 != 0 ? endFrequency : 0, __id10, __id10 != 0 ? sample_duration_in_seconds : 0, 0, 0);
        // Storing the id back means a later put of the same object updates the record instead of
        // inserting a new one.
        entity.id = __assignedId;

        attachEntity(entity);
        // Runs after the id is known, so pending changes to the companionFfts to-many relation can
        // be saved against this record.
        checkApplyToManyToDb(entity.companionFfts, iAlert3FFTTWFRecord.class);
        return __assignedId;
    }

    private void attachEntity(iAlert3FFTTWFRecord entity) {
        // Gives the entity the store it was saved into, so its relations can later be resolved
        // through that store.
        entity.__boxStore = boxStoreForEntities;
    }
}
