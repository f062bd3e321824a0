/*
 * Describes how iAlert3RouteDeviceSummary objects map into an ObjectBox store. It holds one
 * Property per stored field, relation descriptors for the linked advertising packet, system
 * structure, FFT and TWF records and trend list, and the EntityInfo accessors the store calls to
 * read this schema. Everything is static and built once at class load, in textual order. So the
 * shared __INSTANCE must exist before the properties that take it, each property must come before
 * __ALL_PROPERTIES, and the *Id properties must come before the relations keyed on them. Queries
 * use the Property fields as handles, while the store goes through the getters, cursor factory and
 * id getter.
 */
package com.melvenia.iAlert.routes;

import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3FFTTWFRecord;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3FFTTWFRecord_;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3SystemStructure;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3SystemStructure_;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3TrendRecord;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3TrendRecord_;
import com.melvenia.charilaolaliotis.iAlert.peripheral.iAlert3VibrationAdvertisingPacket;
import com.melvenia.charilaolaliotis.iAlert.peripheral.iAlert3VibrationAdvertisingPacket_;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;
import io.objectbox.internal.ToManyGetter;
import io.objectbox.internal.ToOneGetter;
import io.objectbox.relation.RelationInfo;
import io.objectbox.relation.ToOne;

import java.util.Date;
import java.util.List;

/**
 * Properties for entity "iAlert3RouteDeviceSummary". Can be used for QueryBuilder and for referencing DB names.
 */
public final class iAlert3RouteDeviceSummary_ implements EntityInfo<iAlert3RouteDeviceSummary> {

    // region Constants (public)

    /** Used to reference the name of the entity class in the database. */
    public static final String __DB_NAME = "iAlert3RouteDeviceSummary";

    /** Used to reference the entity class. */
    public static final Class<iAlert3RouteDeviceSummary> __ENTITY_CLASS = iAlert3RouteDeviceSummary.class;

    /** Used to reference the name of the entity class. */
    public static final String __ENTITY_NAME = "iAlert3RouteDeviceSummary";

    /** Used to reference the ID of the entity type in the database schema. */
    public static final int __ENTITY_ID = 5;

    /** Used to create a cursor for an object box.  */
    public static final CursorFactory<iAlert3RouteDeviceSummary> __CURSOR_FACTORY = new iAlert3RouteDeviceSummaryCursor.Factory();

    /** Used to reference the entity id getter. */
    static final iAlert3RouteDeviceSummaryIdGetter __ID_GETTER = new iAlert3RouteDeviceSummaryIdGetter();

    /** Single instance holding all mandatory meta data of every property of the entity. */
    public static final iAlert3RouteDeviceSummary_ __INSTANCE = new iAlert3RouteDeviceSummary_();

    // endregion

    // region Properties

