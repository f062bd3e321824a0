/*
 * Writes iAlert3SystemStructure objects into an ObjectBox box through the low-level cursor API.
 * put reads every field of the entity and swaps a null for property id 0, so the store leaves that
 * property out. It then hands the values to eight collect calls in a row: the flags argument opens
 * the record on the first call, continues it on the middle ones and completes it on the last,
 * which alone carries the entity id. Property ids are read once from the iAlert3SystemStructure_
 * metadata into static fields, and the id the store returns is written back into the entity. The
 * nested Factory is how the store creates a cursor bound to a transaction.
 */
package com.melvenia.charilaolaliotis.iAlert.iAlert3.data;

import com.melvenia.ialert.sensor.model.ITTLEPacket;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

import java.util.Date;

/**
 * Cursor class for {@link iAlert3SystemStructure}. Used for object
 * writing access and query building.
 */
public final class iAlert3SystemStructureCursor extends Cursor<iAlert3SystemStructure> {

    /**
     * Turns the ittlePacket field into its database form, using the converter class nested in
     * iAlert3ResponseRecord; each cursor holds its own instance and reuses it for every put.
     */
    private final iAlert3ResponseRecord.ITTLEPacketConverter ittlePacketConverter = new iAlert3ResponseRecord.ITTLEPacketConverter();
    /**
     * Reads the id field of an entity for getId; one static instance serves every cursor of this
     * type.
     */
    private static final iAlert3SystemStructure_.iAlert3SystemStructureIdGetter ID_GETTER = iAlert3SystemStructure_.__ID_GETTER;

    /**
     * Property ids from the metadata class, one per stored field; put passes each as the slot id
     * beside its value, or passes 0 instead when the field is null.
     */
    private static final int __ID_ittlePacket = iAlert3SystemStructure_.ittlePacket.id;
    private static final int __ID_iAlertID = iAlert3SystemStructure_.iAlertID.id;
    private static final int __ID_recordData = iAlert3SystemStructure_.recordData.id;
    private static final int __ID_routeID = iAlert3SystemStructure_.routeID.id;
    private static final int __ID_resultID = iAlert3SystemStructure_.resultID.id;
    private static final int __ID_iAlertTimestamp = iAlert3SystemStructure_.iAlertTimestamp.id;
    private static final int __ID_currentDate = iAlert3SystemStructure_.currentDate.id;
    private static final int __ID_unixTimestamp = iAlert3SystemStructure_.unixTimestamp.id;
    private static final int __ID_syncTimestamp = iAlert3SystemStructure_.syncTimestamp.id;
    private static final int __ID_runTimeInSeconds = iAlert3SystemStructure_.runTimeInSeconds.id;
    private static final int __ID_alarmTimeInSeconds = iAlert3SystemStructure_.alarmTimeInSeconds.id;
    private static final int __ID_acquisitionRateInSeconds = iAlert3SystemStructure_.acquisitionRateInSeconds.id;
    private static final int __ID_alarmWakeupRateInSeconds = iAlert3SystemStructure_.alarmWakeupRateInSeconds.id;
    private static final int __ID_inLowBandwidthSettingMode = iAlert3SystemStructure_.inLowBandwidthSettingMode.id;
    private static final int __ID_timeSyncDone = iAlert3SystemStructure_.timeSyncDone.id;
    private static final int __ID_isBaselineSet = iAlert3SystemStructure_.isBaselineSet.id;
    private static final int __ID_isWiredModeEnabled = iAlert3SystemStructure_.isWiredModeEnabled.id;
    private static final int __ID_isSmartTrendEnabled = iAlert3SystemStructure_.isSmartTrendEnabled.id;
    private static final int __ID_isEquipmentRunning = iAlert3SystemStructure_.isEquipmentRunning.id;
    private static final int __ID_isFluxDisabled = iAlert3SystemStructure_.isFluxDisabled.id;
    private static final int __ID_isSetToHighResolutionRunSpeed = iAlert3SystemStructure_.isSetToHighResolutionRunSpeed.id;
    private static final int __ID_batteryBricks = iAlert3SystemStructure_.batteryBricks.id;
    private static final int __ID_lowFftOptionId = iAlert3SystemStructure_.lowFftOptionId.id;
    private static final int __ID_highFftOptionId = iAlert3SystemStructure_.highFftOptionId.id;
    private static final int __ID_fluxFftOptionId = iAlert3SystemStructure_.fluxFftOptionId.id;
    private static final int __ID_temperature = iAlert3SystemStructure_.temperature.id;
    private static final int __ID_temperatureOffset = iAlert3SystemStructure_.temperatureOffset.id;
    private static final int __ID_thresTempHigh = iAlert3SystemStructure_.thresTempHigh.id;
    private static final int __ID_thresTempLow = iAlert3SystemStructure_.thresTempLow.id;
    private static final int __ID_band1ThresholdInIps = iAlert3SystemStructure_.band1ThresholdInIps.id;
    private static final int __ID_startBand1 = iAlert3SystemStructure_.startBand1.id;
    private static final int __ID_stopBand1 = iAlert3SystemStructure_.stopBand1.id;
    private static final int __ID_band2ThresholdInG = iAlert3SystemStructure_.band2ThresholdInG.id;
    private static final int __ID_startBand2 = iAlert3SystemStructure_.startBand2.id;
    private static final int __ID_stopBand2 = iAlert3SystemStructure_.stopBand2.id;
    private static final int __ID_tag = iAlert3SystemStructure_.tag.id;
    private static final int __ID_voltage = iAlert3SystemStructure_.voltage.id;
    private static final int __ID_frms = iAlert3SystemStructure_.frms.id;
    private static final int __ID_lastAlarmTimestamp = iAlert3SystemStructure_.lastAlarmTimestamp.id;
    private static final int __ID_runMinInG = iAlert3SystemStructure_.runMinInG.id;
    private static final int __ID_runningThreshold = iAlert3SystemStructure_.runningThreshold.id;
    private static final int __ID_runningThresholdSensitivityPercentage = iAlert3SystemStructure_.runningThresholdSensitivityPercentage.id;
    private static final int __ID_runSpeedInRPM = iAlert3SystemStructure_.runSpeedInRPM.id;
    private static final int __ID_statSpeedInRPM = iAlert3SystemStructure_.statSpeedInRPM.id;
    private static final int __ID_speedTimestampDate = iAlert3SystemStructure_.speedTimestampDate.id;

