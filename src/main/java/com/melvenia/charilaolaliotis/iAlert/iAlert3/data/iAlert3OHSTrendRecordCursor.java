/*
 * Writes one iAlert3OHSTrendRecord into an ObjectBox store through a native cursor handle. put
 * reads each field of the entity, turns converter-backed objects into strings and Dates into epoch
 * milliseconds, and passes them in five collect calls grouped by value type. The first call
 * carries flag 1 and the last carries flag 2 with the entity's key, so the calls must keep that
 * order within one put. Property ids come from the iAlert3OHSTrendRecord_ metadata, whose Factory
 * builds a cursor of this class whenever the store asks for one.
 */
package com.melvenia.charilaolaliotis.iAlert.iAlert3.data;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

import java.util.Date;

public final class iAlert3OHSTrendRecordCursor extends Cursor<iAlert3OHSTrendRecord> {
    /**
     * Same id-getter instance as the metadata's __ID_GETTER, so the store and this cursor read the
     * key from the same field.
     */
    private final static iAlert3OHSTrendRecord_.iAlert3OHSTrendRecordIdGetter ID_GETTER = iAlert3OHSTrendRecord_.__ID_GETTER;

    /**
     * Property ids copied once from the metadata so put can name each slot; they run 1 to 23 with
     * 7 (the key) absent, because the key is passed separately and never collected as a value. Id
     * 0 tells a collect call that a slot is unused.
     */
    private final static int __ID_ittlePacket = iAlert3OHSTrendRecord_.ittlePacket.id;
    private final static int __ID_iAlertID = iAlert3OHSTrendRecord_.iAlertID.id;
    private final static int __ID_recordData = iAlert3OHSTrendRecord_.recordData.id;
    private final static int __ID_iAlertRuntime = iAlert3OHSTrendRecord_.iAlertRuntime.id;
    private final static int __ID_iAlertRuntimeDate = iAlert3OHSTrendRecord_.iAlertRuntimeDate.id;
    private final static int __ID_iAlertRecordDate = iAlert3OHSTrendRecord_.iAlertRecordDate.id;
    private final static int __ID_isDoTrendRecord = iAlert3OHSTrendRecord_.isDoTrendRecord.id;
    private final static int __ID_accountID = iAlert3OHSTrendRecord_.accountID.id;
    private final static int __ID_routeID = iAlert3OHSTrendRecord_.routeID.id;
    private final static int __ID_resultID = iAlert3OHSTrendRecord_.resultID.id;
    private final static int __ID_isRecordFromBLE = iAlert3OHSTrendRecord_.isRecordFromBLE.id;
    private final static int __ID_temperature = iAlert3OHSTrendRecord_.temperature.id;
    private final static int __ID_frms = iAlert3OHSTrendRecord_.frms.id;
    private final static int __ID_timestamp = iAlert3OHSTrendRecord_.timestamp.id;
    private final static int __ID_vibrationFromAWS = iAlert3OHSTrendRecord_.vibrationFromAWS.id;
    private final static int __ID_grmsFromAWS = iAlert3OHSTrendRecord_.grmsFromAWS.id;
    private final static int __ID_brms1FromAWS = iAlert3OHSTrendRecord_.brms1FromAWS.id;
    private final static int __ID_brms2FromAWS = iAlert3OHSTrendRecord_.brms2FromAWS.id;
    private final static int __ID_oilLevel = iAlert3OHSTrendRecord_.oilLevel.id;
    private final static int __ID_oilWaterContent = iAlert3OHSTrendRecord_.oilWaterContent.id;
    private final static int __ID_oilTemperature = iAlert3OHSTrendRecord_.oilTemperature.id;
    private final static int __ID_oilDielectric = iAlert3OHSTrendRecord_.oilDielectric.id;

