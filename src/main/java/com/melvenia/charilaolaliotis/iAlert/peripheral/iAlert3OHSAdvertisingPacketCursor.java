/*
 * Saves iAlert3OHSAdvertisingPacket entities through an ObjectBox cursor by turning each field
 * into a pair of property id and value in fixed argument slots. put reads the entity's fields and
 * maps every null field to property id 0, so that slot writes nothing. It then sends the values in
 * seven collect calls that must run in order within one put: the first opens the object with flag
 * 1, the middle ones pass 0, and the last passes flag 2 with the entity's id and returns the
 * stored id. The nested Factory lets the store build this cursor for a transaction, and getId
 * reads ids through the meta class's getter.
 */
package com.melvenia.charilaolaliotis.iAlert.peripheral;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

/**
 * Each property is written by its numeric id from the iAlert3OHSAdvertisingPacket_ meta class, not
 * by its name. These ids must match the store's model for each value to reach the right property.
 */
public final class iAlert3OHSAdvertisingPacketCursor extends Cursor<iAlert3OHSAdvertisingPacket> {

    /**
     * Reads the id field of an entity; getId hands its work to this getter so the base cursor can
     * read an object's id without reflection.
     */
    private static final iAlert3OHSAdvertisingPacket_.iAlert3OHSAdvertisingPacketIdGetter ID_GETTER =
            iAlert3OHSAdvertisingPacket_.__ID_GETTER;

    /**
     * Property ids are copied into static constants once, when the class loads, so put does no
     * lookups in the meta class on each call.
     */
    private final static int __ID_iAlertID = iAlert3OHSAdvertisingPacket_.iAlertID.id;
    private final static int __ID_iAlertAddress = iAlert3OHSAdvertisingPacket_.iAlertAddress.id;
    private final static int __ID_advertisingPacketData = iAlert3OHSAdvertisingPacket_.advertisingPacketData.id;
    private final static int __ID_responsePacketData = iAlert3OHSAdvertisingPacket_.responsePacketData.id;
    private final static int __ID_tag = iAlert3OHSAdvertisingPacket_.tag.id;
    private final static int __ID_hwSwRevision = iAlert3OHSAdvertisingPacket_.hwSwRevision.id;
    private final static int __ID_deviceType = iAlert3OHSAdvertisingPacket_.deviceType.id;
    private final static int __ID_isInBootloaderMode = iAlert3OHSAdvertisingPacket_.isInBootloaderMode.id;
    /**
     * timestamp is the one non-string field that put passes without a null check, so it is written
     * on every put.
     */
    private final static int __ID_timestamp = iAlert3OHSAdvertisingPacket_.timestamp.id;
    private final static int __ID_routeID = iAlert3OHSAdvertisingPacket_.routeID.id;
    private final static int __ID_resultID = iAlert3OHSAdvertisingPacket_.resultID.id;
    private final static int __ID_inLowBandwidthSettingMode = iAlert3OHSAdvertisingPacket_.inLowBandwidthSettingMode.id;
    private final static int __ID_inAlarmMonth = iAlert3OHSAdvertisingPacket_.inAlarmMonth.id;
    private final static int __ID_inAlarmWeek = iAlert3OHSAdvertisingPacket_.inAlarmWeek.id;
    private final static int __ID_inAlarm2Days = iAlert3OHSAdvertisingPacket_.inAlarm2Days.id;
    private final static int __ID_timeSyncDone = iAlert3OHSAdvertisingPacket_.timeSyncDone.id;
    private final static int __ID_isBaselineSet = iAlert3OHSAdvertisingPacket_.isBaselineSet.id;
    private final static int __ID_inBatteryAlarm = iAlert3OHSAdvertisingPacket_.inBatteryAlarm.id;
    private final static int __ID_isWiredModeEnabled = iAlert3OHSAdvertisingPacket_.isWiredModeEnabled.id;
    private final static int __ID_isSmartTrendEnabled = iAlert3OHSAdvertisingPacket_.isSmartTrendEnabled.id;
    private final static int __ID_isEquipmentRunning = iAlert3OHSAdvertisingPacket_.isEquipmentRunning.id;
    private final static int __ID_inTempAlarm = iAlert3OHSAdvertisingPacket_.inTempAlarm.id;
    private final static int __ID_inTempWarning = iAlert3OHSAdvertisingPacket_.inTempWarning.id;
    private final static int __ID_inBand1Alarm = iAlert3OHSAdvertisingPacket_.inBand1Alarm.id;
    private final static int __ID_inBand2Alarm = iAlert3OHSAdvertisingPacket_.inBand2Alarm.id;
    private final static int __ID_inVibAlarm = iAlert3OHSAdvertisingPacket_.inVibAlarm.id;
    private final static int __ID_inVibWarning = iAlert3OHSAdvertisingPacket_.inVibWarning.id;
    private final static int __ID_isFluxDisabled = iAlert3OHSAdvertisingPacket_.isFluxDisabled.id;
    private final static int __ID_isSetToHighResolutionRunSpeed = iAlert3OHSAdvertisingPacket_.isSetToHighResolutionRunSpeed.id;
    private final static int __ID_batteryBricks = iAlert3OHSAdvertisingPacket_.batteryBricks.id;
    private final static int __ID_inLowOilLevelAlarm = iAlert3OHSAdvertisingPacket_.inLowOilLevelAlarm.id;
    private final static int __ID_inLowOilLevelWarning = iAlert3OHSAdvertisingPacket_.inLowOilLevelWarning.id;
    private final static int __ID_inHighOilLevelWarning = iAlert3OHSAdvertisingPacket_.inHighOilLevelWarning.id;
    private final static int __ID_inHighOilLevelAlarm = iAlert3OHSAdvertisingPacket_.inHighOilLevelAlarm.id;
    private final static int __ID_inRHWarning = iAlert3OHSAdvertisingPacket_.inRHWarning.id;
    private final static int __ID_inRHAlarm = iAlert3OHSAdvertisingPacket_.inRHAlarm.id;
    private final static int __ID_inOilTempWarning = iAlert3OHSAdvertisingPacket_.inOilTempWarning.id;
    private final static int __ID_inOilTempAlarm = iAlert3OHSAdvertisingPacket_.inOilTempAlarm.id;
    private final static int __ID_inFillMode = iAlert3OHSAdvertisingPacket_.inFillMode.id;
    private final static int __ID_inOilDielectricAlarm = iAlert3OHSAdvertisingPacket_.inOilDielectricAlarm.id;
    private final static int __ID_inOilDielectricWarning = iAlert3OHSAdvertisingPacket_.inOilDielectricWarning.id;
    private final static int __ID_isOhsPresent = iAlert3OHSAdvertisingPacket_.isOhsPresent.id;
    private final static int __ID_oilLevel = iAlert3OHSAdvertisingPacket_.oilLevel.id;
    private final static int __ID_oilWaterContent = iAlert3OHSAdvertisingPacket_.oilWaterContent.id;
    private final static int __ID_oilTemperature = iAlert3OHSAdvertisingPacket_.oilTemperature.id;
    private final static int __ID_oilDielectric = iAlert3OHSAdvertisingPacket_.oilDielectric.id;

