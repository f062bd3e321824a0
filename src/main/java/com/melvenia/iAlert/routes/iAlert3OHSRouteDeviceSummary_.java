/*
 * Describes how the iAlert3OHSRouteDeviceSummary entity maps onto ObjectBox storage. One shared
 * instance carries the entity's name, id and cursor factory. Thirty Property descriptors give each
 * field's ordinal, model id and stored type, and RelationInfo entries link the entity to five
 * to-one targets and one to-many list. Queries build conditions from the static Property fields,
 * while the EntityInfo methods at the end expose the property list, id property, id getter and
 * cursor factory. Static fields initialise top to bottom, so each field may only use fields
 * declared above it.
 */
package com.melvenia.iAlert.routes;

import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3FFTTWFRecord;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3FFTTWFRecord_;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3OHSSystemStructure;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3OHSSystemStructure_;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3OHSTrendRecord;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3OHSTrendRecord_;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3SystemStructure;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3SystemStructure_;
import com.melvenia.charilaolaliotis.iAlert.peripheral.iAlert3OHSAdvertisingPacket;
import com.melvenia.charilaolaliotis.iAlert.peripheral.iAlert3OHSAdvertisingPacket_;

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
 * ObjectBox metadata for {@link com.melvenia.iAlert.routes.iAlert3OHSRouteDeviceSummary}.
 */
public final class iAlert3OHSRouteDeviceSummary_ implements EntityInfo<iAlert3OHSRouteDeviceSummary> {

    /**
     * Same text as __ENTITY_NAME and as the literals returned by getEntityName and getDbName, so a
     * rename must change all four together.
     */
    public static final String __DB_NAME = "iAlert3OHSRouteDeviceSummary";

    /**
     * Entity id in the database model. getEntityId returns the literal 10 rather than reading this
     * field, so the two must be kept equal by hand.
     */
    public static final int __ENTITY_ID = 10;

    public static final String __ENTITY_NAME = "iAlert3OHSRouteDeviceSummary";

    public static final Class<iAlert3OHSRouteDeviceSummary> __ENTITY_CLASS = iAlert3OHSRouteDeviceSummary.class;

    /**
     * Supplies the cursor that reads and writes this entity's records, and is handed out by
     * getCursorFactory.
     */
    public static final CursorFactory<iAlert3OHSRouteDeviceSummary> __CURSOR_FACTORY = new iAlert3OHSRouteDeviceSummaryCursor.Factory();

    /**
     * Must stay above every Property and RelationInfo below, since each passes this instance as
     * its owning entity while static fields initialise in order.
     */
    public static final iAlert3OHSRouteDeviceSummary_ __INSTANCE = new iAlert3OHSRouteDeviceSummary_();

    /** routeID */
    public static final Property<iAlert3OHSRouteDeviceSummary> routeID = new Property<>(__INSTANCE, 0, 1, String.class, "routeID");
    
    /** resultID */
    public static final Property<iAlert3OHSRouteDeviceSummary> resultID = new Property<>(__INSTANCE, 1, 2, String.class, "resultID");
    
    /** iAlertID */
    public static final Property<iAlert3OHSRouteDeviceSummary> iAlertID = new Property<>(__INSTANCE, 2, 3, String.class, "iAlertID");
    
    /** id1 */
    public static final Property<iAlert3OHSRouteDeviceSummary> id1 = new Property<>(__INSTANCE, 3, 4, long.class, "id1");
    
    /** iAlert Tag */
    public static final Property<iAlert3OHSRouteDeviceSummary> iAlertTag = new Property<>(__INSTANCE, 4, 5, String.class, "iAlertTag");
    
    /** iAlert SN */
    public static final Property<iAlert3OHSRouteDeviceSummary> iAlertSerialNumber = new Property<>(__INSTANCE, 5, 6, String.class, "iAlertSerialNumber");
    
    /** iAlert Server SN */
    public static final Property<iAlert3OHSRouteDeviceSummary> serverSerialNumber = new Property<>(__INSTANCE, 6, 7, String.class, "serverSerialNumber");
    
    /** iAlert Equipment Type */
    public static final Property<iAlert3OHSRouteDeviceSummary> iAlertEquipmentType = new Property<>(__INSTANCE, 7, 8, String.class, "iAlertEquipmentType");
    
