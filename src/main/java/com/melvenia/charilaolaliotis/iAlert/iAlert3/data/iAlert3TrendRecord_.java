/*
 * Describes the iAlert3TrendRecord entity to ObjectBox: its names, entity id 2, its 19 properties,
 * which one is the id, how to read the id and how to create a cursor. Each Property pairs an
 * ordinal, its position in __ALL_PROPERTIES, with a schema property id that
 * iAlert3TrendRecordCursor reads to tag stored values. The EntityInfo getters only return these
 * static fields.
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
 * Entity Info for {@link iAlert3TrendRecord}
 */

public final class iAlert3TrendRecord_ implements EntityInfo<iAlert3TrendRecord> {
    public static final String __DB_NAME = "iAlert3TrendRecord";
    public static final int __ENTITY_ID = 2;
    public static final String __ENTITY_NAME = "iAlert3TrendRecord";

    public static final Class<iAlert3TrendRecord> __ENTITY_CLASS = iAlert3TrendRecord.class;
    /**
     * Factory used to create iAlert3TrendRecordCursor instances for this entity.
     */
    public static final CursorFactory<iAlert3TrendRecord> __CURSOR_FACTORY = new iAlert3TrendRecordCursor.Factory();
    static final iAlert3TrendRecordIdGetter __ID_GETTER = new iAlert3TrendRecordIdGetter();
    /**
     * Static fields initialize in source order, so __INSTANCE must stay above the Property fields
     * that pass it to their constructors; placed below them, they would receive null.
     */
    public final static iAlert3TrendRecord_ __INSTANCE = new iAlert3TrendRecord_();

    /**
     * Arguments are ordinal 0 and property id 1; the packet is stored as a String through
     * ITTLEPacketConverter, which maps it to and from ITTLEPacket.
     */
    public final static Property<iAlert3TrendRecord> ittlePacket = new Property<>(__INSTANCE, 0, 1, String.class, "ittlePacket", false, "ittlePacket", iAlert3ResponseRecord.ITTLEPacketConverter.class, ITTLEPacket.class);
    public final static Property<iAlert3TrendRecord> iAlertID = new Property<>(__INSTANCE, 1, 2, String.class, "iAlertID");
    public final static Property<iAlert3TrendRecord> recordData = new Property<>(__INSTANCE, 2, 3, byte[].class, "recordData");
    public final static Property<iAlert3TrendRecord> iAlertRuntime = new Property<>(__INSTANCE, 3, 4, long.class, "iAlertRuntime");
    public final static Property<iAlert3TrendRecord> iAlertRuntimeDate = new Property<>(__INSTANCE, 4, 5, Date.class, "iAlertRuntimeDate");
    public final static Property<iAlert3TrendRecord> iAlertRecordDate = new Property<>(__INSTANCE, 5, 6, Date.class, "iAlertRecordDate");
    /**
     * The true flag marks this long as the id property, which __ID_PROPERTY also points to.
     */
    public final static Property<iAlert3TrendRecord> id = new Property<>(__INSTANCE, 6, 7, long.class, "id", true, "id");
    public final static Property<iAlert3TrendRecord> isDoTrendRecord = new Property<>(__INSTANCE, 7, 8, boolean.class, "isDoTrendRecord");

    /**
     * Ordinal and property id differ here (ordinal 8, id 14, while routeID has ordinal 9 and id
     * 9), so the two numbers cannot be assumed equal or swapped when adding properties.
     */
    public final static Property<iAlert3TrendRecord> accountID = new Property<>(__INSTANCE, 8, 14, String.class, "accountID");
    public final static Property<iAlert3TrendRecord> routeID = new Property<>(__INSTANCE, 9, 9, String.class, "routeID");

    public final static Property<iAlert3TrendRecord> resultID = new Property<>(__INSTANCE, 10, 10, String.class, "resultID");
    public final static Property<iAlert3TrendRecord> isRecordFromBLE = new Property<>(__INSTANCE, 11, 15, boolean.class, "isRecordFromBLE");
    public final static Property<iAlert3TrendRecord> temperature = new Property<>(__INSTANCE, 12, 11, Double.class, "temperature");
    public final static Property<iAlert3TrendRecord> frms = new Property<>(__INSTANCE, 13, 12, Double.class, "frms");
    public final static Property<iAlert3TrendRecord> timestamp = new Property<>(__INSTANCE, 14, 13, Long.class, "timestamp");

    /**
     * These four axial-value properties share ITTAxialValuesConverter and are stored as strings
     * under ids 16 to 19.
     */
    public final static Property<iAlert3TrendRecord> vibrationFromAWS = new Property<>(__INSTANCE, 15, 16, String.class, "vibrationFromAWS", false, "vibrationFromAWS", iAlert3TrendRecord.ITTAxialValuesConverter.class, ITTAxialValues.class);
    public final static Property<iAlert3TrendRecord> grmsFromAWS = new Property<>(__INSTANCE, 16, 17, String.class, "grmsFromAWS", false, "grmsFromAWS", iAlert3TrendRecord.ITTAxialValuesConverter.class, ITTAxialValues.class);
    public final static Property<iAlert3TrendRecord> brms1FromAWS = new Property<>(__INSTANCE, 17, 18, String.class, "brms1FromAWS", false, "brms1FromAWS", iAlert3TrendRecord.ITTAxialValuesConverter.class, ITTAxialValues.class);
    public final static Property<iAlert3TrendRecord> brms2FromAWS = new Property<>(__INSTANCE, 18, 19, String.class, "brms2FromAWS", false, "brms2FromAWS", iAlert3TrendRecord.ITTAxialValuesConverter.class, ITTAxialValues.class);

    /**
     * Array order follows ordinals 0 through 18, so each property's ordinal is its index here.
     */
    @SuppressWarnings("unchecked")
    public final static Property<iAlert3TrendRecord>[] __ALL_PROPERTIES = new Property[]{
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
            brms2FromAWS
    };

    public final static Property<iAlert3TrendRecord> __ID_PROPERTY = id;

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public Class<iAlert3TrendRecord> getEntityClass() {
        return __ENTITY_CLASS;
    }

    /**
     * Returns the same value as __ENTITY_ID.
     */
    @Override
    public int getEntityId() {
        return 2;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Property<iAlert3TrendRecord>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<iAlert3TrendRecord> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<iAlert3TrendRecord> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<iAlert3TrendRecord> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    /**
     * Reads the public id field directly; the cursor's getId goes through this.
     */
    static final class iAlert3TrendRecordIdGetter implements IdGetter<iAlert3TrendRecord> {
        @Override
        public long getId(iAlert3TrendRecord object) {
            return object.id;
        }
    }

}
