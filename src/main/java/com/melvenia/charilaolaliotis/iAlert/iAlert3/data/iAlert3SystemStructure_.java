/*
 * Describes the stored iAlert3SystemStructure entity to ObjectBox: one static Property per
 * persisted field, plus the entity's names, model id, cursor factory and id getter. The EntityInfo
 * methods at the bottom only return these static constants, so the box, its cursors and
 * QueryBuilder conditions all share the same objects. Properties are declared in ordinal order and
 * collected in that order into __ALL_PROPERTIES, and the id property is also exposed on its own.
 * The packet column is kept as a String and mapped to an ITTLEPacket by a converter from
 * iAlert3ResponseRecord.
 */
package com.melvenia.charilaolaliotis.iAlert.iAlert3.data;

import com.melvenia.ialert.sensor.model.ITTLEPacket;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.Date;

/**
 * Properties for entity "iAlert3SystemStructure". Can be used for QueryBuilder and for referencing DB names.
 */
public final class iAlert3SystemStructure_ implements EntityInfo<iAlert3SystemStructure> {

    /**
     * Table name used by the store; it equals __ENTITY_NAME, so getDbName and getEntityName return
     * the same string.
     */
    public static final String __DB_NAME = "iAlert3SystemStructure";

    /**
     * Entity id within the ObjectBox model, returned by getEntityId.
     */
    public static final int __ENTITY_ID = 3;
    public static final String __ENTITY_NAME = "iAlert3SystemStructure";

    /**
     * Class token returned by getEntityClass.
     */
    public static final Class<iAlert3SystemStructure> __ENTITY_CLASS = iAlert3SystemStructure.class;

    /**
     * One factory shared by every caller of getCursorFactory; iAlert3SystemStructureCursor.Factory
     * creates the cursors that read and write rows of this entity.
     */
    public static final CursorFactory<iAlert3SystemStructure> __CURSOR_FACTORY = new iAlert3SystemStructureCursor.Factory();

    /**
     * Package-private so only code in this package reaches it directly; everyone else gets it
     * through getIdGetter.
     */
    static final iAlert3SystemStructureIdGetter __ID_GETTER = new iAlert3SystemStructureIdGetter();
    /**
     * Must be initialised before any Property below, because each Property receives it as its
     * owning entity and static fields run in textual order; moved below them, the properties would
     * receive null.
     */
    public final static iAlert3SystemStructure_ __INSTANCE = new iAlert3SystemStructure_();
    /**
     * Arguments are ordinal, property id, stored type, name, isId flag, stored name, converter and
     * entity-side type: the column holds a String, and ITTLEPacketConverter maps it to and from
     * the ITTLEPacket on the object.
     */
    public final static Property<iAlert3SystemStructure> ittlePacket = new Property<>(__INSTANCE, 0, 1, String.class, "ittlePacket", false, "ittlePacket", iAlert3ResponseRecord.ITTLEPacketConverter.class, ITTLEPacket.class);

    /**
     * The shorter constructor omits the isId flag, stored name and converter, giving a plain
     * column of the stated type.
     */
    public final static Property<iAlert3SystemStructure> iAlertID = new Property<>(__INSTANCE, 1, 2, String.class, "iAlertID");

    /**
     * Record bytes are stored as a raw byte-array column.
     */
    public final static Property<iAlert3SystemStructure> recordData = new Property<>(__INSTANCE, 2, 3, byte[].class, "recordData");

    /**
     * The only property whose isId flag is true, and the only one typed as primitive long; the
     * other numeric and flag columns use boxed types.
     */
    public final static Property<iAlert3SystemStructure> id = new Property<>(__INSTANCE, 3, 4, long.class, "id", true, "id");

    public final static Property<iAlert3SystemStructure> routeID = new Property<>(__INSTANCE, 4, 5, String.class, "routeID");

    public final static Property<iAlert3SystemStructure> resultID = new Property<>(__INSTANCE, 5, 6, String.class, "resultID");

    public final static Property<iAlert3SystemStructure> iAlertTimestamp = new Property<>(__INSTANCE, 6, 7, Long.class, "iAlertTimestamp");

    /**
     * From here ordinal and property id no longer match: ordinal 7 follows declaration order,
     * while the id is 32; across the list each id from 1 to 46 appears exactly once, so a new
     * property needs an unused id.
     */
    public final static Property<iAlert3SystemStructure> currentDate = new Property<>(__INSTANCE, 7, 32, Date.class, "currentDate");

