/*
 * Writes an iAlert3TrendRecord into the store by spreading its fields across four native collect
 * calls on one cursor handle. The first call opens the put with PUT_FLAG_FIRST. The two middle
 * calls pass id 0 and no flags to add more values. The last passes entity.id with
 * PUT_FLAG_COMPLETE, finishing the object and returning its id, which is written back to the
 * entity. Property ids come from iAlert3TrendRecord_, and five converters turn the packet and
 * axial-value objects into strings before writing.
 */
package com.melvenia.charilaolaliotis.iAlert.iAlert3.data;

import com.melvenia.ialert.sensor.model.ITTAxialValues;
import com.melvenia.ialert.sensor.model.ITTLEPacket;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

import java.util.Date;

/**
 * CRUD Operations for {@link iAlert3TrendRecord} table using Object Box
 *
 */

public final class iAlert3TrendRecordCursor extends Cursor<iAlert3TrendRecord> {
    /**
     * Shared getter that reads the entity's id field; getId delegates to it.
     */
    private static final iAlert3TrendRecord_.iAlert3TrendRecordIdGetter ID_GETTER = iAlert3TrendRecord_.__ID_GETTER;

    /**
     * Each constant holds the schema property id that the collect calls use to tag a value; a 0 in
     * that slot makes the call ignore the paired value.
     */
    private final static int __ID_ittlePacket = iAlert3TrendRecord_.ittlePacket.id;
    private final static int __ID_iAlertID = iAlert3TrendRecord_.iAlertID.id;
    private final static int __ID_recordData = iAlert3TrendRecord_.recordData.id;
    private final static int __ID_iAlertRuntime = iAlert3TrendRecord_.iAlertRuntime.id;
    private final static int __ID_iAlertRuntimeDate = iAlert3TrendRecord_.iAlertRuntimeDate.id;
    private final static int __ID_iAlertRecordDate = iAlert3TrendRecord_.iAlertRecordDate.id;

    private final static int __ID_isDoTrendRecord = iAlert3TrendRecord_.isDoTrendRecord.id;
    private final static int __ID_accountID = iAlert3TrendRecord_.accountID.id;
    private final static int __ID_routeID = iAlert3TrendRecord_.routeID.id;


    private final static int __ID_resultID = iAlert3TrendRecord_.resultID.id;
    private final static int __ID_isRecordFromBLE = iAlert3TrendRecord_.isRecordFromBLE.id;
    private final static int __ID_temperature = iAlert3TrendRecord_.temperature.id;
    private final static int __ID_frms = iAlert3TrendRecord_.frms.id;
    private final static int __ID_timestamp = iAlert3TrendRecord_.timestamp.id;

    private final static int __ID_vibrationFromAWS = iAlert3TrendRecord_.vibrationFromAWS.id;
    private final static int __ID_grmsFromAWS = iAlert3TrendRecord_.grmsFromAWS.id;
    private final static int __ID_brms1FromAWS = iAlert3TrendRecord_.brms1FromAWS.id;
    private final static int __ID_brms2FromAWS = iAlert3TrendRecord_.brms2FromAWS.id;

    /**
     * One converter per converted property; each is called only on a non-null value, so a null
     * field never reaches convertToDatabaseValue.
     */
    private final iAlert3ResponseRecord.ITTLEPacketConverter ittlePacketConverter = new iAlert3ResponseRecord.ITTLEPacketConverter();
    private final iAlert3TrendRecord.ITTAxialValuesConverter vibrationFromAWSConverter = new iAlert3TrendRecord.ITTAxialValuesConverter();
    private final iAlert3TrendRecord.ITTAxialValuesConverter grmsFromAWSConverter = new iAlert3TrendRecord.ITTAxialValuesConverter();
    private final iAlert3TrendRecord.ITTAxialValuesConverter brms1FromAWSConverter = new iAlert3TrendRecord.ITTAxialValuesConverter();
    private final iAlert3TrendRecord.ITTAxialValuesConverter brms2FromAWSConverter = new iAlert3TrendRecord.ITTAxialValuesConverter();

    /**
     * Wraps a native cursor handle within a transaction; instances are made by Factory below.
     */
    public iAlert3TrendRecordCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, iAlert3TrendRecord_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(iAlert3TrendRecord iAlert3TrendRecord) {
        return ID_GETTER.getId(iAlert3TrendRecord);
    }