    /**
     * The cursor argument is the handle passed to every collect call in put; __INSTANCE ties this
     * cursor to the entity's type information in the store.
     */
    public iAlert3OHSAdvertisingPacketCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, iAlert3OHSAdvertisingPacket_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(iAlert3OHSAdvertisingPacket entity) {
        // Returns whatever id the entity holds; for an entity that was never put this is normally
        // 0.
        return ID_GETTER.getId(entity);
    }

    // Properties are written in batches; the last collect call (flag 2) completes the put and returns the id.
    @Override
    public long put(iAlert3OHSAdvertisingPacket entity) {
        // Each field is read once into a local, and its property id is replaced by 0 when the
        // value is null. A 0 id marks the slot as empty, so a null field is not written, and the
        // value beside it is ignored.
        String iAlertID = entity.iAlertID;
        int __id2 = iAlertID != null ? __ID_iAlertID : 0;
        String iAlertAddress = entity.iAlertAddress;
        int __id3 = iAlertAddress != null ? __ID_iAlertAddress : 0;
        String tag = entity.tag;
        int __id7 = tag != null ? __ID_tag : 0;
        String routeID = entity.routeID;
        int __id10 = routeID != null ? __ID_routeID : 0;
        // Byte arrays go only into the first call, which offers several byte-array slots; two are
        // filled here and the third is left empty with 0 and null.
        byte[] advertisingPacketData = entity.advertisingPacketData;
        int __id4 = advertisingPacketData != null ? __ID_advertisingPacketData : 0;
        byte[] responsePacketData = entity.responsePacketData;
        int __id5 = responsePacketData != null ? __ID_responsePacketData : 0;

        // Flag 1 starts the object. iAlertID, iAlertAddress, tag and routeID fill the four string
        // slots. The key argument is 0 because the id is given only on the completing call.
        collect430000(cursor, 0, 1, __id2, iAlertID, __id3, iAlertAddress, __id7, tag, __id10, routeID, __id4,
                        advertisingPacketData, __id5, responsePacketData, 0, null);

        // From here on every batch uses collect313311, whose slots in order are three strings, one
        // byte array, three longs, three ints, one float and one double.
        String resultID = entity.resultID;
        int __id11 = resultID != null ? __ID_resultID : 0;
        // For boxed Integer and Double values the ternary yields 0 when the id is 0, which keeps a
        // null from being unboxed and throwing NullPointerException. For example, a null
        // hwSwRevision sends id 0 with value 0.
        Integer hwSwRevision = entity.hwSwRevision;
        int __id6 = hwSwRevision != null ? __ID_hwSwRevision : 0;
        Integer deviceType = entity.deviceType;
        int __id8 = deviceType != null ? __ID_deviceType : 0;
        Integer batteryBricks = entity.batteryBricks;
        int __id49 = batteryBricks != null ? __ID_batteryBricks : 0;
        // Booleans are sent as ints: a non-null true gives 1 and false gives 0. The id test runs
        // first, so a null Boolean short-circuits to 0 and is never unboxed.
        Boolean isInBootloaderMode = entity.isInBootloaderMode;
        int __id9 = isInBootloaderMode != null ? __ID_isInBootloaderMode : 0;
        Boolean inLowBandwidthSettingMode = entity.inLowBandwidthSettingMode;
        int __id34 = inLowBandwidthSettingMode != null ? __ID_inLowBandwidthSettingMode : 0;
        Double oilLevel = entity.oilLevel;
        int __id54 = oilLevel != null ? __ID_oilLevel : 0;

        // In this middle batch, flag 0, resultID takes the only used string slot. timestamp,
        // hwSwRevision and deviceType fill the three long slots, and batteryBricks plus two
        // Booleans fill the int slots. The float slot is empty, and oilLevel fills the double
        // slot.
        collect313311(cursor, 0, 0, __id11, resultID, 0, null, 0, null, 0, null, __ID_timestamp, entity.timestamp,
                __id6, __id6 != 0 ? hwSwRevision : 0, __id8, __id8 != 0 ? deviceType : 0,
                __id49, __id49 != 0 ? batteryBricks : 0,
                __id9, __id9 != 0 && isInBootloaderMode ? 1 : 0, __id34, __id34 != 0 && inLowBandwidthSettingMode ? 1 : 0, 0, 0,
                __id54, __id54 != 0 ? oilLevel : 0);

        // Each later batch packs six flags into the three long and three int slots, plus at most
        // one Double in the double slot, since that is all one collect313311 call can carry.
        Boolean inAlarmMonth = entity.inAlarmMonth;
        int __id12 = inAlarmMonth != null ? __ID_inAlarmMonth : 0;
        Boolean inAlarmWeek = entity.inAlarmWeek;
        int __id13 = inAlarmWeek != null ? __ID_inAlarmWeek : 0;
        Boolean inAlarm2Days = entity.inAlarm2Days;
        int __id14 = inAlarm2Days != null ? __ID_inAlarm2Days : 0;
        Boolean timeSyncDone = entity.timeSyncDone;
        int __id15 = timeSyncDone != null ? __ID_timeSyncDone : 0;
        Boolean isBaselineSet = entity.isBaselineSet;
        int __id16 = isBaselineSet != null ? __ID_isBaselineSet : 0;
        Boolean inBatteryAlarm = entity.inBatteryAlarm;
        int __id17 = inBatteryAlarm != null ? __ID_inBatteryAlarm : 0;
        Double oilWaterContent = entity.oilWaterContent;
        int __id57 = oilWaterContent != null ? __ID_oilWaterContent : 0;

        // All string and byte-array slots are 0 and null here; only these six flags and
        // oilWaterContent are written.
        collect313311(cursor, 0, 0, 0, null, 0, null, 0, null, 0, null,
                __id12, __id12 != 0 && inAlarmMonth ? 1 : 0,
                __id13, __id13 != 0 && inAlarmWeek ? 1 : 0,
                __id14, __id14 != 0 && inAlarm2Days ? 1 : 0,
                __id15, __id15 != 0 && timeSyncDone ? 1 : 0,
                __id16, __id16 != 0 && isBaselineSet ? 1 : 0,
                __id17, __id17 != 0 && inBatteryAlarm ? 1 : 0,
                0, 0, __id57, __id57 != 0 ? oilWaterContent : 0);

        // Third batch of flags, paired with oilTemperature in the double slot.
        Boolean isWiredModeEnabled = entity.isWiredModeEnabled;
        int __id18 = isWiredModeEnabled != null ? __ID_isWiredModeEnabled : 0;
        Boolean isSmartTrendEnabled = entity.isSmartTrendEnabled;
        int __id19 = isSmartTrendEnabled != null ? __ID_isSmartTrendEnabled : 0;
        Boolean isEquipmentRunning = entity.isEquipmentRunning;
        int __id20 = isEquipmentRunning != null ? __ID_isEquipmentRunning : 0;
        Boolean inTempAlarm = entity.inTempAlarm;
        int __id21 = inTempAlarm != null ? __ID_inTempAlarm : 0;
        Boolean inTempWarning = entity.inTempWarning;
        int __id22 = inTempWarning != null ? __ID_inTempWarning : 0;
        Boolean inBand1Alarm = entity.inBand1Alarm;
        int __id23 = inBand1Alarm != null ? __ID_inBand1Alarm : 0;
        Double oilTemperature = entity.oilTemperature;
        int __id59 = oilTemperature != null ? __ID_oilTemperature : 0;

        // Same slot layout as the previous call with flag 0; the key is again 0 because the object
        // is still open.
        collect313311(cursor, 0, 0, 0, null, 0, null, 0, null, 0, null,
                __id18, __id18 != 0 && isWiredModeEnabled ? 1 : 0,
                __id19, __id19 != 0 && isSmartTrendEnabled ? 1 : 0,
                __id20, __id20 != 0 && isEquipmentRunning ? 1 : 0,
                __id21, __id21 != 0 && inTempAlarm ? 1 : 0,
                __id22, __id22 != 0 && inTempWarning ? 1 : 0,
                __id23, __id23 != 0 && inBand1Alarm ? 1 : 0,
                0, 0, __id59, __id59 != 0 ? oilTemperature : 0);

        // Fourth batch: five more flags, then inLowOilLevelAlarm takes the sixth integer slot and
        // oilDielectric the double slot.
        Boolean inBand2Alarm = entity.inBand2Alarm;
        int __id24 = inBand2Alarm != null ? __ID_inBand2Alarm : 0;
        Boolean inVibAlarm = entity.inVibAlarm;
        int __id25 = inVibAlarm != null ? __ID_inVibAlarm : 0;
        Boolean inVibWarning = entity.inVibWarning;
        int __id26 = inVibWarning != null ? __ID_inVibWarning : 0;
        Boolean isFluxDisabled = entity.isFluxDisabled;
        int __id27 = isFluxDisabled != null ? __ID_isFluxDisabled : 0;
        Boolean isSetToHighResolutionRunSpeed = entity.isSetToHighResolutionRunSpeed;
        int __id28 = isSetToHighResolutionRunSpeed != null ? __ID_isSetToHighResolutionRunSpeed : 0;
        Boolean inLowOilLevelAlarm = entity.inLowOilLevelAlarm;
        int __id31 = inLowOilLevelAlarm != null ? __ID_inLowOilLevelAlarm : 0;
        Double oilDielectric = entity.oilDielectric;
        int __id62 = oilDielectric != null ? __ID_oilDielectric : 0;

        // Flag 0 again. A null oilDielectric passes id 0 and 0.0, so the object gets no value for
        // it.
        collect313311(cursor, 0, 0, 0, null, 0, null, 0, null, 0, null,
                __id24, __id24 != 0 && inBand2Alarm ? 1 : 0,
                __id25, __id25 != 0 && inVibAlarm ? 1 : 0,
                __id26, __id26 != 0 && inVibWarning ? 1 : 0,
                __id27, __id27 != 0 && isFluxDisabled ? 1 : 0,
                __id28, __id28 != 0 && isSetToHighResolutionRunSpeed ? 1 : 0,
                __id31, __id31 != 0 && inLowOilLevelAlarm ? 1 : 0,
                0, 0, __id62, __id62 != 0 ? oilDielectric : 0);

        // Fifth batch holds only Booleans: the remaining level, humidity and oil-temperature
        // warnings.
        Boolean inLowOilLevelWarning = entity.inLowOilLevelWarning;
        int __id32 = inLowOilLevelWarning != null ? __ID_inLowOilLevelWarning : 0;
        Boolean inHighOilLevelWarning = entity.inHighOilLevelWarning;
        int __id37 = inHighOilLevelWarning != null ? __ID_inHighOilLevelWarning : 0;
        Boolean inHighOilLevelAlarm = entity.inHighOilLevelAlarm;
        int __id38 = inHighOilLevelAlarm != null ? __ID_inHighOilLevelAlarm : 0;
        Boolean inRHWarning = entity.inRHWarning;
        int __id44 = inRHWarning != null ? __ID_inRHWarning : 0;
        Boolean inRHAlarm = entity.inRHAlarm;
        int __id45 = inRHAlarm != null ? __ID_inRHAlarm : 0;
        Boolean inOilTempWarning = entity.inOilTempWarning;
        int __id46 = inOilTempWarning != null ? __ID_inOilTempWarning : 0;

        // Six flags and no floating-point value, so both the float and double pairs are 0, 0.
        collect313311(cursor, 0, 0, 0, null, 0, null, 0, null, 0, null,
                __id32, __id32 != 0 && inLowOilLevelWarning ? 1 : 0,
                __id37, __id37 != 0 && inHighOilLevelWarning ? 1 : 0,
                __id38, __id38 != 0 && inHighOilLevelAlarm ? 1 : 0,
                __id44, __id44 != 0 && inRHWarning ? 1 : 0,
                __id45, __id45 != 0 && inRHAlarm ? 1 : 0,
                __id46, __id46 != 0 && inOilTempWarning ? 1 : 0,
                0, 0, 0, 0);

        // The last five flags are sent with the completing call instead of in a batch of their
        // own.
        Boolean inOilTempAlarm = entity.inOilTempAlarm;
        int __id47 = inOilTempAlarm != null ? __ID_inOilTempAlarm : 0;
        Boolean inFillMode = entity.inFillMode;
        int __id48 = inFillMode != null ? __ID_inFillMode : 0;
        Boolean inOilDielectricAlarm = entity.inOilDielectricAlarm;
        int __id61 = inOilDielectricAlarm != null ? __ID_inOilDielectricAlarm : 0;
        Boolean inOilDielectricWarning = entity.inOilDielectricWarning;
        int __id63 = inOilDielectricWarning != null ? __ID_inOilDielectricWarning : 0;
        Boolean isOhsPresent = entity.isOhsPresent;
        int __id53 = isOhsPresent != null ? __ID_isOhsPresent : 0;

        // Flag 2 finishes the put with entity.id as the key; when that id is 0, ObjectBox assigns
        // a new one. The result is written back into entity.id, so a later put of the same object
        // updates it instead of inserting again. Only five integer slots are used, so the sixth
        // pair, the float pair and the double pair are all 0.
        return entity.id = collect313311(cursor, entity.id, 2, 0, null, 0, null, 0, null, 0, null,
                __id47, __id47 != 0 && inOilTempAlarm ? 1 : 0,
                __id48, __id48 != 0 && inFillMode ? 1 : 0,
                __id61, __id61 != 0 && inOilDielectricAlarm ? 1 : 0,
                __id63, __id63 != 0 && inOilDielectricWarning ? 1 : 0,
                __id53, __id53 != 0 && isOhsPresent ? 1 : 0,
                0, 0, 0, 0, 0, 0);
    }

    /**
     * Given to the store together with the entity info so it can create this cursor when a
     * transaction needs one.
     */
    static final class Factory implements CursorFactory<iAlert3OHSAdvertisingPacket> {
        @Override
        public Cursor<iAlert3OHSAdvertisingPacket> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            // Each call makes a new cursor bound to the given transaction and handle; cursors are
            // not shared between transactions.
            return new iAlert3OHSAdvertisingPacketCursor(tx, cursor, boxStore);
        }
    }
}
