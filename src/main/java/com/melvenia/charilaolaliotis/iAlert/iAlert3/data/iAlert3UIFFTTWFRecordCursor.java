/*
 * Writes an iAlert3UIFFTTWFRecord into the store in three native collect calls on one cursor
 * handle. The first opens the put with PUT_FLAG_FIRST. The second adds more values with id 0 and
 * no flags. The last passes entity.id with PUT_FLAG_COMPLETE and returns the id, which is written
 * back to the entity. Property ids come from iAlert3UIFFTTWFRecord_, and the packet is turned into
 * a string by ITTLEPacketConverter.
 */
package com.melvenia.charilaolaliotis.iAlert.iAlert3.data;

import com.melvenia.ialert.sensor.model.ITTLEPacket;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

import java.util.Date;

/**
 * CRUD Operations for {@link iAlert3UIFFTTWFRecord} table using Object Box
 *
 */

public final class iAlert3UIFFTTWFRecordCursor extends Cursor<iAlert3UIFFTTWFRecord> {
    private static final iAlert3UIFFTTWFRecord_.iAlert3UIFFTTWFRecordIdGetter ID_GETTER = iAlert3UIFFTTWFRecord_.__ID_GETTER;

    /**
     * Schema property ids used to tag each value; passing 0 instead tells a collect call to skip
     * the paired value.
     */
    private final static int __ID_ittlePacket = iAlert3UIFFTTWFRecord_.ittlePacket.id;
    private final static int __ID_iAlertID = iAlert3UIFFTTWFRecord_.iAlertID.id;
    private final static int __ID_recordData = iAlert3UIFFTTWFRecord_.recordData.id;
    private final static int __ID_iAlertRuntime = iAlert3UIFFTTWFRecord_.iAlertRuntime.id;
    private final static int __ID_iAlertRuntimeDate = iAlert3UIFFTTWFRecord_.iAlertRuntimeDate.id;
    private final static int __ID_iAlertRecordDate = iAlert3UIFFTTWFRecord_.iAlertRecordDate.id;
    private final static int __ID_accountID = iAlert3UIFFTTWFRecord_.accountID.id;
    private final static int __ID_routeID = iAlert3UIFFTTWFRecord_.routeID.id;


    private final static int __ID_resultID = iAlert3UIFFTTWFRecord_.resultID.id;
    private final static int __ID_isAlarm = iAlert3UIFFTTWFRecord_.isAlarm.id;
    private final static int __ID_baselineid = iAlert3UIFFTTWFRecord_.baselineid.id;
    private final static int __ID_assetID = iAlert3UIFFTTWFRecord_.assetID.id;
    private final static int __ID_isRecordFromBLE = iAlert3UIFFTTWFRecord_.isRecordFromBLE.id;
    private final static int __ID_timestamp = iAlert3UIFFTTWFRecord_.timestamp.id;


    /**
     * Called only when the packet is non-null, so the converter never sees null.
     */
    private final iAlert3ResponseRecord.ITTLEPacketConverter ittlePacketConverter = new iAlert3ResponseRecord.ITTLEPacketConverter();

    public iAlert3UIFFTTWFRecordCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, iAlert3UIFFTTWFRecord_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(iAlert3UIFFTTWFRecord iAlert3UIFFTTWFRecord) {
        return ID_GETTER.getId(iAlert3UIFFTTWFRecord);
    }


    /**
     * Each nullable field maps to property id 0 when null, so nulls are left out rather than
     * written. iAlertRuntime, isAlarm and isRecordFromBLE are primitives and are always written.
     */
    @Override
    public final long put(iAlert3UIFFTTWFRecord entity) {
        ITTLEPacket ittlePacket = entity.ittlePacket;
        int __id6 = ittlePacket != null ? __ID_ittlePacket : 0;
        String iAlertID = entity.iAlertID;
        int __id10 = iAlertID != null ? __ID_iAlertID : 0;
        String accountID = entity.accountID;
        int __id36 = accountID != null ? __ID_accountID : 0;
        String routeID = entity.routeID;
        int __id37 = routeID != null ? __ID_routeID : 0;
        byte[] recordData = entity.recordData;
        int __id22 = recordData != null ? __ID_recordData : 0;

        // Opens the put with the packet string, three other strings and the byte array; no id is
        // known yet, so 0 is passed.
        collect430000(cursor, 0, PUT_FLAG_FIRST,
                __id6, __id6 != 0 ? ittlePacketConverter.convertToDatabaseValue(ittlePacket) : null, __id10, iAlertID,
                __id36, accountID,
                __id37, routeID,
                __id22, recordData,
                0, null, 0, null);

        String resultID = entity.resultID;
        int __id38 = resultID != null ? __ID_resultID : 0;

        String baselineid = entity.baselineid;
        int __id41 = baselineid != null ? __ID_baselineid : 0;


        String assetID = entity.assetID;
        int __idAssetID = assetID != null ? __ID_assetID : 0;


        Long timestamp = entity.timestamp;
        int __id42 = timestamp != null ? __ID_timestamp : 0;

        Date iAlertRuntimeDate = entity.iAlertRuntimeDate;
        int __id25 = iAlertRuntimeDate != null ? __ID_iAlertRuntimeDate : 0;

        // Sends resultID, baselineid and assetID as strings, and iAlertRuntime, timestamp and
        // iAlertRuntimeDate as longs in epoch milliseconds. isAlarm and isRecordFromBLE go as
        // ints, so isAlarm false is written as 0. The unused int, float and double slots are
        // zeros.
        collect313311(
                cursor, 0, 0, __id38, resultID,
                __id41, baselineid,
                __idAssetID, assetID, 0, null,
                __ID_iAlertRuntime, entity.iAlertRuntime, __id42, __id42 != 0 ? timestamp : 0, __id25, __id25 != 0 ? iAlertRuntimeDate.getTime() : 0,
                __ID_isAlarm, entity.isAlarm ? 1 : 0, __ID_isRecordFromBLE, entity.isRecordFromBLE ? 1 : 0,
                0, 0, 0, 0, 0, 0);

        Date iAlertRecordDate = entity.iAlertRecordDate;
        int __id11 = iAlertRecordDate != null ? __ID_iAlertRecordDate : 0;

        // The completing call carries only iAlertRecordDate. With entity.id 0 the store assigns a
        // new id, otherwise the existing object is replaced, and the result is stored back in
        // entity.id.
        entity.id = collect004000(
                cursor, entity.id, PUT_FLAG_COMPLETE,
                __id11, __id11 != 0 ? iAlertRecordDate.getTime() : 0,
                0, 0, 0, 0, 0, 0);

        return entity.id;
    }

    /**
     * Creates this cursor for a transaction and native cursor handle when the store asks for one.
     */
    static final class Factory implements CursorFactory<iAlert3UIFFTTWFRecord> {
        @Override
        public Cursor<iAlert3UIFFTTWFRecord> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new iAlert3UIFFTTWFRecordCursor(tx, cursor, boxStore);
        }
    }
}
