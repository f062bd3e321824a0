/*
 * Describes the iAlert3OHSTrendRecord entity to ObjectBox: its name, entity id 9, the Java class,
 * one Property per stored field and the key property. Each Property records a position in
 * __ALL_PROPERTIES, a property id used by the cursor's collect calls and by queries, the value
 * type and, for converter-backed fields, the converter class and the type held on the entity. The
 * EntityInfo getters hand these static values to the store, and the cursor factory and id getter
 * declared here are what the store and iAlert3OHSTrendRecordCursor use to write records and read
 * their keys.
 */
package com.melvenia.charilaolaliotis.iAlert.iAlert3.data;

import com.melvenia.ialert.sensor.model.ITTAxialValues;
import com.melvenia.ialert.sensor.model.ITTLEPacket;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.Date;

/**
 * Properties for entity "iAlert3OHSTrendRecord". Can be used for QueryBuilder and for referencing DB names.
 */
public final class iAlert3OHSTrendRecord_ implements EntityInfo<iAlert3OHSTrendRecord> {

    public static final String __ENTITY_NAME = "iAlert3OHSTrendRecord";

    public static final String __DB_NAME = "iAlert3OHSTrendRecord";

    /**
     * Entity-level id returned by getEntityId; the property ids below are a separate numbering
     * within this entity.
     */
    public static final int __ENTITY_ID = 9;

    public static final Class<iAlert3OHSTrendRecord> __ENTITY_CLASS = iAlert3OHSTrendRecord.class;

    /**
     * Built once and shared; the cursor class copies __ID_GETTER into its own static field, so
     * both read keys the same way.
     */
    public static final CursorFactory<iAlert3OHSTrendRecord> __CURSOR_FACTORY = new iAlert3OHSTrendRecordCursor.Factory();

    static final iAlert3OHSTrendRecordIdGetter __ID_GETTER = new iAlert3OHSTrendRecordIdGetter();

    /**
     * Declared before the Property fields because static fields initialise in text order and every
     * Property constructor receives __INSTANCE; placed below them, each Property would get a null
     * entity.
     */
    public final static iAlert3OHSTrendRecord_ __INSTANCE = new iAlert3OHSTrendRecord_();

    /**
     * Arguments are entity info, ordinal (0 to 22, matching the order of __ALL_PROPERTIES),
     * property id (1 to 23, the value the cursor passes to collect), stored type and name; this
     * longer form adds a not-key flag, the database name, the converter class and the entity-side
     * type. So ittlePacket has ordinal 0 and id 1, is stored as a String, and appears on the
     * entity as an ITTLEPacket.
     */
    public final static Property<iAlert3OHSTrendRecord> ittlePacket =
            new Property<>(__INSTANCE, 0, 1, String.class, "ittlePacket", false, "ittlePacket", iAlert3ResponseRecord.ITTLEPacketConverter.class, ITTLEPacket.class);

    public final static Property<iAlert3OHSTrendRecord> iAlertID =
            new Property<>(__INSTANCE, 1, 2, String.class, "iAlertID");

    public final static Property<iAlert3OHSTrendRecord> recordData =
            new Property<>(__INSTANCE, 2, 3, byte[].class, "recordData");

    public final static Property<iAlert3OHSTrendRecord> iAlertRuntime =
            new Property<>(__INSTANCE, 3, 4, long.class, "iAlertRuntime");

    public final static Property<iAlert3OHSTrendRecord> iAlertRuntimeDate =
            new Property<>(__INSTANCE, 4, 5, Date.class, "iAlertRuntimeDate");

    public final static Property<iAlert3OHSTrendRecord> iAlertRecordDate =
            new Property<>(__INSTANCE, 5, 6, Date.class, "iAlertRecordDate");

    /**
     * Key property: the true flag marks it as the id. The cursor never collects it as a value; it
     * passes entity.id as the key of its closing collect call instead.
     */
    public final static Property<iAlert3OHSTrendRecord> id =
            new Property<>(__INSTANCE, 6, 7, long.class, "id", true, "id");

    public final static Property<iAlert3OHSTrendRecord> isDoTrendRecord =
            new Property<>(__INSTANCE, 7, 8, boolean.class, "isDoTrendRecord");

    public final static Property<iAlert3OHSTrendRecord> accountID =
            new Property<>(__INSTANCE, 8, 9, String.class, "accountID");