    /** iAlert Equipment Rpm */
    public static final Property<iAlert3OHSRouteDeviceSummary> iAlertRPM = new Property<>(__INSTANCE, 8, 9, String.class, "iAlertRPM");
    
    /** iAlert Equipment Hp */
    public static final Property<iAlert3OHSRouteDeviceSummary> iAlertHP = new Property<>(__INSTANCE, 9, 10, String.class, "iAlertHP");
    
    /** last trend date */
    public static final Property<iAlert3OHSRouteDeviceSummary> lastTrendDate = new Property<>(__INSTANCE, 10, 11, Date.class, "lastTrendDate");
    
    /** checkedStatus */
    public static final Property<iAlert3OHSRouteDeviceSummary> checkedStatus = new Property<>(__INSTANCE, 11, 12, int.class, "checkedStatus", false, "checkedStatus", RouteDeviceSummary.ITTRouteCheckedStatusConverter.class, RouteDeviceSummary.ITTRouteCheckedStatus.class);
    
    /** download action */
    public static final Property<iAlert3OHSRouteDeviceSummary> downloadAction = new Property<>(__INSTANCE, 12, 13, int.class, "downloadAction", false, "downloadAction", RouteDeviceSummary.ITTRouteDownloadActionConverter.class, RouteDeviceSummary.ITTRouteDownloadAction.class);
    
    /** downloadActionTaken */
    public static final Property<iAlert3OHSRouteDeviceSummary> downloadActionTaken = new Property<>(__INSTANCE, 13, 14, int.class, "downloadActionTaken", false, "downloadActionTaken", RouteDeviceSummary.ITTRouteDownloadActionConverter.class, RouteDeviceSummary.ITTRouteDownloadAction.class);
    
    /** device's location description */
    public static final Property<iAlert3OHSRouteDeviceSummary> locationDescription = new Property<>(__INSTANCE, 14, 15, String.class, "locationDescription");
    
    /** device's x alarm  */
    public static final Property<iAlert3OHSRouteDeviceSummary> vrmsXAlarm = new Property<>(__INSTANCE, 15, 16, String.class, "vrmsXAlarm");
    
    /** device's y alarm */
    public static final Property<iAlert3OHSRouteDeviceSummary> vrmsYAlarm = new Property<>(__INSTANCE, 16, 17, String.class, "vrmsYAlarm");
    
    /** device's z alarm */
    public static final Property<iAlert3OHSRouteDeviceSummary> vrmsZAlarm = new Property<>(__INSTANCE, 17, 18, String.class, "vrmsZAlarm");
    
    /** device's t alarm */
    public static final Property<iAlert3OHSRouteDeviceSummary> tempAlarm = new Property<>(__INSTANCE, 18, 19, String.class, "tempAlarm");
    
    /** device's x warn  */
    public static final Property<iAlert3OHSRouteDeviceSummary> vrmsXWarn = new Property<>(__INSTANCE, 19, 20, String.class, "vrmsXWarn");
    
    /** device's y warn */
    public static final Property<iAlert3OHSRouteDeviceSummary> vrmsYWarn = new Property<>(__INSTANCE, 20, 21, String.class, "vrmsYWarn");
    
    /** device's z warn */
    public static final Property<iAlert3OHSRouteDeviceSummary> vrmsZWarn = new Property<>(__INSTANCE, 21, 22, String.class, "vrmsZWarn");
    
    /** device's t warn */
    public static final Property<iAlert3OHSRouteDeviceSummary> tempWarn = new Property<>(__INSTANCE, 22, 23, String.class, "tempWarn");
    
    /** lastFFTDate */
    public static final Property<iAlert3OHSRouteDeviceSummary> lastFFTDate = new Property<>(__INSTANCE, 23, 24, Date.class, "lastFFTDate");
    
    /** id (the entity's ID property) */
    public static final Property<iAlert3OHSRouteDeviceSummary> id = new Property<>(__INSTANCE, 24, 25, long.class, "id", true, "id");
    
    /** advertisingPacketId */
    public static final Property<iAlert3OHSRouteDeviceSummary> advertisingPacketId = new Property<>(__INSTANCE, 25, 26, long.class, "advertisingPacketId", true);
    
