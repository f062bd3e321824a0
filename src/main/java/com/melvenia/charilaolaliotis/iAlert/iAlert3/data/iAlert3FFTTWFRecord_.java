/*
 * Describes the iAlert3FFTTWFRecord entity to the ObjectBox store: its entity id and name, one
 * Property per stored field, the id property, a cursor factory, an id getter and a to-many
 * relation from the entity to itself. ObjectBox reads this description through the EntityInfo
 * methods, each of which returns one of the static fields. Query code uses the Property constants
 * to name fields. Each Property carries an ordinal, a model property id, a type and, for converted
 * fields, the converter that turns the field into a String column. Static fields are initialised
 * top to bottom, so the singleton instance exists before any Property that refers to it.
 */
package com.melvenia.charilaolaliotis.iAlert.iAlert3.data;

import com.melvenia.ialert.sensor.model.ITTLEPacket;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;
import io.objectbox.internal.ToManyGetter;
import io.objectbox.relation.RelationInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Properties for entity "iAlert3FFTTWFRecord". Can be used for QueryBuilder and for referencing DB names.
 */
public final class iAlert3FFTTWFRecord_ implements EntityInfo<iAlert3FFTTWFRecord> {

    /**
     * The database name and the entity name are the same string; getEntityId returns __ENTITY_ID,
     * the id under which the model registers this entity.
     */
    public static final String __DB_NAME = "iAlert3FFTTWFRecord";
    public static final int __ENTITY_ID = 4;
    public static final String __ENTITY_NAME = "iAlert3FFTTWFRecord";

    public static final Class<iAlert3FFTTWFRecord> __ENTITY_CLASS = iAlert3FFTTWFRecord.class;

    public static final CursorFactory<iAlert3FFTTWFRecord> __CURSOR_FACTORY = new iAlert3FFTTWFRecordCursor.Factory();

    /**
     * Package-private, unlike the constants around it, and reached from outside only through
     * getIdGetter.
     */
    static final iAlert3FFTTWFRecordIdGetter __ID_GETTER = new iAlert3FFTTWFRecordIdGetter();

    /**
     * Must stay above the Property and RelationInfo fields. They pass __INSTANCE to their
     * constructors during class initialisation, and a field declared after them would still be
     * null at that point.
     */
    public final static iAlert3FFTTWFRecord_ __INSTANCE = new iAlert3FFTTWFRecord_();

    /**
     * The second argument is the position in __ALL_PROPERTIES (0 here) and the third is the
     * property id in the model. The ITTLEPacket value is kept in a String column, and
     * iAlert3ResponseRecord.ITTLEPacketConverter converts it in both directions.
     */
    public final static Property<iAlert3FFTTWFRecord> ittlePacket =
            new Property<>(__INSTANCE, 0, 1, String.class, "ittlePacket", false,"ittlePacket", iAlert3ResponseRecord.ITTLEPacketConverter.class, ITTLEPacket.class);

    public final static Property<iAlert3FFTTWFRecord> iAlertID = new Property<>(__INSTANCE, 1, 2, String.class, "iAlertID");

    public final static Property<iAlert3FFTTWFRecord> recordData = new Property<>(__INSTANCE, 2, 3, byte[].class, "recordData");

    public final static Property<iAlert3FFTTWFRecord> iAlertRuntime = new Property<>(__INSTANCE, 3, 4, long.class, "iAlertRuntime");

    public final static Property<iAlert3FFTTWFRecord> iAlertRuntimeDate = new Property<>(__INSTANCE, 4, 5, Date.class, "iAlertRuntimeDate");

    public final static Property<iAlert3FFTTWFRecord> iAlertRecordDate = new Property<>(__INSTANCE, 5, 6, Date.class, "iAlertRecordDate");

    /**
     * This is the only Property built with the id flag set to true, under the database name id.
     * __ID_PROPERTY refers to it, and the id getter reads the same field.
     */
    public final static Property<iAlert3FFTTWFRecord> id = new Property<>(__INSTANCE, 6, 7, long.class, "id", true, "id");

    /**
     * From here on, ordinal and model id no longer match: accountID is ordinal 7 but property id
     * 14, so one number cannot be worked out from the other. Across the 34 properties, each id
     * from 1 to 34 appears exactly once.
     */
    public final static Property<iAlert3FFTTWFRecord> accountID = new Property<>(__INSTANCE, 7, 14, String.class, "accountID");

