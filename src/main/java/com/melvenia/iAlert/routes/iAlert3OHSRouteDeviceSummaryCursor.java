/*
 * Writes iAlert3OHSRouteDeviceSummary objects through an ObjectBox native cursor. put first stores
 * any related objects that are not yet persisted, so their IDs exist. It then streams the entity's
 * properties in a fixed chain of collect calls: the first is flagged PUT_FLAG_FIRST, the middle
 * ones carry no flag, and the last is flagged PUT_FLAG_COMPLETE and returns the stored ID. Each
 * property travels with its property ID, or with 0 when its value is null, so null values are left
 * out of the record. After the write, the ID is copied back to the entity, the entity is bound to
 * the store and the trends list is synchronised. Factory is what the store uses to build one of
 * these cursors for a transaction.
 */
package com.melvenia.iAlert.routes;

import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3FFTTWFRecord;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3OHSSystemStructure;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3OHSTrendRecord;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3SystemStructure;
import com.melvenia.charilaolaliotis.iAlert.peripheral.iAlert3OHSAdvertisingPacket;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;
import io.objectbox.relation.ToOne;

import java.util.Date;

/**
 * Cursor for "iAlert3OHSRouteDeviceSummary".
 */
@SuppressWarnings("unused")
public final class iAlert3OHSRouteDeviceSummaryCursor extends Cursor<iAlert3OHSRouteDeviceSummary> {
    /**
     * Reads the entity's ID through the meta class iAlert3OHSRouteDeviceSummary_.
     */
    private static final iAlert3OHSRouteDeviceSummary_.iAlert3OHSRouteDeviceSummaryIdGetter ID_GETTER = iAlert3OHSRouteDeviceSummary_.__ID_GETTER;

    /**
     * Property IDs from the meta class; collect calls use them to tell the native layer which
     * column each value belongs to.
     */
    private final static int __ID_routeID = iAlert3OHSRouteDeviceSummary_.routeID.id;
    private final static int __ID_resultID = iAlert3OHSRouteDeviceSummary_.resultID.id;
    private final static int __ID_iAlertID = iAlert3OHSRouteDeviceSummary_.iAlertID.id;
    private final static int __ID_id1 = iAlert3OHSRouteDeviceSummary_.id1.id;
    private final static int __ID_iAlertTag = iAlert3OHSRouteDeviceSummary_.iAlertTag.id;
    private final static int __ID_iAlertSerialNumber = iAlert3OHSRouteDeviceSummary_.iAlertSerialNumber.id;
    private final static int __ID_serverSerialNumber = iAlert3OHSRouteDeviceSummary_.serverSerialNumber.id;
    private final static int __ID_iAlertEquipmentType = iAlert3OHSRouteDeviceSummary_.iAlertEquipmentType.id;
    private final static int __ID_iAlertRPM = iAlert3OHSRouteDeviceSummary_.iAlertRPM.id;
    private final static int __ID_iAlertHP = iAlert3OHSRouteDeviceSummary_.iAlertHP.id;
    private final static int __ID_lastTrendDate = iAlert3OHSRouteDeviceSummary_.lastTrendDate.id;
    private final static int __ID_checkedStatus = iAlert3OHSRouteDeviceSummary_.checkedStatus.id;
    private final static int __ID_downloadAction = iAlert3OHSRouteDeviceSummary_.downloadAction.id;
    private final static int __ID_downloadActionTaken = iAlert3OHSRouteDeviceSummary_.downloadActionTaken.id;
    private final static int __ID_locationDescription = iAlert3OHSRouteDeviceSummary_.locationDescription.id;
    private final static int __ID_vrmsXAlarm = iAlert3OHSRouteDeviceSummary_.vrmsXAlarm.id;
    private final static int __ID_vrmsYAlarm = iAlert3OHSRouteDeviceSummary_.vrmsYAlarm.id;
    private final static int __ID_vrmsZAlarm = iAlert3OHSRouteDeviceSummary_.vrmsZAlarm.id;
    private final static int __ID_tempAlarm = iAlert3OHSRouteDeviceSummary_.tempAlarm.id;
    private final static int __ID_vrmsXWarn = iAlert3OHSRouteDeviceSummary_.vrmsXWarn.id;
    private final static int __ID_vrmsYWarn = iAlert3OHSRouteDeviceSummary_.vrmsYWarn.id;
    private final static int __ID_vrmsZWarn = iAlert3OHSRouteDeviceSummary_.vrmsZWarn.id;
    private final static int __ID_tempWarn = iAlert3OHSRouteDeviceSummary_.tempWarn.id;
    private final static int __ID_lastFFTDate = iAlert3OHSRouteDeviceSummary_.lastFFTDate.id;
    private final static int __ID_advertisingPacketId = iAlert3OHSRouteDeviceSummary_.advertisingPacketId.id;
    private final static int __ID_systemStructureId = iAlert3OHSRouteDeviceSummary_.systemStructureId.id;
    private final static int __ID_ohsSystemStructureId = iAlert3OHSRouteDeviceSummary_.ohsSystemStructureId.id;
    private final static int __ID_fftRecordId = iAlert3OHSRouteDeviceSummary_.fftRecordId.id;
    private final static int __ID_twfRecordId = iAlert3OHSRouteDeviceSummary_.twfRecordId.id;

