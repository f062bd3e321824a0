/*
 * Describes how ObjectBox stores the iAlert3UIFFTTWFRecord entity: its database and entity names,
 * entity id 6, a cursor factory, an id getter, and one Property per stored field. Each Property
 * pairs a position, which matches its place in __ALL_PROPERTIES, with a separate property id. The
 * interface getters return these static values unchanged, so ObjectBox reads them when it builds
 * or queries the box.
 */
package com.melvenia.charilaolaliotis.iAlert.iAlert3.data;

import com.melvenia.ialert.sensor.model.ITTLEPacket;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.Date;

/**
 * Properties for entity "iAlert3UIFFTTWFRecord".
 */
public final class iAlert3UIFFTTWFRecord_ implements EntityInfo<iAlert3UIFFTTWFRecord> {

    public static final String __DB_NAME = "iAlert3UIFFTTWFRecord";

    public static final int __ENTITY_ID = 6;

    public static final String __ENTITY_NAME = "iAlert3UIFFTTWFRecord";

    public static final Class<iAlert3UIFFTTWFRecord> __ENTITY_CLASS = iAlert3UIFFTTWFRecord.class;

    public static final CursorFactory<iAlert3UIFFTTWFRecord> __CURSOR_FACTORY = new iAlert3UIFFTTWFRecordCursor.Factory();

    static final iAlert3UIFFTTWFRecordIdGetter __ID_GETTER = new iAlert3UIFFTTWFRecordIdGetter();

    /**
     * Declared before the properties because each Property constructor takes __INSTANCE; Java runs
     * static initializers in textual order, so moving this below them would pass null.
     */
    public static final iAlert3UIFFTTWFRecord_ __INSTANCE = new iAlert3UIFFTTWFRecord_();

    /**
     * Stored in the database as a String and turned into an ITTLEPacket by the converter nested in
     * iAlert3ResponseRecord; the true flag is ObjectBox's id marker, which here is false.
     */
    public static final Property<iAlert3UIFFTTWFRecord> ittlePacket = new Property<>(__INSTANCE, 0, 1, String.class, "ittlePacket", false, "ittlePacket", iAlert3ResponseRecord.ITTLEPacketConverter.class, ITTLEPacket.class);

    public static final Property<iAlert3UIFFTTWFRecord> iAlertID = new Property<>(__INSTANCE, 1, 2, String.class, "iAlertID");

    public static final Property<iAlert3UIFFTTWFRecord> recordData = new Property<>(__INSTANCE, 2, 3, byte[].class, "recordData");

    public static final Property<iAlert3UIFFTTWFRecord> iAlertRuntime = new Property<>(__INSTANCE, 3, 4, long.class, "iAlertRuntime");

    public static final Property<iAlert3UIFFTTWFRecord> iAlertRuntimeDate = new Property<>(__INSTANCE, 4, 5, Date.class, "iAlertRuntimeDate");

    public static final Property<iAlert3UIFFTTWFRecord> iAlertRecordDate = new Property<>(__INSTANCE, 5, 6, Date.class, "iAlertRecordDate");

    /**
     * The only property flagged as the entity id (true), and the one exposed as __ID_PROPERTY.
     */
    public static final Property<iAlert3UIFFTTWFRecord> id = new Property<>(__INSTANCE, 6, 7, long.class, "id", true, "id");

    /**
     * From here on the second number no longer follows the position, for example accountID is
     * position 7 with id 11 while isAlarm is position 10 with id 8; each id belongs to its field,
     * so reordering fields must keep its id.
     */
    public static final Property<iAlert3UIFFTTWFRecord> accountID = new Property<>(__INSTANCE, 7, 11, String.class, "accountID");

    public static final Property<iAlert3UIFFTTWFRecord> routeID = new Property<>(__INSTANCE, 8, 12, String.class, "routeID");

    public static final Property<iAlert3UIFFTTWFRecord> resultID = new Property<>(__INSTANCE, 9, 13, String.class, "resultID");

    public static final Property<iAlert3UIFFTTWFRecord> isAlarm = new Property<>(__INSTANCE, 10, 8, boolean.class, "isAlarm");

    public static final Property<iAlert3UIFFTTWFRecord> baselineid = new Property<>(__INSTANCE, 11, 14, String.class, "baselineid");

    public static final Property<iAlert3UIFFTTWFRecord> assetID = new Property<>(__INSTANCE, 12, 9, String.class, "assetID");

    public static final Property<iAlert3UIFFTTWFRecord> isRecordFromBLE = new Property<>(__INSTANCE, 13, 15, boolean.class, "isRecordFromBLE");

    /**
     * Boxed Long, unlike the primitive long fields, so this value can be null.
     */
    public static final Property<iAlert3UIFFTTWFRecord> timestamp = new Property<>(__INSTANCE, 14, 10, Long.class, "timestamp");

    @SuppressWarnings("unchecked")
    public static final Property<iAlert3UIFFTTWFRecord>[] __ALL_PROPERTIES = new Property[]{
            ittlePacket,
            iAlertID,
            recordData,
            iAlertRuntime,
            iAlertRuntimeDate,
            iAlertRecordDate,
            id,
            accountID,
            routeID,
            resultID,
            isAlarm,
            baselineid,
            assetID,
            isRecordFromBLE,
            timestamp
    };

    public static final Property<iAlert3UIFFTTWFRecord> __ID_PROPERTY = id;

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public Class<iAlert3UIFFTTWFRecord> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Property<iAlert3UIFFTTWFRecord>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<iAlert3UIFFTTWFRecord> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<iAlert3UIFFTTWFRecord> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<iAlert3UIFFTTWFRecord> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public int getEntityId() {
        // Returns the literal 6 rather than __ENTITY_ID, so both must change together.
        return 6;
    }

    static final class iAlert3UIFFTTWFRecordIdGetter implements IdGetter<iAlert3UIFFTTWFRecord> {
        @Override
        public long getId(iAlert3UIFFTTWFRecord object) {
            // Reads the field directly, so a null record throws NullPointerException.
            return object.id;
        }
    }

}
