/*
 * Stores iAlert3VibrationAdvertisingPacket entities in an ObjectBox store by passing their fields
 * to the native cursor through a fixed series of collect calls. The property ids are read once
 * from the iAlert3VibrationAdvertisingPacket_ meta class and used as keys in every call. Within
 * put, the first collect call passes flag 1, the middle ones pass 0, and only the last passes the
 * entity's current id and flag 2; the id returned by that last call is written back to the entity.
 * The nested Factory creates these cursors for a given transaction and native handle.
 */
package com.melvenia.charilaolaliotis.iAlert.peripheral;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
 * Cursor for "iAlert3VibrationAdvertisingPacket".
 */
public final class iAlert3VibrationAdvertisingPacketCursor extends Cursor<iAlert3VibrationAdvertisingPacket> {
    /**
     * Reads the entity's id for getId, so id access goes through the meta class rather than the
     * field directly.
     */
    private static final iAlert3VibrationAdvertisingPacket_.iAlert3VibrationAdvertisingPacketIdGetter ID_GETTER = iAlert3VibrationAdvertisingPacket_.__ID_GETTER;
    /**
     * Property ids from the meta class, resolved once when the class loads; each one keys a
     * field's value in the collect calls inside put.
     */
    private final static int __ID_iAlertID = iAlert3VibrationAdvertisingPacket_.iAlertID.id;
    private final static int __ID_iAlertAddress = iAlert3VibrationAdvertisingPacket_.iAlertAddress.id;
    private final static int __ID_advertisingPacketData = iAlert3VibrationAdvertisingPacket_.advertisingPacketData.id;
    private final static int __ID_responsePacketData = iAlert3VibrationAdvertisingPacket_.responsePacketData.id;
    private final static int __ID_tag = iAlert3VibrationAdvertisingPacket_.tag.id;
    private final static int __ID_hwSwRevision = iAlert3VibrationAdvertisingPacket_.hwSwRevision.id;
    private final static int __ID_deviceType = iAlert3VibrationAdvertisingPacket_.deviceType.id;
    private final static int __ID_isInBootloaderMode = iAlert3VibrationAdvertisingPacket_.isInBootloaderMode.id;
    private final static int __ID_timestamp = iAlert3VibrationAdvertisingPacket_.timestamp.id;
    private final static int __ID_routeID = iAlert3VibrationAdvertisingPacket_.routeID.id;
    private final static int __ID_resultID = iAlert3VibrationAdvertisingPacket_.resultID.id;
    private final static int __ID_inLowBandwidthSettingMode = iAlert3VibrationAdvertisingPacket_.inLowBandwidthSettingMode.id;
    private final static int __ID_inAlarmMonth = iAlert3VibrationAdvertisingPacket_.inAlarmMonth.id;
    private final static int __ID_inAlarmWeek = iAlert3VibrationAdvertisingPacket_.inAlarmWeek.id;
    private final static int __ID_inAlarm2Days = iAlert3VibrationAdvertisingPacket_.inAlarm2Days.id;
    private final static int __ID_timeSyncDone = iAlert3VibrationAdvertisingPacket_.timeSyncDone.id;
    private final static int __ID_isBaselineSet = iAlert3VibrationAdvertisingPacket_.isBaselineSet.id;
    private final static int __ID_inBatteryAlarm = iAlert3VibrationAdvertisingPacket_.inBatteryAlarm.id;
    private final static int __ID_isWiredModeEnabled = iAlert3VibrationAdvertisingPacket_.isWiredModeEnabled.id;
    private final static int __ID_isSmartTrendEnabled = iAlert3VibrationAdvertisingPacket_.isSmartTrendEnabled.id;
    private final static int __ID_isEquipmentRunning = iAlert3VibrationAdvertisingPacket_.isEquipmentRunning.id;
    private final static int __ID_inTempAlarm = iAlert3VibrationAdvertisingPacket_.inTempAlarm.id;
    private final static int __ID_inTempWarning = iAlert3VibrationAdvertisingPacket_.inTempWarning.id;
    private final static int __ID_inBand1Alarm = iAlert3VibrationAdvertisingPacket_.inBand1Alarm.id;
    private final static int __ID_inBand2Alarm = iAlert3VibrationAdvertisingPacket_.inBand2Alarm.id;
    private final static int __ID_inVibAlarm = iAlert3VibrationAdvertisingPacket_.inVibAlarm.id;
    private final static int __ID_inVibWarning = iAlert3VibrationAdvertisingPacket_.inVibWarning.id;
    private final static int __ID_isFluxDisabled = iAlert3VibrationAdvertisingPacket_.isFluxDisabled.id;
    private final static int __ID_isSetToHighResolutionRunSpeed = iAlert3VibrationAdvertisingPacket_.isSetToHighResolutionRunSpeed.id;
    private final static int __ID_batteryBricks = iAlert3VibrationAdvertisingPacket_.batteryBricks.id;
    private final static int __ID_lowFftOptionId = iAlert3VibrationAdvertisingPacket_.lowFftOptionId.id;
    private final static int __ID_highFftOptionId = iAlert3VibrationAdvertisingPacket_.highFftOptionId.id;
    private final static int __ID_fluxFftOptionId = iAlert3VibrationAdvertisingPacket_.fluxFftOptionId.id;