    public final static Property<iAlert3FFTTWFRecord> routeID = new Property<>(__INSTANCE, 8, 8, String.class, "routeID");

    public final static Property<iAlert3FFTTWFRecord> resultID = new Property<>(__INSTANCE, 9, 9, String.class, "resultID");

    public final static Property<iAlert3FFTTWFRecord> isAlarm = new Property<>(__INSTANCE, 10, 10, boolean.class, "isAlarm");

    public final static Property<iAlert3FFTTWFRecord> baselineid = new Property<>(__INSTANCE, 11, 11, String.class, "baselineid");

    public final static Property<iAlert3FFTTWFRecord> assetID = new Property<>(__INSTANCE, 12, 12, String.class, "assetID");

    public final static Property<iAlert3FFTTWFRecord> isRecordFromBLE = new Property<>(__INSTANCE, 13, 31, boolean.class, "isRecordFromBLE");

    /**
     * Boxed types such as Long here, and Integer or Double below, let the column hold null, unlike
     * the primitive long, int and boolean properties.
     */
    public final static Property<iAlert3FFTTWFRecord> timestamp = new Property<>(__INSTANCE, 14, 13, Long.class, "timestamp");

    public final static Property<iAlert3FFTTWFRecord> fftRelationship = new Property<>(__INSTANCE, 15, 15, String.class, "fftRelationship");

    public final static Property<iAlert3FFTTWFRecord> runSpeedInRPM = new Property<>(__INSTANCE, 16, 33, Integer.class, "runSpeedInRPM");

    public final static Property<iAlert3FFTTWFRecord> synchSpeedInRPM = new Property<>(__INSTANCE, 17, 34, Integer.class, "synchSpeedInRPM");

    public final static Property<iAlert3FFTTWFRecord> binRange = new Property<>(__INSTANCE, 18, 16, Double.class, "binRange");

    public final static Property<iAlert3FFTTWFRecord> startPoint = new Property<>(__INSTANCE, 19, 17, Integer.class, "startPoint");

    public final static Property<iAlert3FFTTWFRecord> endPoint = new Property<>(__INSTANCE, 20, 18, Integer.class, "endPoint");

    public final static Property<iAlert3FFTTWFRecord> startFrequency = new Property<>(__INSTANCE, 21, 19, Double.class, "startFrequency");

    public final static Property<iAlert3FFTTWFRecord> endFrequency = new Property<>(__INSTANCE, 22, 20, Double.class, "endFrequency");

    public final static Property<iAlert3FFTTWFRecord> ordering = new Property<>(__INSTANCE, 23, 21, int.class, "ordering");

    public final static Property<iAlert3FFTTWFRecord> sample_duration_in_seconds = new Property<>(__INSTANCE, 24, 32, Double.class, "sample_duration_in_seconds");

    /**
     * The nine FromAWS properties from here to ordinal 33 follow one pattern: an ArrayList field
     * stored as a String column through iAlert3FFTTWFRecord.ArrayOfDoubleConverter.
     */
    public final static Property<iAlert3FFTTWFRecord> fftDataXFromAWS =
            new Property<>(__INSTANCE, 25, 22, String.class, "fftDataXFromAWS", false,"fftDataXFromAWS", iAlert3FFTTWFRecord.ArrayOfDoubleConverter.class, ArrayList.class);

    public final static Property<iAlert3FFTTWFRecord> fftDataYFromAWS =
            new Property<>(__INSTANCE, 26, 23, String.class, "fftDataYFromAWS", false,"fftDataYFromAWS", iAlert3FFTTWFRecord.ArrayOfDoubleConverter.class, ArrayList.class);

    public final static Property<iAlert3FFTTWFRecord> fftDataZFromAWS =
            new Property<>(__INSTANCE, 27, 24, String.class, "fftDataZFromAWS", false,"fftDataZFromAWS", iAlert3FFTTWFRecord.ArrayOfDoubleConverter.class, ArrayList.class);

    public final static Property<iAlert3FFTTWFRecord> gFFTDataXFromAWS =
            new Property<>(__INSTANCE, 28, 25, String.class, "gFFTDataXFromAWS", false,"gFFTDataXFromAWS", iAlert3FFTTWFRecord.ArrayOfDoubleConverter.class, ArrayList.class);