    public final static Property<iAlert3SystemStructure> unixTimestamp = new Property<>(__INSTANCE, 8, 8, Long.class, "unixTimestamp");

    public final static Property<iAlert3SystemStructure> syncTimestamp = new Property<>(__INSTANCE, 9, 9, Long.class, "syncTimestamp");

    /**
     * Boxed Double columns keep a null apart from 0.0 when read back onto the entity.
     */
    public final static Property<iAlert3SystemStructure> runTimeInSeconds = new Property<>(__INSTANCE, 10, 28, Double.class, "runTimeInSeconds");

    public final static Property<iAlert3SystemStructure> alarmTimeInSeconds = new Property<>(__INSTANCE, 11, 29, Double.class, "alarmTimeInSeconds");

    public final static Property<iAlert3SystemStructure> acquisitionRateInSeconds = new Property<>(__INSTANCE, 12, 30, Double.class, "acquisitionRateInSeconds");

    public final static Property<iAlert3SystemStructure> alarmWakeupRateInSeconds = new Property<>(__INSTANCE, 13, 31, Double.class, "alarmWakeupRateInSeconds");

    /**
     * Boxed Boolean flags can hold true, false or null.
     */
    public final static Property<iAlert3SystemStructure> inLowBandwidthSettingMode = new Property<>(__INSTANCE, 14, 33, Boolean.class, "inLowBandwidthSettingMode");

    public final static Property<iAlert3SystemStructure> timeSyncDone = new Property<>(__INSTANCE, 15, 34, Boolean.class, "timeSyncDone");

    public final static Property<iAlert3SystemStructure> isBaselineSet = new Property<>(__INSTANCE, 16, 35, Boolean.class, "isBaselineSet");

    public final static Property<iAlert3SystemStructure> isWiredModeEnabled = new Property<>(__INSTANCE, 17, 36, Boolean.class, "isWiredModeEnabled");

    public final static Property<iAlert3SystemStructure> isSmartTrendEnabled = new Property<>(__INSTANCE, 18, 37, Boolean.class, "isSmartTrendEnabled");

    public final static Property<iAlert3SystemStructure> isEquipmentRunning = new Property<>(__INSTANCE, 19, 38, Boolean.class, "isEquipmentRunning");

    public final static Property<iAlert3SystemStructure> isFluxDisabled = new Property<>(__INSTANCE, 20, 39, Boolean.class, "isFluxDisabled");

    public final static Property<iAlert3SystemStructure> isSetToHighResolutionRunSpeed = new Property<>(__INSTANCE, 21, 40, Boolean.class, "isSetToHighResolutionRunSpeed");

    /**
     * Property id 45 sits between ordinals whose ids are 42 to 44; only the ordinal decides its
     * place in __ALL_PROPERTIES.
     */
    public final static Property<iAlert3SystemStructure> batteryBricks = new Property<>(__INSTANCE, 22, 45, Integer.class, "batteryBricks");

    public final static Property<iAlert3SystemStructure> lowFftOptionId = new Property<>(__INSTANCE, 23, 42, Integer.class, "lowFftOptionId");

    public final static Property<iAlert3SystemStructure> highFftOptionId = new Property<>(__INSTANCE, 24, 43, Integer.class, "highFftOptionId");

    public final static Property<iAlert3SystemStructure> fluxFftOptionId = new Property<>(__INSTANCE, 25, 44, Integer.class, "fluxFftOptionId");

    public final static Property<iAlert3SystemStructure> temperature = new Property<>(__INSTANCE, 26, 10, Double.class, "temperature");

    public final static Property<iAlert3SystemStructure> temperatureOffset = new Property<>(__INSTANCE, 27, 11, Double.class, "temperatureOffset");

    public final static Property<iAlert3SystemStructure> thresTempHigh = new Property<>(__INSTANCE, 28, 12, Double.class, "thresTempHigh");

    public final static Property<iAlert3SystemStructure> thresTempLow = new Property<>(__INSTANCE, 29, 13, Double.class, "thresTempLow");

    public final static Property<iAlert3SystemStructure> band1ThresholdInIps = new Property<>(__INSTANCE, 30, 14, Double.class, "band1ThresholdInIps");

    public final static Property<iAlert3SystemStructure> startBand1 = new Property<>(__INSTANCE, 31, 15, Long.class, "startBand1");

    public final static Property<iAlert3SystemStructure> stopBand1 = new Property<>(__INSTANCE, 32, 16, Long.class, "stopBand1");

    public final static Property<iAlert3SystemStructure> band2ThresholdInG = new Property<>(__INSTANCE, 33, 17, Double.class, "band2ThresholdInG");