    /** systemStructureId */
    public static final Property<iAlert3OHSRouteDeviceSummary> systemStructureId = new Property<>(__INSTANCE, 26, 27, long.class, "systemStructureId", true);
    
    /** ohsSystemStructureId */
    public static final Property<iAlert3OHSRouteDeviceSummary> ohsSystemStructureId = new Property<>(__INSTANCE, 27, 28, long.class, "ohsSystemStructureId", true);
    
    /** fftRecordId */
    public static final Property<iAlert3OHSRouteDeviceSummary> fftRecordId = new Property<>(__INSTANCE, 28, 29, long.class, "fftRecordId", true);
    
    /** twfRecordId */
    public static final Property<iAlert3OHSRouteDeviceSummary> twfRecordId = new Property<>(__INSTANCE, 29, 30, long.class, "twfRecordId", true);

    /**
     * Lists every property in ordinal order. Each descriptor's first number, 0 to 29, must equal
     * its index here, and its second number, 1 to 30, is its property id in the model. The
     * unchecked cast is needed because Java cannot create a generic array directly. checkedStatus,
     * downloadAction and downloadActionTaken are stored as int and turned into their status or
     * action types by the named converters, with the last two sharing one converter and type.
     */
    @SuppressWarnings("unchecked")
    public static final Property<iAlert3OHSRouteDeviceSummary>[] __ALL_PROPERTIES = new Property[]{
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
        ohsSystemStructureId,
        fftRecordId,
        twfRecordId
    };

    /**
     * The id descriptor is the only one built with the id flag and a database name, and this alias
     * is what getIdProperty returns. It is declared after id so that it reads an initialised
     * value.
     */
    public static final Property<iAlert3OHSRouteDeviceSummary> __ID_PROPERTY = id;

    /**
     * A single stateless getter, shared by every call to getIdGetter.
     */
    static final iAlert3OHSRouteDeviceSummary_.iAlert3OHSRouteDeviceSummaryIdGetter __ID_GETTER = new iAlert3OHSRouteDeviceSummary_.iAlert3OHSRouteDeviceSummaryIdGetter();

    /**
     * Reads the id straight from the entity's field rather than through a method, so that field
     * must stay visible to this package.
     */
    static final class iAlert3OHSRouteDeviceSummaryIdGetter implements IdGetter<iAlert3OHSRouteDeviceSummary> {
        @Override
        public long getId(iAlert3OHSRouteDeviceSummary object) {
                // No check is made: zero or any other value is returned exactly as stored.
                long rawId = object.id;
                return rawId;
        }
    }
    /** To-one relation "advertisingPacket" to target entity iAlert3OHSAdvertisingPacket. */
    public final static RelationInfo<iAlert3OHSRouteDeviceSummary, iAlert3OHSAdvertisingPacket> advertisingPacket =
        new RelationInfo<>(__INSTANCE,
        iAlert3OHSAdvertisingPacket_.__INSTANCE,
        advertisingPacketId,
        
        new ToOneGetter<iAlert3OHSRouteDeviceSummary, iAlert3OHSAdvertisingPacket>() {
            @Override
            public ToOne<iAlert3OHSAdvertisingPacket> getToOne(iAlert3OHSRouteDeviceSummary entity) {
                // Returns the entity's own ToOne field, whose target's id is held in the
                // advertisingPacketId property named in this RelationInfo.
                return entity.advertisingPacket;
            }
        });

    /** To-one relation "systemStructure" to target entity iAlert3SystemStructure. */
    public final static RelationInfo<iAlert3OHSRouteDeviceSummary, iAlert3SystemStructure> systemStructure =
        new RelationInfo<>(__INSTANCE,
        iAlert3SystemStructure_.__INSTANCE,
        systemStructureId,
        
        new ToOneGetter<iAlert3OHSRouteDeviceSummary, iAlert3SystemStructure>() {
            @Override
            public ToOne<iAlert3SystemStructure> getToOne(iAlert3OHSRouteDeviceSummary entity) {
                // The linked system structure's id is held in systemStructureId, the property
                // passed to this RelationInfo.
                return entity.systemStructure;
            }
        });