    public final static Property<iAlert3RouteDeviceSummary> routeID =
            new Property<>(__INSTANCE, 0, 1, String.class, "routeID");
    /**
     * In each Property the first integer is the position in __ALL_PROPERTIES and the second is the
     * schema property id. For routeID and resultID these are 0,1 and 1,2, so the id runs one ahead
     * of the position until locationDescription.
     */
    public final static Property<iAlert3RouteDeviceSummary> resultID =
            new Property<>(__INSTANCE, 1, 2, String.class, "resultID");
    public final static Property<iAlert3RouteDeviceSummary> iAlertID =
            new Property<>(__INSTANCE, 2, 3, String.class, "iAlertID");
    public final static Property<iAlert3RouteDeviceSummary> id1 =
            new Property<>(__INSTANCE, 3, 4, long.class, "id1");
    public final static Property<iAlert3RouteDeviceSummary> iAlertTag =
            new Property<>(__INSTANCE, 4, 5, String.class, "iAlertTag");
    public final static Property<iAlert3RouteDeviceSummary> iAlertSerialNumber =
            new Property<>(__INSTANCE, 5, 6, String.class, "iAlertSerialNumber");
    public final static Property<iAlert3RouteDeviceSummary> serverSerialNumber =
            new Property<>(__INSTANCE, 6, 7, String.class, "serverSerialNumber");
    public final static Property<iAlert3RouteDeviceSummary> iAlertEquipmentType =
            new Property<>(__INSTANCE, 7, 8, String.class, "iAlertEquipmentType");
    public final static Property<iAlert3RouteDeviceSummary> iAlertRPM =
            new Property<>(__INSTANCE, 8, 9, String.class, "iAlertRPM");
    public final static Property<iAlert3RouteDeviceSummary> iAlertHP =
            new Property<>(__INSTANCE, 9, 10, String.class, "iAlertHP");
    public final static Property<iAlert3RouteDeviceSummary> lastTrendDate =
            new Property<>(__INSTANCE, 10, 11, Date.class, "lastTrendDate");
    /**
     * Stored as an int column, while the entity field holds a
     * RouteDeviceSummary.ITTRouteCheckedStatus. The named converter class translates between them
     * on every read and write.
     */
    public final static Property<iAlert3RouteDeviceSummary> checkedStatus = new Property<>(__INSTANCE, 11, 12, int.class, "checkedStatus", false, "checkedStatus", RouteDeviceSummary.ITTRouteCheckedStatusConverter.class, RouteDeviceSummary.ITTRouteCheckedStatus.class);

    /**
     * downloadAction and downloadActionTaken share the same converter and value type, so both
     * columns hold the same set of int codes. Changing that converter changes how both are stored
     * and read.
     */
    public final static Property<iAlert3RouteDeviceSummary> downloadAction = new Property<>(__INSTANCE, 12, 13, int.class, "downloadAction", false, "downloadAction", RouteDeviceSummary.ITTRouteDownloadActionConverter.class, RouteDeviceSummary.ITTRouteDownloadAction.class);
    public final static Property<iAlert3RouteDeviceSummary> downloadActionTaken = new Property<>(__INSTANCE, 13, 14, int.class, "downloadActionTaken", false, "downloadActionTaken", RouteDeviceSummary.ITTRouteDownloadActionConverter.class, RouteDeviceSummary.ITTRouteDownloadAction.class);
    /**
     * Position 14 but schema id 25, which breaks the one-ahead pattern. The position must match
     * the array index, while the id names the stored column, so neither number can be renumbered
     * to tidy the sequence.
     */
    public final static Property<iAlert3RouteDeviceSummary> locationDescription =
            new Property<>(__INSTANCE, 14, 25, String.class, "locationDescription");