    public final static Property<iAlert3FFTTWFRecord> gFFTDataYFromAWS =
            new Property<>(__INSTANCE, 29, 26, String.class, "gFFTDataYFromAWS", false,"gFFTDataYFromAWS", iAlert3FFTTWFRecord.ArrayOfDoubleConverter.class, ArrayList.class);

    public final static Property<iAlert3FFTTWFRecord> gFFTDataZFromAWS =
            new Property<>(__INSTANCE, 30, 27, String.class, "gFFTDataZFromAWS", false,"gFFTDataZFromAWS", iAlert3FFTTWFRecord.ArrayOfDoubleConverter.class, ArrayList.class);

    public final static Property<iAlert3FFTTWFRecord> timeDomainDataXFromAWS =
            new Property<>(__INSTANCE, 31, 28, String.class, "timeDomainDataXFromAWS", false,"timeDomainDataXFromAWS", iAlert3FFTTWFRecord.ArrayOfDoubleConverter.class, ArrayList.class);

    public final static Property<iAlert3FFTTWFRecord> timeDomainDataYFromAWS =
            new Property<>(__INSTANCE, 32, 29, String.class, "timeDomainDataYFromAWS", false,"timeDomainDataYFromAWS", iAlert3FFTTWFRecord.ArrayOfDoubleConverter.class, ArrayList.class);

    public final static Property<iAlert3FFTTWFRecord> timeDomainDataZFromAWS =
            new Property<>(__INSTANCE, 33, 30, String.class, "timeDomainDataZFromAWS", false,"timeDomainDataZFromAWS", iAlert3FFTTWFRecord.ArrayOfDoubleConverter.class, ArrayList.class);

    /**
     * The order of this array must match the ordinals, from ittlePacket at index 0 to
     * timeDomainDataZFromAWS at index 33, 34 entries in all. The unchecked warning is suppressed
     * because the array is created as a raw Property[].
     */
    @SuppressWarnings("unchecked")
    public final static Property<iAlert3FFTTWFRecord>[] __ALL_PROPERTIES = new Property[]{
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
            timestamp,
            fftRelationship,
            runSpeedInRPM,
            synchSpeedInRPM,
            binRange,
            startPoint,
            endPoint,
            startFrequency,
            endFrequency,
            ordering,
            sample_duration_in_seconds,
            fftDataXFromAWS,
            fftDataYFromAWS,
            fftDataZFromAWS,
            gFFTDataXFromAWS,
            gFFTDataYFromAWS,
            gFFTDataZFromAWS,
            timeDomainDataXFromAWS,
            timeDomainDataYFromAWS,
            timeDomainDataZFromAWS
    };

    /**
     * An alias for id, declared after it so that the reference is not null when assigned.
     */
    public final static Property<iAlert3FFTTWFRecord> __ID_PROPERTY = id;

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public Class<iAlert3FFTTWFRecord> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Property<iAlert3FFTTWFRecord>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<iAlert3FFTTWFRecord> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<iAlert3FFTTWFRecord> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<iAlert3FFTTWFRecord> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    /**
     * Reads the entity's public id field directly; passing a null object throws
     * NullPointerException.
     */
    static final class iAlert3FFTTWFRecordIdGetter implements IdGetter<iAlert3FFTTWFRecord> {

        @Override
        public long getId(iAlert3FFTTWFRecord object) {
            return object.id;
        }
    }

    /** To-many relation "companionFfts" to target "iAlert3FFTTWFRecord" (ID 1) */
    public static final RelationInfo<iAlert3FFTTWFRecord, iAlert3FFTTWFRecord> companionFfts = new RelationInfo<>(__INSTANCE, __INSTANCE,
            new ToManyGetter<iAlert3FFTTWFRecord, iAlert3FFTTWFRecord>() {
                // The trailing 1 is the relation id, and the entity is both source and target, so
                // records link to other records of the same type. The getter returns the entity's
                // own companionFfts list as the relation's contents.
                @Override
                public List<iAlert3FFTTWFRecord> getToMany(final iAlert3FFTTWFRecord iAlert3FFTTWFRecord) {
                    return iAlert3FFTTWFRecord.companionFfts;
                }
            }, 1);

}