    /** To-one relation "ohsSystemStructure" to target entity iAlert3OHSSystemStructure. */
    public final static RelationInfo<iAlert3OHSRouteDeviceSummary, iAlert3OHSSystemStructure> ohsSystemStructure =
        new RelationInfo<>(__INSTANCE,
        iAlert3OHSSystemStructure_.__INSTANCE,
        ohsSystemStructureId,
        
        new ToOneGetter<iAlert3OHSRouteDeviceSummary, iAlert3OHSSystemStructure>() {
            @Override
            public ToOne<iAlert3OHSSystemStructure> getToOne(iAlert3OHSRouteDeviceSummary entity) {
                // Follows the same pattern as the other to-one relations, with the target's id
                // kept in ohsSystemStructureId.
                return entity.ohsSystemStructure;
            }
        });

    /** To-one relation "fftRecord" to target entity iAlert3FFTTWFRecord. */
    public final static RelationInfo<iAlert3OHSRouteDeviceSummary, iAlert3FFTTWFRecord> fftRecord =
        new RelationInfo<>(__INSTANCE,
        iAlert3FFTTWFRecord_.__INSTANCE,
        fftRecordId,
        
        new ToOneGetter<iAlert3OHSRouteDeviceSummary, iAlert3FFTTWFRecord>() {
            @Override
            public ToOne<iAlert3FFTTWFRecord> getToOne(iAlert3OHSRouteDeviceSummary entity) {
                // fftRecord and twfRecord both target iAlert3FFTTWFRecord but keep their ids in
                // separate properties, fftRecordId and twfRecordId. A summary can therefore point
                // at two different records of that type, or at the same one twice.
                return entity.fftRecord;
            }
        });

    /** To-one relation "twfRecord" to target entity iAlert3FFTTWFRecord. */
    public final static RelationInfo<iAlert3OHSRouteDeviceSummary, iAlert3FFTTWFRecord> twfRecord =
        new RelationInfo<>(__INSTANCE,
        iAlert3FFTTWFRecord_.__INSTANCE,
        twfRecordId,
        
        new ToOneGetter<iAlert3OHSRouteDeviceSummary, iAlert3FFTTWFRecord>() {
            @Override
            public ToOne<iAlert3FFTTWFRecord> getToOne(iAlert3OHSRouteDeviceSummary entity) {
                // Must read twfRecord, not fftRecord. Swapping the two getters would cross the
                // links while the stored ids stayed in their own properties.
                return entity.twfRecord;
            }
        });

    /** To-many relation "trends" to target entity iAlert3OHSTrendRecord. */
    public final static RelationInfo<iAlert3OHSRouteDeviceSummary, iAlert3OHSTrendRecord> trends =
        new RelationInfo<>(__INSTANCE,
        iAlert3OHSTrendRecord_.__INSTANCE,
        new ToManyGetter<iAlert3OHSRouteDeviceSummary, iAlert3OHSTrendRecord>() {
            @Override
            public List<iAlert3OHSTrendRecord> getToMany(iAlert3OHSRouteDeviceSummary entity) {
                // Unlike the to-one relations, this one names no id property on this entity. The
                // list comes from the entity's trends field, and the trailing 3 is passed to
                // RelationInfo as this relation's id in the model.
                return entity.trends;
            }
        }, 3);

    @Override
    public String getEntityName() {
        // Returns a literal equal to __ENTITY_NAME instead of the constant.
        return "iAlert3OHSRouteDeviceSummary";
    }

    @Override
    public int getEntityId() {
        // Literal copy of __ENTITY_ID.
        return 10;
    }

    @Override
    public Class<iAlert3OHSRouteDeviceSummary> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getDbName() {
        // Same text as __DB_NAME, so the stored name equals the entity name for this type.
        return "iAlert3OHSRouteDeviceSummary";
    }

    @Override
    public Property<iAlert3OHSRouteDeviceSummary>[] getAllProperties() {
        // Returns the shared static array itself rather than a copy.
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<iAlert3OHSRouteDeviceSummary> getIdProperty() {
        // Always the id descriptor, the one at ordinal 24.
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<iAlert3OHSRouteDeviceSummary> getIdGetter() {
        // Returns the shared id getter defined above.
        return __ID_GETTER;
    }


    @Override
    public CursorFactory<iAlert3OHSRouteDeviceSummary> getCursorFactory() {
        // Returns the cursor factory created once at class initialisation.
        return __CURSOR_FACTORY;
    }

}