    /**
     * From here through id, position and schema id are equal, for example 15,15 for vrmsXAlarm and
     * 23,23 for lastFFTDate. Alarm levels per axis and for temperature are kept as strings.
     */
    public final static Property<iAlert3RouteDeviceSummary> vrmsXAlarm =
            new Property<>(__INSTANCE, 15, 15, String.class, "vrmsXAlarm");
    public final static Property<iAlert3RouteDeviceSummary> vrmsYAlarm =
            new Property<>(__INSTANCE, 16, 16, String.class, "vrmsYAlarm");
    public final static Property<iAlert3RouteDeviceSummary> vrmsZAlarm =
            new Property<>(__INSTANCE, 17, 17, String.class, "vrmsZAlarm");
    public final static Property<iAlert3RouteDeviceSummary> tempAlarm =
            new Property<>(__INSTANCE, 18, 18, String.class, "tempAlarm");
    /**
     * Warning levels mirror the four alarm properties above, with ids 19 to 22 directly after
     * them.
     */
    public final static Property<iAlert3RouteDeviceSummary> vrmsXWarn =
            new Property<>(__INSTANCE, 19, 19, String.class, "vrmsXWarn");
    public final static Property<iAlert3RouteDeviceSummary> vrmsYWarn =
            new Property<>(__INSTANCE, 20, 20, String.class, "vrmsYWarn");
    public final static Property<iAlert3RouteDeviceSummary> vrmsZWarn =
            new Property<>(__INSTANCE, 21, 21, String.class, "vrmsZWarn");
    public final static Property<iAlert3RouteDeviceSummary> tempWarn =
            new Property<>(__INSTANCE, 22, 22, String.class, "tempWarn");
    /**
     * The second Date column, alongside lastTrendDate.
     */
    public final static Property<iAlert3RouteDeviceSummary> lastFFTDate =
            new Property<>(__INSTANCE, 23, 23, Date.class, "lastFFTDate");
    /**
     * The key property, at position 24 with id 24. __ID_PROPERTY points here and the id getter
     * reads the same field, so all three must stay in agreement.
     */
    public final static Property<iAlert3RouteDeviceSummary> id =
            new Property<>(__INSTANCE, 24, 24, long.class, "id", true, "id");
    /**
     * Holds the key of the advertisingPacket relation's target. Positions 25 to 28 map to ids 26
     * to 29, which resumes the one-ahead pattern.
     */
    public final static Property<iAlert3RouteDeviceSummary> advertisingPacketId =
            new Property<>(__INSTANCE, 25, 26, long.class, "advertisingPacketId", true);
    public final static Property<iAlert3RouteDeviceSummary> systemStructureId =
            new Property<>(__INSTANCE, 26, 27, long.class, "systemStructureId", true);
    /**
     * fftRecordId and twfRecordId both refer to iAlert3FFTTWFRecord objects. Keeping two separate
     * key columns lets one summary link to two different records of that type.
     */
    public final static Property<iAlert3RouteDeviceSummary> fftRecordId =
            new Property<>(__INSTANCE, 27, 28, long.class, "fftRecordId", true);
    public final static Property<iAlert3RouteDeviceSummary> twfRecordId =
            new Property<>(__INSTANCE, 28, 29, long.class, "twfRecordId", true);

    /**
     * The order here must match each property's first integer, for example locationDescription at
     * index 14 and id at index 24. Built from a raw array, so the element type is not checked at
     * compile time.
     */
    public final static Property<iAlert3RouteDeviceSummary>[] __ALL_PROPERTIES = new Property[]{
            routeID,
            resultID,
            iAlertID,
            id1,
            iAlertTag,
            iAlertSerialNumber,
            serverSerialNumber,
            iAlertEquipmentType,
            iAlertRPM,
            iAlertHP,
            lastTrendDate,
            checkedStatus,
            downloadAction,
            downloadActionTaken,
            locationDescription,
            vrmsXAlarm,
            vrmsYAlarm,
            vrmsZAlarm,
            tempAlarm,
            vrmsXWarn,
            vrmsYWarn,
            vrmsZWarn,
            tempWarn,
            lastFFTDate,
            id,
            advertisingPacketId,
            systemStructureId,
            fftRecordId,
            twfRecordId
    };

    /**
     * getIdProperty and the cursor rely on this being the same object as id.
     */
    public final static Property<iAlert3RouteDeviceSummary> __ID_PROPERTY = id;

    // endregion

    // region Relations (public)

    public final static io.objectbox.relation.RelationInfo<iAlert3RouteDeviceSummary, com.melvenia.charilaolaliotis.iAlert.peripheral.iAlert3VibrationAdvertisingPacket> advertisingPacket = new io.objectbox.relation.RelationInfo<>(__INSTANCE, com.melvenia.charilaolaliotis.iAlert.peripheral.iAlert3VibrationAdvertisingPacket_.__INSTANCE,
            advertisingPacketId, new ToOneGetter<iAlert3RouteDeviceSummary, iAlert3VibrationAdvertisingPacket>() {
        // The store calls this to reach the ToOne holder on a given summary when loading or saving
        // the packet link.
        @Override
        public ToOne<com.melvenia.charilaolaliotis.iAlert.peripheral.iAlert3VibrationAdvertisingPacket> getToOne(iAlert3RouteDeviceSummary entity) {
            // Reads the field directly, so the entity field must keep this name and stay visible
            // to this package.
            return entity.advertisingPacket;
        }
    });