    public final static Property<iAlert3OHSTrendRecord> routeID =
            new Property<>(__INSTANCE, 9, 10, String.class, "routeID");

    public final static Property<iAlert3OHSTrendRecord> resultID =
            new Property<>(__INSTANCE, 10, 11, String.class, "resultID");

    public final static Property<iAlert3OHSTrendRecord> isRecordFromBLE =
            new Property<>(__INSTANCE, 11, 12, boolean.class, "isRecordFromBLE");

    public final static Property<iAlert3OHSTrendRecord> temperature =
            new Property<>(__INSTANCE, 12, 13, Double.class, "temperature");

    public final static Property<iAlert3OHSTrendRecord> frms =
            new Property<>(__INSTANCE, 13, 14, Double.class, "frms");

    public final static Property<iAlert3OHSTrendRecord> timestamp =
            new Property<>(__INSTANCE, 14, 15, Long.class, "timestamp");

    /**
     * The four axial-value properties share ITTAxialValuesConverter: a String in the database,
     * ITTAxialValues on the entity.
     */
    public final static Property<iAlert3OHSTrendRecord> vibrationFromAWS =
            new Property<>(__INSTANCE, 15, 16, String.class, "vibrationFromAWS", false, "vibrationFromAWS", iAlert3TrendRecord.ITTAxialValuesConverter.class, ITTAxialValues.class);

    public final static Property<iAlert3OHSTrendRecord> grmsFromAWS =
            new Property<>(__INSTANCE, 16, 17, String.class, "grmsFromAWS", false, "grmsFromAWS", iAlert3TrendRecord.ITTAxialValuesConverter.class, ITTAxialValues.class);

    public final static Property<iAlert3OHSTrendRecord> brms1FromAWS =
            new Property<>(__INSTANCE, 17, 18, String.class, "brms1FromAWS", false, "brms1FromAWS", iAlert3TrendRecord.ITTAxialValuesConverter.class, ITTAxialValues.class);

    public final static Property<iAlert3OHSTrendRecord> brms2FromAWS =
            new Property<>(__INSTANCE, 18, 19, String.class, "brms2FromAWS", false, "brms2FromAWS", iAlert3TrendRecord.ITTAxialValuesConverter.class, ITTAxialValues.class);

    public final static Property<iAlert3OHSTrendRecord> oilLevel =
            new Property<>(__INSTANCE, 19, 20, Double.class, "oilLevel");

    public final static Property<iAlert3OHSTrendRecord> oilWaterContent =
            new Property<>(__INSTANCE, 20, 21, Double.class, "oilWaterContent");

    public final static Property<iAlert3OHSTrendRecord> oilTemperature =
            new Property<>(__INSTANCE, 21, 22, Double.class, "oilTemperature");

    public final static Property<iAlert3OHSTrendRecord> oilDielectric =
            new Property<>(__INSTANCE, 22, 23, Double.class, "oilDielectric");

    /**
     * Listed in ordinal order, so index i holds the property whose ordinal is i. The array must
     * stay after all Property fields, since text-order static initialisation would otherwise fill
     * it with nulls.
     */
    @SuppressWarnings("unchecked")
    public final static Property<iAlert3OHSTrendRecord>[] __ALL_PROPERTIES = new Property[] {
            ittlePacket,
            iAlertID,
            recordData,
            iAlertRuntime,
            iAlertRuntimeDate,
            iAlertRecordDate,
            id,
            isDoTrendRecord,
            accountID,
            routeID,
            resultID,
            isRecordFromBLE,
            temperature,
            frms,
            timestamp,
            vibrationFromAWS,
            grmsFromAWS,
            brms1FromAWS,
            brms2FromAWS,
            oilLevel,
            oilWaterContent,
            oilTemperature,
            oilDielectric
    };

    public final static Property<iAlert3OHSTrendRecord> __ID_PROPERTY = id;

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public Class<iAlert3OHSTrendRecord> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Property<iAlert3OHSTrendRecord>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<iAlert3OHSTrendRecord> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<iAlert3OHSTrendRecord> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<iAlert3OHSTrendRecord> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    /**
     * Reads the public id field directly; this is the same field the cursor assigns after each
     * put.
     */
    static final class iAlert3OHSTrendRecordIdGetter implements IdGetter<iAlert3OHSTrendRecord> {
        @Override
        public long getId(iAlert3OHSTrendRecord object) {
            return object.id;
        }
    }

}