    /**
     * Wraps a native cursor handle opened within tx; the metadata instance tells the base class
     * which entity and properties this cursor serves. Instances come from Factory below.
     */
    public iAlert3SystemStructureCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, iAlert3SystemStructure_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(iAlert3SystemStructure entity) {
        // Delegates to ID_GETTER; in ObjectBox an id of 0 marks an object that has not been put
        // yet.
        return ID_GETTER.getId(entity);
    }

    /**
     * Puts an object into its box.
     *
     * @return The ID of the object within its box.
     */
    @Override
    public long put(iAlert3SystemStructure entity) {
        // Nullable fields are read into locals first so each is tested once; the id of a null
        // field becomes 0, which makes the store skip that slot rather than store a value.
        ITTLEPacket ittlePacket = entity.ittlePacket;
        int __id1 = ittlePacket != null ? __ID_ittlePacket : 0;
        String iAlertID = entity.iAlertID;
        int __id2 = iAlertID != null ? __ID_iAlertID : 0;
        String routeID = entity.routeID;
        int __id3 = routeID != null ? __ID_routeID : 0;
        String resultID = entity.resultID;
        int __id4 = resultID != null ? __ID_resultID : 0;
        byte[] recordData = entity.recordData;
        int __id5 = recordData != null ? __ID_recordData : 0;
        // Flag 1 opens a new record. This call takes the variable-length data: the converted
        // packet and the three ID strings fill the four string slots and recordData one byte-array
        // slot, with the unused slots padded by 0 and null. The packet is converted only when
        // non-null, so the converter is never handed null.
        collect430000(cursor, 0, 1,
                __id1, __id1 != 0 ? ittlePacketConverter.convertToDatabaseValue(ittlePacket) : null,
                __id2, iAlertID,
                __id3, routeID,
                __id4, resultID,
                __id5, recordData,
                0, null, 0, null);
        // The tag goes into the next call because the first call had no free string slot left.
        String tag = entity.tag;
        int __id34 = tag != null ? __ID_tag : 0;
        Long iAlertTimestamp = entity.iAlertTimestamp;
        int __id6 = iAlertTimestamp != null ? __ID_iAlertTimestamp : 0;
        Long unixTimestamp = entity.unixTimestamp;
        int __id7 = unixTimestamp != null ? __ID_unixTimestamp : 0;
        Long syncTimestamp = entity.syncTimestamp;
        int __id8 = syncTimestamp != null ? __ID_syncTimestamp : 0;
        Integer batteryBricks = entity.batteryBricks;
        int __id9 = batteryBricks != null ? __ID_batteryBricks : 0;
        Integer lowFftOptionId = entity.lowFftOptionId;
        int __id10 = lowFftOptionId != null ? __ID_lowFftOptionId : 0;
        Integer highFftOptionId = entity.highFftOptionId;
        int __id11 = highFftOptionId != null ? __ID_highFftOptionId : 0;
        Double runTimeInSeconds = entity.runTimeInSeconds;
        int __id12 = runTimeInSeconds != null ? __ID_runTimeInSeconds : 0;
        // Slots in this call come in type order: three strings, one byte array, three longs, three
        // ints, one float and one double. The ternaries keep a null Long, Integer or Double from
        // being unboxed, which would throw; with id 0 the value 0 is ignored.
        collect313311(cursor, 0, 0,
                __id34, tag,
                0, null,
                0, null,
                0, null,
                __id6, __id6 != 0 ? iAlertTimestamp : 0,
                __id7, __id7 != 0 ? unixTimestamp : 0,
                __id8, __id8 != 0 ? syncTimestamp : 0,
                __id9, __id9 != 0 ? batteryBricks : 0,
                __id10, __id10 != 0 ? lowFftOptionId : 0,
                __id11, __id11 != 0 ? highFftOptionId : 0,
                0, 0,
                __id12, __id12 != 0 ? runTimeInSeconds : 0);
        // From here the remaining fields are packed by type into calls with matching free slots:
        // collect002033 takes two longs, three floats and three doubles, and every float slot in
        // this method is padded with zeros.
        Long startBand1 = entity.startBand1;
        int __id18 = startBand1 != null ? __ID_startBand1 : 0;
        Long stopBand1 = entity.stopBand1;
        int __id19 = stopBand1 != null ? __ID_stopBand1 : 0;
        Double alarmTimeInSeconds = entity.alarmTimeInSeconds;
        int __id14 = alarmTimeInSeconds != null ? __ID_alarmTimeInSeconds : 0;
        Double acquisitionRateInSeconds = entity.acquisitionRateInSeconds;
        int __id15 = acquisitionRateInSeconds != null ? __ID_acquisitionRateInSeconds : 0;
        Double alarmWakeupRateInSeconds = entity.alarmWakeupRateInSeconds;
        int __id16 = alarmWakeupRateInSeconds != null ? __ID_alarmWakeupRateInSeconds : 0;
        collect002033(cursor, 0L, 0,
                __id18, __id18 != 0 ? startBand1 : 0,
                __id19, __id19 != 0 ? stopBand1 : 0,
                0, 0,
                0, 0,
                0, 0,
                __id14, __id14 != 0 ? alarmTimeInSeconds : 0,
                __id15, __id15 != 0 ? acquisitionRateInSeconds : 0,
                __id16, __id16 != 0 ? alarmWakeupRateInSeconds : 0);
        Long startBand2 = entity.startBand2;
        int __id20 = startBand2 != null ? __ID_startBand2 : 0;
        Long stopBand2 = entity.stopBand2;
        int __id21 = stopBand2 != null ? __ID_stopBand2 : 0;
        Double temperature = entity.temperature;
        int __id22 = temperature != null ? __ID_temperature : 0;
        Double temperatureOffset = entity.temperatureOffset;
        int __id23 = temperatureOffset != null ? __ID_temperatureOffset : 0;
        Double thresTempHigh = entity.thresTempHigh;
        int __id24 = thresTempHigh != null ? __ID_thresTempHigh : 0;
        // Second batch of the same shape for band 2 and the temperature values; flag 0 keeps
        // adding to the record that is still open.
        collect002033(cursor, 0L, 0,
                __id20, __id20 != 0 ? startBand2 : 0,
                __id21, __id21 != 0 ? stopBand2 : 0,
                0, 0,
                0, 0,
                0, 0,
                __id22, __id22 != 0 ? temperature : 0,
                __id23, __id23 != 0 ? temperatureOffset : 0,
                __id24, __id24 != 0 ? thresTempHigh : 0);
        Long lastAlarmTimestamp = entity.lastAlarmTimestamp;
        int __id30 = lastAlarmTimestamp != null ? __ID_lastAlarmTimestamp : 0;
        Long runningThreshold = entity.runningThreshold;
        int __id31 = runningThreshold != null ? __ID_runningThreshold : 0;
        // Dates are stored as a long via getTime, in milliseconds since the epoch; a Date one
        // second after the epoch is stored as 1000. A null Date gets id 0, so getTime is not
        // called on it.
        Date currentDate = entity.currentDate;
        int __id32 = currentDate != null ? __ID_currentDate : 0;
        Integer fluxFftOptionId = entity.fluxFftOptionId;
        int __id33 = fluxFftOptionId != null ? __ID_fluxFftOptionId : 0;
        Integer runSpeedInRPM = entity.runSpeedInRPM;
        int __id35 = runSpeedInRPM != null ? __ID_runSpeedInRPM : 0;
        Integer statSpeedInRPM = entity.statSpeedInRPM;
        int __id36 = statSpeedInRPM != null ? __ID_statSpeedInRPM : 0;
        Double thresTempLow = entity.thresTempLow;
        int __id29 = thresTempLow != null ? __ID_thresTempLow : 0;
        // Same slot order as the earlier collect313311 call, with all string and byte slots empty;
        // currentDate shares the long slots with the two Long fields.
        collect313311(cursor, 0L, 0,
                0, null,
                0, null,
                0, null,
                0, null,
                __id30, __id30 != 0 ? lastAlarmTimestamp : 0,
                __id31, __id31 != 0 ? runningThreshold : 0,
                __id32, __id32 != 0 ? currentDate.getTime() : 0,
                __id33, __id33 != 0 ? fluxFftOptionId : 0,
                __id35, __id35 != 0 ? runSpeedInRPM : 0,
                __id36, __id36 != 0 ? statSpeedInRPM : 0,
                0, 0,
                __id29, __id29 != 0 ? thresTempLow : 0);
        // speedTimestampDate and inLowBandwidthSettingMode fill the two long slots of the next
        // call, the boolean as 1 or 0.
        Date speedTimestampDate = entity.speedTimestampDate;
        int __id37 = speedTimestampDate != null ? __ID_speedTimestampDate : 0;
        Boolean inLowBandwidthSettingMode = entity.inLowBandwidthSettingMode;
        int __id17 = inLowBandwidthSettingMode != null ? __ID_inLowBandwidthSettingMode : 0;
        Double band1ThresholdInIps = entity.band1ThresholdInIps;
        int __id25 = band1ThresholdInIps != null ? __ID_band1ThresholdInIps : 0;
        Double band2ThresholdInG = entity.band2ThresholdInG;
        int __id26 = band2ThresholdInG != null ? __ID_band2ThresholdInG : 0;
        Double voltage = entity.voltage;
        int __id27 = voltage != null ? __ID_voltage : 0;
        // In the boolean slot, && stops before unboxing when the field is null: null gives id 0
        // and value 0, so the property is skipped; FALSE gives the property id with 0; TRUE gives
        // the property id with 1.
        collect002033(cursor, 0L, 0,
                __id37, __id37 != 0 ? speedTimestampDate.getTime() : 0,
                __id17, __id17 != 0 && inLowBandwidthSettingMode ? 1 : 0,
                0, 0,
                0, 0,
                0, 0,
                __id25, __id25 != 0 ? band1ThresholdInIps : 0,
                __id26, __id26 != 0 ? band2ThresholdInG : 0,
                __id27, __id27 != 0 ? voltage : 0);
        // These booleans fill both long and int slots of the next call, the first three as longs
        // and the next three as ints, each stored as 1 or 0 by the same null rule.
        Boolean timeSyncDone = entity.timeSyncDone;
        int __id38 = timeSyncDone != null ? __ID_timeSyncDone : 0;
        Boolean isBaselineSet = entity.isBaselineSet;
        int __id39 = isBaselineSet != null ? __ID_isBaselineSet : 0;
        Boolean isWiredModeEnabled = entity.isWiredModeEnabled;
        int __id40 = isWiredModeEnabled != null ? __ID_isWiredModeEnabled : 0;
        Boolean isSmartTrendEnabled = entity.isSmartTrendEnabled;
        int __id41 = isSmartTrendEnabled != null ? __ID_isSmartTrendEnabled : 0;
        Boolean isEquipmentRunning = entity.isEquipmentRunning;
        int __id42 = isEquipmentRunning != null ? __ID_isEquipmentRunning : 0;
        Boolean isFluxDisabled = entity.isFluxDisabled;
        int __id43 = isFluxDisabled != null ? __ID_isFluxDisabled : 0;
        Double frms = entity.frms;
        int __id44 = frms != null ? __ID_frms : 0;
        // frms takes the single double slot; the float slot stays empty.
        collect313311(cursor, 0L, 0,
                0, null,
                0, null,
                0, null,
                0, null,
                __id38, __id38 != 0 && timeSyncDone ? 1 : 0,
                __id39, __id39 != 0 && isBaselineSet ? 1 : 0,
                __id40, __id40 != 0 && isWiredModeEnabled ? 1 : 0,
                __id41, __id41 != 0 && isSmartTrendEnabled ? 1 : 0,
                __id42, __id42 != 0 && isEquipmentRunning ? 1 : 0,
                __id43, __id43 != 0 && isFluxDisabled ? 1 : 0,
                0, 0,
                __id44, __id44 != 0 ? frms : 0);
        // The last call carries isSetToHighResolutionRunSpeed in a long slot plus the two
        // remaining doubles.
        Boolean isSetToHighResolutionRunSpeed = entity.isSetToHighResolutionRunSpeed;
        int __id45 = isSetToHighResolutionRunSpeed != null ? __ID_isSetToHighResolutionRunSpeed : 0;
        Double runMinInG = entity.runMinInG;
        int __id28 = runMinInG != null ? __ID_runMinInG : 0;
        Double runningThresholdSensitivityPercentage = entity.runningThresholdSensitivityPercentage;
        int __id46 = runningThresholdSensitivityPercentage != null ? __ID_runningThresholdSensitivityPercentage : 0;
        // Flag 2 completes the record with entity.id as its key; an id of 0 makes the store assign
        // a new one, otherwise the object stored under that id is replaced. The call returns the
        // id that was used.
        long __insertedId = collect002033(cursor, entity.id, 2,
                __id45, __id45 != 0 && isSetToHighResolutionRunSpeed ? 1 : 0,
                0, 0,
                0, 0,
                0, 0,
                0, 0,
                __id28, __id28 != 0 ? runMinInG : 0,
                __id46, __id46 != 0 ? runningThresholdSensitivityPercentage : 0,
                0, 0);

        // Writing the id back makes a later put of the same object update the stored record
        // instead of adding another.
        entity.id = __insertedId;
        return __insertedId;
    }

    /**
     * Used by the store to build a cursor of this entity type for a given transaction and native
     * handle.
     */
    static final class Factory implements CursorFactory<iAlert3SystemStructure> {
        @Override
        public Cursor<iAlert3SystemStructure> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            // Each call returns a new cursor with its own converter; only the static property ids
            // and ID_GETTER are shared.
            return new iAlert3SystemStructureCursor(tx, cursor, boxStore);
        }
    }
}