    /**
     * Fields are grouped by type to fit each collect signature: strings and the byte array first,
     * then more strings, then longs, ints and a double, then the record date and frms in the
     * completing call. Each of the 18 non-id properties is sent once.
     */
    @Override
    public final long put(iAlert3TrendRecord entity) {
        ITTLEPacket ittlePacket = entity.ittlePacket;
        // A null reference maps to property id 0, so the value is left out rather than stored; the
        // same pattern repeats for every nullable field below.
        int __id6 = ittlePacket != null ? __ID_ittlePacket : 0;
        String iAlertID = entity.iAlertID;
        int __id10 = iAlertID != null ? __ID_iAlertID : 0;
        String accountID = entity.accountID;
        int __id36 = accountID != null ? __ID_accountID : 0;
        String routeID = entity.routeID;
        int __id37 = routeID != null ? __ID_routeID : 0;
        byte[] recordData = entity.recordData;
        int __id22 = recordData != null ? __ID_recordData : 0;

        // Opens the put; no id is known yet, so 0 is passed, and unused string slots are filled
        // with 0, null.
        collect430000(cursor, 0, PUT_FLAG_FIRST,
                __id6, __id6 != 0 ? ittlePacketConverter.convertToDatabaseValue(ittlePacket) : null, __id10, iAlertID,
                __id36, accountID,
                __id37, routeID,
                __id22, recordData,
                0, null, 0, null);

        String resultID = entity.resultID;
        int __id38 = resultID != null ? __ID_resultID : 0;

        ITTAxialValues vibrationFromAWS = entity.vibrationFromAWS;
        int __id41 = vibrationFromAWS != null ? __ID_vibrationFromAWS : 0;

        ITTAxialValues grmsFromAWS = entity.grmsFromAWS;
        int __idGrmsFromAWS = grmsFromAWS != null ? __ID_grmsFromAWS : 0;

        ITTAxialValues brms1FromAWS = entity.brms1FromAWS;
        int __idBrms1FromAWS = brms1FromAWS != null ? __ID_brms1FromAWS : 0;

        // Sends resultID and three converted axial values as four strings.
        collect400000(cursor, 0, 0, __id38, resultID, __id41, __id41 != 0 ? vibrationFromAWSConverter.convertToDatabaseValue(vibrationFromAWS) : null, __idGrmsFromAWS, __idGrmsFromAWS != 0 ? grmsFromAWSConverter.convertToDatabaseValue(grmsFromAWS) : null, __idBrms1FromAWS, __idBrms1FromAWS != 0 ? brms1FromAWSConverter.convertToDatabaseValue(brms1FromAWS) : null);

        ITTAxialValues brms2FromAWS = entity.brms2FromAWS;
        int __idBrms2FromAWS = brms2FromAWS != null ? __ID_brms2FromAWS : 0;

        Long timestamp = entity.timestamp;
        int __id42 = timestamp != null ? __ID_timestamp : 0;

        Date iAlertRuntimeDate = entity.iAlertRuntimeDate;
        int __id25 = iAlertRuntimeDate != null ? __ID_iAlertRuntimeDate : 0;

        Double temperature = entity.temperature;
        int __id40 = temperature != null ? __ID_temperature : 0;

        // The longs are iAlertRuntime, timestamp and iAlertRuntimeDate in epoch milliseconds.
        // Booleans become ints, so isRecordFromBLE true is written as 1. Temperature goes in the
        // double slot. iAlertRuntime and the two booleans are primitives and are always written.
        collect313311(
                cursor, 0, 0, __idBrms2FromAWS, __idBrms2FromAWS != 0 ? brms2FromAWSConverter.convertToDatabaseValue(brms2FromAWS) : null, 0, null, 0, null, 0, null,
                __ID_iAlertRuntime, entity.iAlertRuntime, __id42, __id42 != 0 ? timestamp : 0, __id25, __id25 != 0 ? iAlertRuntimeDate.getTime() : 0,
                __ID_isDoTrendRecord, entity.isDoTrendRecord ? 1 : 0, __ID_isRecordFromBLE, entity.isRecordFromBLE ? 1 : 0,
                0, 0, 0, 0, __id40, __id40 != 0 ? temperature : 0);

        Date iAlertRecordDate = entity.iAlertRecordDate;
        int __id11 = iAlertRecordDate != null ? __ID_iAlertRecordDate : 0;

        Double frms = entity.frms;
        int __id39 = frms != null ? __ID_frms : 0;

        // Only this call carries the real entity.id and PUT_FLAG_COMPLETE. An id of 0 lets the
        // store assign a new one, and the returned id replaces entity.id so later puts update the
        // same object.
        entity.id = collect313311(
                cursor, entity.id, PUT_FLAG_COMPLETE,
                0, null, 0, null, 0, null, 0, null,
                __id11, __id11 != 0 ? iAlertRecordDate.getTime() : 0,
                0, 0, 0, 0,
                0, 0, 0, 0,
                0, 0, 0, 0,
                __id39, __id39 != 0 ? frms : 0);
        return entity.id;
    }

    /**
     * Lets the store build this cursor type; iAlert3TrendRecord_ hands out one instance as its
     * cursor factory.
     */
    static final class Factory implements CursorFactory<iAlert3TrendRecord> {
        @Override
        public Cursor<iAlert3TrendRecord> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new iAlert3TrendRecordCursor(tx, cursor, boxStore);
        }
    }

}