    /**
     * Links to one iAlert3SystemStructure through the key stored in systemStructureId.
     */
    public final static io.objectbox.relation.RelationInfo<iAlert3RouteDeviceSummary, com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3SystemStructure> systemStructure = new io.objectbox.relation.RelationInfo<>(__INSTANCE, com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3SystemStructure_.__INSTANCE,
            systemStructureId, new ToOneGetter<iAlert3RouteDeviceSummary, iAlert3SystemStructure>() {
        @Override
        public ToOne<com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3SystemStructure> getToOne(iAlert3RouteDeviceSummary entity) {
            // Same direct field read as the other to-one getters.
            return entity.systemStructure;
        }
    });

    /**
     * Both this relation and twfRecord target iAlert3FFTTWFRecord. They differ only in the key
     * property they use, fftRecordId here.
     */
    public final static io.objectbox.relation.RelationInfo<iAlert3RouteDeviceSummary, com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3FFTTWFRecord> fftRecord = new io.objectbox.relation.RelationInfo<>(__INSTANCE, com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3FFTTWFRecord_.__INSTANCE,
            fftRecordId, new ToOneGetter<iAlert3RouteDeviceSummary, iAlert3FFTTWFRecord>() {
        @Override
        public ToOne<com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3FFTTWFRecord> getToOne(iAlert3RouteDeviceSummary entity) {
            return entity.fftRecord;
        }
    });

    /**
     * Uses twfRecordId, so it can point at a different record than fftRecord.
     */
    public final static io.objectbox.relation.RelationInfo<iAlert3RouteDeviceSummary, com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3FFTTWFRecord> twfRecord = new io.objectbox.relation.RelationInfo<>(__INSTANCE, com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3FFTTWFRecord_.__INSTANCE,
            twfRecordId, new ToOneGetter<iAlert3RouteDeviceSummary, iAlert3FFTTWFRecord>() {
        @Override
        public ToOne<com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3FFTTWFRecord> getToOne(iAlert3RouteDeviceSummary entity) {
            return entity.twfRecord;
        }
    });

    /**
     * The only to-many relation. It takes no key property on this side and is read through a
     * ToManyGetter, with the trailing 2 passed to identify the relation.
     */
    public final static io.objectbox.relation.RelationInfo<iAlert3RouteDeviceSummary, com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3TrendRecord> trends = new io.objectbox.relation.RelationInfo<>(__INSTANCE, com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3TrendRecord_.__INSTANCE, new ToManyGetter<iAlert3RouteDeviceSummary, iAlert3TrendRecord>() {
        @Override
        public List<com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3TrendRecord> getToMany(iAlert3RouteDeviceSummary entity) {
            // Returns the entity's own list instance, so the store sees changes made to it
            // directly.
            return entity.trends;
        }
    }, 2);
    // endregion

    @Override
    public String getEntityName() {
        // Same text as __DB_NAME; the two are kept as separate constants.
        return __ENTITY_NAME;
    }

    @Override
    public Class<iAlert3RouteDeviceSummary> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Property<iAlert3RouteDeviceSummary>[] getAllProperties() {
        // Returns the same shared array on every call rather than a copy.
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<iAlert3RouteDeviceSummary> getIdProperty() {
        // Always the id property; getIdGetter reads the same value from objects.
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<iAlert3RouteDeviceSummary> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<iAlert3RouteDeviceSummary> getCursorFactory() {
        // The store uses this factory to open cursors that read and write
        // iAlert3RouteDeviceSummary rows.
        return __CURSOR_FACTORY;
    }

    @Override
    public int getEntityId() {
        // Returns 5, the number that identifies this entity type in the schema.
        return __ENTITY_ID;
    }

    /**
     * Lets the store fetch a summary's key without reflection.
     */
    static final class iAlert3RouteDeviceSummaryIdGetter implements IdGetter<iAlert3RouteDeviceSummary> {
        @Override
        public long getId(iAlert3RouteDeviceSummary object) {
            // Reads the long field directly, so it yields a number even before the object has been
            // stored.
            return object.id;
        }
    }

}