    /**
     * Binds the cursor to its transaction and native handle, and passes the meta class's entity
     * info so the base Cursor knows which entity type it serves.
     */
    public iAlert3VibrationAdvertisingPacketCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, iAlert3VibrationAdvertisingPacket_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(iAlert3VibrationAdvertisingPacket entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Each nullable field is written with its property id only when the field is set; when it is
     * null, the id is replaced by 0, the same 0 passed for unused slots, so that field is left
     * out. For example, if tag is null then __id4 is 0 and the first call receives 0, null for
     * that pair. The calls must keep this order, because the last one carries the id and completes
     * the write.
     */
    @Override
    public long put(iAlert3VibrationAdvertisingPacket entity) {
        String iAlertID = entity.iAlertID;
        int __id1 = iAlertID != null ? __ID_iAlertID : 0;
        String iAlertAddress = entity.iAlertAddress;
        int __id2 = iAlertAddress != null ? __ID_iAlertAddress : 0;
        String tag = entity.tag;
        int __id4 = tag != null ? __ID_tag : 0;
        String routeID = entity.routeID;
        int __id10 = routeID != null ? __ID_routeID : 0;
        byte[] advertisingPacketData = entity.advertisingPacketData;
        int __id7 = advertisingPacketData != null ? __ID_advertisingPacketData : 0;
        byte[] responsePacketData = entity.responsePacketData;
        int __id9 = responsePacketData != null ? __ID_responsePacketData : 0;
        // Opens the write with flag 1 and key 0, carrying the four strings and both byte arrays;
        // the trailing 0, null fills a byte-array slot this entity does not use.
        collect430000(cursor, 0, 1,
                __id1, iAlertID, __id2, iAlertAddress, __id4, tag, __id10, routeID,
                __id7, advertisingPacketData, __id9, responsePacketData,
                0, null);
        String resultID = entity.resultID;
        int __id11 = resultID != null ? __ID_resultID : 0;
        Integer hwSwRevision = entity.hwSwRevision;
        int __id13 = hwSwRevision != null ? __ID_hwSwRevision : 0;
        Integer deviceType = entity.deviceType;
        int __id14 = deviceType != null ? __ID_deviceType : 0;
        Integer batteryBricks = entity.batteryBricks;
        int __id47 = batteryBricks != null ? __ID_batteryBricks : 0;
        Integer lowFftOptionId = entity.lowFftOptionId;
        int __id48 = lowFftOptionId != null ? __ID_lowFftOptionId : 0;
        Integer highFftOptionId = entity.highFftOptionId;
        int __id49 = highFftOptionId != null ? __ID_highFftOptionId : 0;
        // timestamp is a primitive long, so it has no null case, and its id is always passed.
        long timestamp = entity.timestamp;
        int __id12 = __ID_timestamp;
        // Carries resultID and the numeric fields. The check "__id13 != 0 ? hwSwRevision : 0"
        // unboxes the Integer only when it is non-null, so a null hwSwRevision yields id 0 and
        // value 0 rather than a NullPointerException.
        collect313311(cursor, 0, 0,
                __id11, resultID, 0, null, 0, null, 0, null,
                __id12, timestamp, __id13, __id13 != 0 ? hwSwRevision : 0, __id14, __id14 != 0 ? deviceType : 0,
                __id47, __id47 != 0 ? batteryBricks : 0, __id48, __id48 != 0 ? lowFftOptionId : 0, __id49, __id49 != 0 ? highFftOptionId : 0,
                0, 0, 0, 0);
        Integer fluxFftOptionId = entity.fluxFftOptionId;
        int __id68 = fluxFftOptionId != null ? __ID_fluxFftOptionId : 0;
        Boolean isInBootloaderMode = entity.isInBootloaderMode;
        int __id15 = isInBootloaderMode != null ? __ID_isInBootloaderMode : 0;
        Boolean inLowBandwidthSettingMode = entity.inLowBandwidthSettingMode;
        int __id21 = inLowBandwidthSettingMode != null ? __ID_inLowBandwidthSettingMode : 0;
        Boolean inAlarmMonth = entity.inAlarmMonth;
        int __id22 = inAlarmMonth != null ? __ID_inAlarmMonth : 0;
        Boolean inAlarmWeek = entity.inAlarmWeek;
        int __id23 = inAlarmWeek != null ? __ID_inAlarmWeek : 0;
        Boolean inAlarm2Days = entity.inAlarm2Days;
        int __id24 = inAlarm2Days != null ? __ID_inAlarm2Days : 0;
        // Carries fluxFftOptionId and five Boolean flags as 1 or 0. In "__id15 != 0 &&
        // isInBootloaderMode", the && short-circuits on a null field before unboxing. For example,
        // null gives id 0 and value 0, FALSE gives the real id and 0, and TRUE gives the real id
        // and 1.
        collect313311(cursor, 0, 0,
                0, null, 0, null, 0, null, 0, null,
                __id68, __id68 != 0 ? fluxFftOptionId : 0, __id15, __id15 != 0 && isInBootloaderMode ? 1 : 0, __id21, __id21 != 0 && inLowBandwidthSettingMode ? 1 : 0, __id22, __id22 != 0 && inAlarmMonth ? 1 : 0, __id23, __id23 != 0 && inAlarmWeek ? 1 : 0, __id24, __id24 != 0 && inAlarm2Days ? 1 : 0,
                0, 0, 0, 0);
        Boolean timeSyncDone = entity.timeSyncDone;
        int __id27 = timeSyncDone != null ? __ID_timeSyncDone : 0;
        Boolean isBaselineSet = entity.isBaselineSet;
        int __id28 = isBaselineSet != null ? __ID_isBaselineSet : 0;
        Boolean inBatteryAlarm = entity.inBatteryAlarm;
        int __id29 = inBatteryAlarm != null ? __ID_inBatteryAlarm : 0;
        Boolean isWiredModeEnabled = entity.isWiredModeEnabled;
        int __id30 = isWiredModeEnabled != null ? __ID_isWiredModeEnabled : 0;
        Boolean isSmartTrendEnabled = entity.isSmartTrendEnabled;
        int __id31 = isSmartTrendEnabled != null ? __ID_isSmartTrendEnabled : 0;
        Boolean isEquipmentRunning = entity.isEquipmentRunning;
        int __id32 = isEquipmentRunning != null ? __ID_isEquipmentRunning : 0;
        // Carries six more Boolean flags, using the same null guard and 1 or 0 encoding, with all
        // string and byte-array slots left empty.
        collect313311(cursor, 0, 0,
                0, null, 0, null, 0, null, 0, null,
                __id27, __id27 != 0 && timeSyncDone ? 1 : 0, __id28, __id28 != 0 && isBaselineSet ? 1 : 0, __id29, __id29 != 0 && inBatteryAlarm ? 1 : 0, __id30, __id30 != 0 && isWiredModeEnabled ? 1 : 0, __id31, __id31 != 0 && isSmartTrendEnabled ? 1 : 0, __id32, __id32 != 0 && isEquipmentRunning ? 1 : 0,
                0, 0, 0, 0);
        Boolean inTempAlarm = entity.inTempAlarm;
        int __id37 = inTempAlarm != null ? __ID_inTempAlarm : 0;
        Boolean inTempWarning = entity.inTempWarning;
        int __id38 = inTempWarning != null ? __ID_inTempWarning : 0;
        Boolean inBand1Alarm = entity.inBand1Alarm;
        int __id39 = inBand1Alarm != null ? __ID_inBand1Alarm : 0;
        Boolean inBand2Alarm = entity.inBand2Alarm;
        int __id40 = inBand2Alarm != null ? __ID_inBand2Alarm : 0;
        // Carries four Boolean flags through the smaller collect004000 form and still passes flag
        // 0, so the write stays open for the final call.
        collect004000(cursor, 0, 0,
                __id37, __id37 != 0 && inTempAlarm ? 1 : 0, __id38, __id38 != 0 && inTempWarning ? 1 : 0, __id39, __id39 != 0 && inBand1Alarm ? 1 : 0, __id40, __id40 != 0 && inBand2Alarm ? 1 : 0);
        Boolean inVibAlarm = entity.inVibAlarm;
        int __id41 = inVibAlarm != null ? __ID_inVibAlarm : 0;
        Boolean inVibWarning = entity.inVibWarning;
        int __id42 = inVibWarning != null ? __ID_inVibWarning : 0;
        Boolean isFluxDisabled = entity.isFluxDisabled;
        int __id43 = isFluxDisabled != null ? __ID_isFluxDisabled : 0;
        Boolean isSetToHighResolutionRunSpeed = entity.isSetToHighResolutionRunSpeed;
        int __id44 = isSetToHighResolutionRunSpeed != null ? __ID_isSetToHighResolutionRunSpeed : 0;
        // Completes the write: entity.id is passed as the key together with flag 2, and the native
        // call returns the id under which the entity was stored.
        long __assignedId = collect004000(cursor, entity.id, 2,
                __id41, __id41 != 0 && inVibAlarm ? 1 : 0, __id42, __id42 != 0 && inVibWarning ? 1 : 0, __id43, __id43 != 0 && isFluxDisabled ? 1 : 0, __id44, __id44 != 0 && isSetToHighResolutionRunSpeed ? 1 : 0);
        // Writes the returned id back, so a later put of the same object uses this id as its key.
        entity.id = __assignedId;
        return __assignedId;
    }

    /**
     * Factory through which ObjectBox obtains a typed cursor for this entity whenever a
     * transaction needs one; it holds no state.
     */
    static final class Factory implements CursorFactory<iAlert3VibrationAdvertisingPacket> {
        @Override
        public Cursor<iAlert3VibrationAdvertisingPacket> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            // Each call builds a new cursor bound to the given transaction, native cursor handle
            // and store.
            return new iAlert3VibrationAdvertisingPacketCursor(tx, cursor, boxStore);
        }
    }
}