    public final static Property<iAlert3SystemStructure> startBand2 = new Property<>(__INSTANCE, 34, 18, Long.class, "startBand2");

    /**
     * java.lang.Long is the same class as the plain Long used by the other properties.
     */
    public final static Property<iAlert3SystemStructure> stopBand2 = new Property<>(__INSTANCE, 35, 19, java.lang.Long.class, "stopBand2");

    public final static Property<iAlert3SystemStructure> tag = new Property<>(__INSTANCE, 36, 20, String.class, "tag");

    public final static Property<iAlert3SystemStructure> voltage = new Property<>(__INSTANCE, 37, 21, Double.class, "voltage");

    public final static Property<iAlert3SystemStructure> frms = new Property<>(__INSTANCE, 38, 22, Double.class, "frms");

    public final static Property<iAlert3SystemStructure> lastAlarmTimestamp = new Property<>(__INSTANCE, 39, 23, Long.class, "lastAlarmTimestamp");

    public final static Property<iAlert3SystemStructure> runMinInG = new Property<>(__INSTANCE, 40, 24, Double.class, "runMinInG");

    public final static Property<iAlert3SystemStructure> runningThreshold = new Property<>(__INSTANCE, 41, 25, Long.class, "runningThreshold");

    /**
     * Carries the highest property id, 46, although its ordinal is 42.
     */
    public final static Property<iAlert3SystemStructure> runningThresholdSensitivityPercentage = new Property<>(__INSTANCE, 42, 46, Double.class, "runningThresholdSensitivityPercentage");

    public final static Property<iAlert3SystemStructure> runSpeedInRPM = new Property<>(__INSTANCE, 43, 26, Integer.class, "runSpeedInRPM");

    public final static Property<iAlert3SystemStructure> statSpeedInRPM = new Property<>(__INSTANCE, 44, 27, Integer.class, "statSpeedInRPM");

    /**
     * Last ordinal, 45, so the entity has 46 properties.
     */
    public final static Property<iAlert3SystemStructure> speedTimestampDate = new Property<>(__INSTANCE, 45, 41, Date.class, "speedTimestampDate");

    /**
     * Each property's ordinal is its index in this array, so the order must match the ordinals;
     * the raw Property[] is assigned to the generic array type without a check.
     */
    public final static Property<iAlert3SystemStructure>[] __ALL_PROPERTIES = new Property[]{
            ittlePacket,
            iAlertID,
            recordData,
            id,
            routeID,
            resultID,
            iAlertTimestamp,
            currentDate,
            unixTimestamp,
            syncTimestamp,
            runTimeInSeconds,
            alarmTimeInSeconds,
            acquisitionRateInSeconds,
            alarmWakeupRateInSeconds,
            inLowBandwidthSettingMode,
            timeSyncDone,
            isBaselineSet,
            isWiredModeEnabled,
            isSmartTrendEnabled,
            isEquipmentRunning,
            isFluxDisabled,
            isSetToHighResolutionRunSpeed,
            batteryBricks,
            lowFftOptionId,
            highFftOptionId,
            fluxFftOptionId,
            temperature,
            temperatureOffset,
            thresTempHigh,
            thresTempLow,
            band1ThresholdInIps,
            startBand1,
            stopBand1,
            band2ThresholdInG,
            startBand2,
            stopBand2,
            tag,
            voltage,
            frms,
            lastAlarmTimestamp,
            runMinInG,
            runningThreshold,
            runningThresholdSensitivityPercentage,
            runSpeedInRPM,
            statSpeedInRPM,
            speedTimestampDate
    };
    /**
     * Alias of id, so getIdProperty and queries on id use the same object.
     */
    public static final Property<iAlert3SystemStructure> __ID_PROPERTY = id;

    /**
     * Each EntityInfo method returns a static constant, so no call allocates or changes state.
     */
    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public Class<iAlert3SystemStructure> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    /**
     * Returns the shared array itself, not a copy, so writing into it would change what every
     * caller sees.
     */
    @Override
    public Property<iAlert3SystemStructure>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<iAlert3SystemStructure> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<iAlert3SystemStructure> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<iAlert3SystemStructure> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    /**
     * Reads the id field directly, so the object passed in must not be null.
     */
    static final class iAlert3SystemStructureIdGetter implements IdGetter<iAlert3SystemStructure> {
        @Override
        public long getId(iAlert3SystemStructure object) {
            // Returns the primitive long field, so the result is never null.
            return object.id;
        }
    }
}