    /**
     * One converter instance per converted property, kept for the cursor's life; the packet
     * converter turns an ITTLEPacket into a JSON string, and the four axial-value converters turn
     * ITTAxialValues into the String column type declared in the metadata.
     */
    private final iAlert3ResponseRecord.ITTLEPacketConverter ittlePacketConverter = new iAlert3ResponseRecord.ITTLEPacketConverter();
    private final iAlert3TrendRecord.ITTAxialValuesConverter vibrationFromAWSConverter = new iAlert3TrendRecord.ITTAxialValuesConverter();
    private final iAlert3TrendRecord.ITTAxialValuesConverter grmsFromAWSConverter = new iAlert3TrendRecord.ITTAxialValuesConverter();
    private final iAlert3TrendRecord.ITTAxialValuesConverter brms1FromAWSConverter = new iAlert3TrendRecord.ITTAxialValuesConverter();
    private final iAlert3TrendRecord.ITTAxialValuesConverter brms2FromAWSConverter = new iAlert3TrendRecord.ITTAxialValuesConverter();

    /**
     * The metadata instance tells the base class which entity and which properties this cursor
     * serves; the transaction and native handle come from the caller.
     */
    public iAlert3OHSTrendRecordCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, iAlert3OHSTrendRecord_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(iAlert3OHSTrendRecord entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public long put(iAlert3OHSTrendRecord entity) {
        // Each nullable field is paired with an id that is its property id when the value is set
        // and 0 when it is null; a slot with id 0 is skipped, so a null field stays absent from
        // the stored record. For example, a record with routeID null sends id 0 for the routeID
        // slot and the string is not written.
        String ittlePacket = entity.ittlePacket == null ? null : ittlePacketConverter.convertToDatabaseValue(entity.ittlePacket);
        int __id1 = entity.ittlePacket != null ? __ID_ittlePacket : 0;
        String iAlertID = entity.iAlertID;
        int __id2 = iAlertID != null ? __ID_iAlertID : 0;
        String accountID = entity.accountID;
        int __id9 = accountID != null ? __ID_accountID : 0;
        String routeID = entity.routeID;
        int __id10 = routeID != null ? __ID_routeID : 0;
        byte[] recordData = entity.recordData;
        int __id3 = recordData != null ? __ID_recordData : 0;

        // Flag 1 opens a new write on this cursor, with key 0 because the real key is given only
        // on the closing call. The call takes four strings and up to three byte arrays; only the
        // first byte-array slot is used here.
        collect430000(cursor, 0, 1,
                __id1, ittlePacket,
                __id2, iAlertID,
                __id9, accountID,
                __id10, routeID,
                __id3, recordData, 0, null, 0, null);

        String resultID = entity.resultID;
        int __id11 = resultID != null ? __ID_resultID : 0;
        String vibrationFromAWS = entity.vibrationFromAWS == null ? null : vibrationFromAWSConverter.convertToDatabaseValue(entity.vibrationFromAWS);
        int __id15 = entity.vibrationFromAWS != null ? __ID_vibrationFromAWS : 0;
        String grmsFromAWS = entity.grmsFromAWS == null ? null : grmsFromAWSConverter.convertToDatabaseValue(entity.grmsFromAWS);
        int __id16 = entity.grmsFromAWS != null ? __ID_grmsFromAWS : 0;
        String brms1FromAWS = entity.brms1FromAWS == null ? null : brms1FromAWSConverter.convertToDatabaseValue(entity.brms1FromAWS);
        int __id17 = entity.brms1FromAWS != null ? __ID_brms1FromAWS : 0;

        // Flags 0 continue the write opened above: resultID and three axial-value strings fill the
        // four string slots.
        collect400000(cursor, 0, 0,
                __id11, resultID,
                __id15, vibrationFromAWS,
                __id16, grmsFromAWS,
                __id17, brms1FromAWS);

        String brms2FromAWS = entity.brms2FromAWS == null ? null : brms2FromAWSConverter.convertToDatabaseValue(entity.brms2FromAWS);
        int __id18 = entity.brms2FromAWS != null ? __ID_brms2FromAWS : 0;
        Long timestamp = entity.timestamp;
        int __id14 = timestamp != null ? __ID_timestamp : 0;
        Date iAlertRuntimeDate = entity.iAlertRuntimeDate;
        int __id5 = iAlertRuntimeDate != null ? __ID_iAlertRuntimeDate : 0;
        Double temperature = entity.temperature;
        int __id12 = temperature != null ? __ID_temperature : 0;

        // Slots run three strings, one byte array, three longs, three ints, one float, one double.
        // Only brms2FromAWS uses a string slot. iAlertRuntime and the two booleans are primitives,
        // so their ids are never 0 and they are always written; booleans go in as 1 for true and 0
        // for false. The ternaries unbox timestamp and temperature, or call getTime on the date,
        // only when the id is non-zero, so a null value is never dereferenced.
        collect313311(cursor, 0, 0,
                __id18, brms2FromAWS,
                0, null, 0, null,
                0, null,
                __ID_iAlertRuntime, entity.iAlertRuntime,
                __id14, __id14 != 0 ? timestamp : 0,
                __id5, __id5 != 0 ? iAlertRuntimeDate.getTime() : 0,
                __ID_isDoTrendRecord, entity.isDoTrendRecord ? 1 : 0,
                __ID_isRecordFromBLE, entity.isRecordFromBLE ? 1 : 0,
                0, 0, 0, 0,
                __id12, __id12 != 0 ? temperature : 0);

        Date iAlertRecordDate = entity.iAlertRecordDate;
        int __id6 = iAlertRecordDate != null ? __ID_iAlertRecordDate : 0;
        Double frms = entity.frms;
        int __id13 = frms != null ? __ID_frms : 0;
        Double oilLevel = entity.oilLevel;
        int __id20 = oilLevel != null ? __ID_oilLevel : 0;
        Double oilWaterContent = entity.oilWaterContent;
        int __id21 = oilWaterContent != null ? __ID_oilWaterContent : 0;

        // Two long slots, three float slots and three double slots: iAlertRecordDate (as
        // milliseconds) takes the first long, the second long and all floats stay empty, and frms,
        // oilLevel and oilWaterContent fill the doubles.
        collect002033(cursor, 0, 0,
                __id6, __id6 != 0 ? iAlertRecordDate.getTime() : 0,
                0, 0, 0, 0, 0, 0, 0, 0,
                __id13, __id13 != 0 ? frms : 0,
                __id20, __id20 != 0 ? oilLevel : 0,
                __id21, __id21 != 0 ? oilWaterContent : 0);

        // The closing call below uses the same long, float, double layout with only two double
        // slots set. Flag 2 with entity.id as the key finishes the write; an entity.id of 0 makes
        // the store assign a new id, and the result is assigned back into entity.id so the
        // caller's object carries its key afterwards.
        Double oilTemperature = entity.oilTemperature;
        int __id22 = oilTemperature != null ? __ID_oilTemperature : 0;
        Double oilDielectric = entity.oilDielectric;
        int __id23 = oilDielectric != null ? __ID_oilDielectric : 0;

        // The last call completes the put and returns the assigned id
        return entity.id = collect002033(cursor, entity.id, 2,
                0, 0,
                0, 0,
                0, 0, 0, 0, 0, 0,
                __id22, __id22 != 0 ? oilTemperature : 0,
                __id23, __id23 != 0 ? oilDielectric : 0,
                0, 0);
    }

    /**
     * Stateless factory that the metadata hands to the store; each call wraps the given
     * transaction and native handle in a new cursor.
     */
    static final class Factory implements CursorFactory<iAlert3OHSTrendRecord> {
        @Override
        public Cursor<iAlert3OHSTrendRecord> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new iAlert3OHSTrendRecordCursor(tx, cursor, boxStore);
        }
    }
}