    /**
     * Turn the checked-status and download-action enums into numeric database values;
     * downloadActionTaken has its own instance of the same converter type.
     */
    private final RouteDeviceSummary.ITTRouteCheckedStatusConverter checkedStatusConverter = new RouteDeviceSummary.ITTRouteCheckedStatusConverter();
    private final RouteDeviceSummary.ITTRouteDownloadActionConverter downloadActionConverter = new RouteDeviceSummary.ITTRouteDownloadActionConverter();
    private final RouteDeviceSummary.ITTRouteDownloadActionConverter downloadActionTakenConverter = new RouteDeviceSummary.ITTRouteDownloadActionConverter();

    /**
     * Wraps a native cursor handle opened inside the given transaction.
     */
    public iAlert3OHSRouteDeviceSummaryCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, iAlert3OHSRouteDeviceSummary_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(iAlert3OHSRouteDeviceSummary entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Puts an object into its box (if not already stored) and keeps track of its relations (ToMany).
     */
    @SuppressWarnings("unchecked")
    @Override
    public long put(iAlert3OHSRouteDeviceSummary entity) {
        // Each relation target is put only when internalRequiresPutTarget reports that it still
        // needs storing. The target is written through a cursor for its own type in the same
        // transaction, and finally closes that cursor even if the put throws.
        ToOne<iAlert3OHSAdvertisingPacket> relationToAdvertisingPacket = entity.advertisingPacket;
        if (relationToAdvertisingPacket != null && relationToAdvertisingPacket.internalRequiresPutTarget()) {
            Cursor<iAlert3OHSAdvertisingPacket> targetCursor = getRelationTargetCursor(iAlert3OHSAdvertisingPacket.class);
            try {
                relationToAdvertisingPacket.internalPutTarget(targetCursor);
            } finally {
                targetCursor.close();
            }
        }
        ToOne<iAlert3SystemStructure> relationToSystemStructure = entity.systemStructure;
        if (relationToSystemStructure != null && relationToSystemStructure.internalRequiresPutTarget()) {
            Cursor<iAlert3SystemStructure> targetCursor = getRelationTargetCursor(iAlert3SystemStructure.class);
            try {
                relationToSystemStructure.internalPutTarget(targetCursor);
            } finally {
                targetCursor.close();
            }
        }
        ToOne<iAlert3OHSSystemStructure> relationToohsSystemStructure = entity.ohsSystemStructure;
        if (relationToohsSystemStructure != null && relationToohsSystemStructure.internalRequiresPutTarget()) {
            Cursor<iAlert3OHSSystemStructure> targetCursor = getRelationTargetCursor(iAlert3OHSSystemStructure.class);
            try {
                relationToohsSystemStructure.internalPutTarget(targetCursor);
            } finally {
                targetCursor.close();
            }
        }
        // fftRecord and twfRecord share a target type but are separate relations, each with its
        // own ID column.
        ToOne<iAlert3FFTTWFRecord> relationTofftRecord = entity.fftRecord;
        if (relationTofftRecord != null && relationTofftRecord.internalRequiresPutTarget()) {
            Cursor<iAlert3FFTTWFRecord> targetCursor = getRelationTargetCursor(iAlert3FFTTWFRecord.class);
            try {
                relationTofftRecord.internalPutTarget(targetCursor);
            } finally {
                targetCursor.close();
            }
        }
        ToOne<iAlert3FFTTWFRecord> relationTotwfRecord = entity.twfRecord;
        if (relationTotwfRecord != null && relationTotwfRecord.internalRequiresPutTarget()) {
            Cursor<iAlert3FFTTWFRecord> targetCursor = getRelationTargetCursor(iAlert3FFTTWFRecord.class);
            try {
                relationTotwfRecord.internalPutTarget(targetCursor);
            } finally {
                targetCursor.close();
            }
        }

        // A null string gets property ID 0, which makes the native side skip that slot.
        String routeID = entity.routeID;
        int __id1 = routeID != null ? __ID_routeID : 0;
        String resultID = entity.resultID;
        int __id2 = resultID != null ? __ID_resultID : 0;
        String iAlertID = entity.iAlertID;
        int __id3 = iAlertID != null ? __ID_iAlertID : 0;
        String iAlertTag = entity.iAlertTag;
        int __id4 = iAlertTag != null ? __ID_iAlertTag : 0;
        // PUT_FLAG_FIRST opens the put; the object ID is passed as 0 here and only given in the
        // last call.
        collect400000(cursor, 0, PUT_FLAG_FIRST, __id1, routeID, __id2, resultID, __id3, iAlertID, __id4, iAlertTag);

        String iAlertSerialNumber = entity.iAlertSerialNumber;
        int __id5 = iAlertSerialNumber != null ? __ID_iAlertSerialNumber : 0;
        String serverSerialNumber = entity.serverSerialNumber;
        int __id6 = serverSerialNumber != null ? __ID_serverSerialNumber : 0;
        String iAlertEquipmentType = entity.iAlertEquipmentType;
        int __id7 = iAlertEquipmentType != null ? __ID_iAlertEquipmentType : 0;
        String iAlertRPM = entity.iAlertRPM;
        int __id8 = iAlertRPM != null ? __ID_iAlertRPM : 0;
        // Each collect400000 call carries up to four strings, so the eighteen strings and enums
        // are split across several calls.
        collect400000(cursor, 0, 0, __id5, iAlertSerialNumber, __id6, serverSerialNumber, __id7, iAlertEquipmentType,
                __id8, iAlertRPM);

        String iAlertHP = entity.iAlertHP;
        int __id9 = iAlertHP != null ? __ID_iAlertHP : 0;
        String locationDescription = entity.locationDescription;
        int __id10 = locationDescription != null ? __ID_locationDescription : 0;
        String vrmsXAlarm = entity.vrmsXAlarm;
        int __id11 = vrmsXAlarm != null ? __ID_vrmsXAlarm : 0;
        String vrmsYAlarm = entity.vrmsYAlarm;
        int __id12 = vrmsYAlarm != null ? __ID_vrmsYAlarm : 0;
        collect400000(cursor, 0, 0, __id9, iAlertHP, __id10, locationDescription, __id11, vrmsXAlarm, __id12,
                vrmsYAlarm);

        String vrmsZAlarm = entity.vrmsZAlarm;
        int __id13 = vrmsZAlarm != null ? __ID_vrmsZAlarm : 0;
        String tempAlarm = entity.tempAlarm;
        int __id14 = tempAlarm != null ? __ID_tempAlarm : 0;
        String vrmsXWarn = entity.vrmsXWarn;
        int __id15 = vrmsXWarn != null ? __ID_vrmsXWarn : 0;
        String vrmsYWarn = entity.vrmsYWarn;
        int __id16 = vrmsYWarn != null ? __ID_vrmsYWarn : 0;
        collect400000(cursor, 0, 0, __id13, vrmsZAlarm, __id14, tempAlarm, __id15, vrmsXWarn, __id16, vrmsYWarn);

        String vrmsZWarn = entity.vrmsZWarn;
        int __id17 = vrmsZWarn != null ? __ID_vrmsZWarn : 0;
        String tempWarn = entity.tempWarn;
        int __id18 = tempWarn != null ? __ID_tempWarn : 0;
        RouteDeviceSummary.ITTRouteCheckedStatus checkedStatus = entity.checkedStatus;
        int __id19 = checkedStatus != null ? __ID_checkedStatus : 0;
        RouteDeviceSummary.ITTRouteDownloadAction downloadAction = entity.downloadAction;
        int __id20 = downloadAction != null ? __ID_downloadAction : 0;
        RouteDeviceSummary.ITTRouteDownloadAction downloadActionTaken = entity.downloadActionTaken;
        int __id21 = downloadActionTaken != null ? __ID_downloadActionTaken : 0;
        // After the two strings, the third string and byte-array slots are empty. The numeric
        // slots carry id1 and the advertisingPacket and systemStructure target IDs, then the three
        // enums converted to numbers only when they are non-null.
        collect313311(cursor, 0, 0, __id17, vrmsZWarn, __id18, tempWarn, 0, null, 0, null, __ID_id1, entity.id1,
                __ID_advertisingPacketId, entity.advertisingPacket.getTargetId(), __ID_systemStructureId,
                entity.systemStructure.getTargetId(), __id19,
                __id19 != 0 ? checkedStatusConverter.convertToDatabaseValue(checkedStatus) : 0, __id20,
                __id20 != 0 ? downloadActionConverter.convertToDatabaseValue(downloadAction) : 0, __id21,
                __id21 != 0 ? downloadActionTakenConverter.convertToDatabaseValue(downloadActionTaken) : 0, 0, 0, 0, 0);
        // Carries the three remaining relation target IDs; every string and small-number slot is
        // empty.
        collect313311(cursor, 0, 0, 0, null, 0, null, 0, null, 0, null, __ID_ohsSystemStructureId,
                entity.ohsSystemStructure.getTargetId(), __ID_fftRecordId, entity.fftRecord.getTargetId(),
                __ID_twfRecordId, entity.twfRecord.getTargetId(), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);

        Date lastTrendDate = entity.lastTrendDate;
        int __id22 = lastTrendDate != null ? __ID_lastTrendDate : 0;
        Date lastFFTDate = entity.lastFFTDate;
        int __id23 = lastFFTDate != null ? __ID_lastFFTDate : 0;
        // Dates are stored as epoch milliseconds. Passing entity.id with PUT_FLAG_COMPLETE
        // finishes the put, and an ID of 0 makes the store assign a new one.
        long __assignedId = collect004000(cursor, entity.id, PUT_FLAG_COMPLETE, __id22, __id22 != 0 ? lastTrendDate.getTime() : 0, __id23, __id23 != 0 ? lastFFTDate.getTime() : 0, 0, 0, 0, 0);
        // Writing the ID back makes a later put of the same object update this record instead of
        // inserting another one.
        entity.id = __assignedId;

        // Binds the entity to the store so its relations can be resolved later.
        attachEntity(entity);
        // Runs after the ID is known, because the trends links need the source object's ID.
        checkApplyToManyToDb(entity.trends, iAlert3OHSTrendRecord.class);
        return __assignedId;
    }

    private void attachEntity(iAlert3OHSRouteDeviceSummary entity) {
        entity.__boxStore = boxStoreForEntities;
    }

    /**
     * Lets the store create a cursor for this entity type inside a given transaction.
     */
    static final class Factory implements CursorFactory<iAlert3OHSRouteDeviceSummary> {
        @Override
        public Cursor<iAlert3OHSRouteDeviceSummary> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new iAlert3OHSRouteDeviceSummaryCursor(tx, cursor, boxStore);
        }
    }
}
