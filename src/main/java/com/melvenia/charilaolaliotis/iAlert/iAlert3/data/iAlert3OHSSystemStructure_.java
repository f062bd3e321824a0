/*
 * Describes the iAlert3OHSSystemStructure entity to the ObjectBox database: its names, its numeric
 * entity id, every persisted property, which property is the key, and how to read the key from an
 * object. The static Property constants serve two roles: the EntityInfo getters hand them to the
 * database, and callers use them directly to build queries. The cursor factory and the id getter
 * are the objects the database uses to read and write rows and to learn an object's id. Only
 * static constants are involved, so one shared instance serves every caller.
 */
package com.melvenia.charilaolaliotis.iAlert.iAlert3.data;

import com.melvenia.ialert.sensor.model.ITTLEPacket;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

import java.util.Date;

/**
 * Properties for entity "iAlert3OHSSystemStructure". Can be used for QueryBuilder and for referencing DB names.
 */
public final class iAlert3OHSSystemStructure_ implements EntityInfo<iAlert3OHSSystemStructure> {

    public static final String __DB_NAME = "iAlert3OHSSystemStructure";

    /**
     * Must stay equal to the literal returned by getEntityId; both identify this entity in the
     * database model.
     */
    public static final int __ENTITY_ID = 8;

    public static final String __ENTITY_NAME = "iAlert3OHSSystemStructure";

    public static final Class<iAlert3OHSSystemStructure> __ENTITY_CLASS = iAlert3OHSSystemStructure.class;

    /**
     * Supplies the cursor that reads and writes rows of this entity.
     */
    public static final CursorFactory<iAlert3OHSSystemStructure> __CURSOR_FACTORY = new iAlert3OHSSystemStructureCursor.Factory();

    /**
     * Package-private, so only code in this package can reach it directly; getIdGetter hands it to
     * the database.
     */
    static final iAlert3OHSSystemStructureIdGetter __ID_GETTER = new iAlert3OHSSystemStructureIdGetter();

    /**
     * Static fields initialise in textual order, so this must stay above the Property fields. Each
     * of them passes __INSTANCE to its constructor and would capture null if it were declared
     * later.
     */
    public final static iAlert3OHSSystemStructure_ __INSTANCE = new iAlert3OHSSystemStructure_();


    /**
     * The value is stored in the database as a String. The converter named here
     * (iAlert3ResponseRecord.ITTLEPacketConverter) maps it to and from the ITTLEPacket type that
     * the entity field holds.
     */
    public final static Property<iAlert3OHSSystemStructure> ittlePacket = new Property<>(__INSTANCE, 0, 1, String.class, "ittlePacket", false, "ittlePacket", iAlert3ResponseRecord.ITTLEPacketConverter.class, ITTLEPacket.class);

    /**
     * The first number is the property's position (0 to 32, matching its place in
     * __ALL_PROPERTIES). The second is its property id (1 to 33, always position plus one here).
     * Changing either can break the link to stored data.
     */
    public final static Property<iAlert3OHSSystemStructure> iAlertID = new Property<>(__INSTANCE, 1, 2, String.class, "iAlertID");

    public final static Property<iAlert3OHSSystemStructure> recordData = new Property<>(__INSTANCE, 2, 3, byte[].class, "recordData");

    /**
     * The only property built with the id flag set to true, so it is the primary key; it is a
     * primitive long, unlike the boxed types elsewhere.
     */
    public final static Property<iAlert3OHSSystemStructure> id = new Property<>(__INSTANCE, 3, 4, long.class, "id", true, "id");

    public final static Property<iAlert3OHSSystemStructure> routeID = new Property<>(__INSTANCE, 4, 5, String.class, "routeID");

    public final static Property<iAlert3OHSSystemStructure> resultID = new Property<>(__INSTANCE, 5, 6, String.class, "resultID");

    /**
     * Stored as a java.util.Date value.
     */
    public final static Property<iAlert3OHSSystemStructure> currentDate = new Property<>(__INSTANCE, 6, 7, Date.class, "currentDate");

    /**
     * The thresholds use the boxed Double type, so each can hold null as well as a number.
     */
    public final static Property<iAlert3OHSSystemStructure> lowOilLevelAlarmThreshold = new Property<>(__INSTANCE, 7, 8, Double.class, "lowOilLevelAlarmThreshold");

    public final static Property<iAlert3OHSSystemStructure> lowOilLevelWarningThreshold = new Property<>(__INSTANCE, 8, 9, Double.class, "lowOilLevelWarningThreshold");

    public final static Property<iAlert3OHSSystemStructure> highOilLevelWarningThreshold = new Property<>(__INSTANCE, 9, 10, Double.class, "highOilLevelWarningThreshold");

    public final static Property<iAlert3OHSSystemStructure> highOilLevelAlarmThreshold = new Property<>(__INSTANCE, 10, 11, Double.class, "highOilLevelAlarmThreshold");

    public final static Property<iAlert3OHSSystemStructure> RHAlarmThreshold = new Property<>(__INSTANCE, 11, 12, Double.class, "RHAlarmThreshold");

    public final static Property<iAlert3OHSSystemStructure> RHWarningThreshold = new Property<>(__INSTANCE, 12, 13, Double.class, "RHWarningThreshold");

    public final static Property<iAlert3OHSSystemStructure> oilTemperatureAlarmThreshold = new Property<>(__INSTANCE, 13, 14, Double.class, "oilTemperatureAlarmThreshold");

    public final static Property<iAlert3OHSSystemStructure> oilTemperatureWarningThreshold = new Property<>(__INSTANCE, 14, 15, Double.class, "oilTemperatureWarningThreshold");

    public final static Property<iAlert3OHSSystemStructure> oilDielectricAlarmThreshold = new Property<>(__INSTANCE, 15, 16, Double.class, "oilDielectricAlarmThreshold");

    public final static Property<iAlert3OHSSystemStructure> oilDielectricWarningThreshold = new Property<>(__INSTANCE, 16, 17, Double.class, "oilDielectricWarningThreshold");

    /**
     * The alarm, warning and fill-mode flags use the boxed Boolean type, so each can be true,
     * false or null.
     */
    public final static Property<iAlert3OHSSystemStructure> inLowOilLevelAlarm = new Property<>(__INSTANCE, 17, 18, Boolean.class, "inLowOilLevelAlarm");

    public final static Property<iAlert3OHSSystemStructure> inLowOilLevelWarning = new Property<>(__INSTANCE, 18, 19, Boolean.class, "inLowOilLevelWarning");

    public final static Property<iAlert3OHSSystemStructure> inHighOilLevelWarning = new Property<>(__INSTANCE, 19, 20, Boolean.class, "inHighOilLevelWarning");

    public final static Property<iAlert3OHSSystemStructure> inHighOilLevelAlarm = new Property<>(__INSTANCE, 20, 21, Boolean.class, "inHighOilLevelAlarm");

    public final static Property<iAlert3OHSSystemStructure> inRHWarning = new Property<>(__INSTANCE, 21, 22, Boolean.class, "inRHWarning");

    public final static Property<iAlert3OHSSystemStructure> inRHAlarm = new Property<>(__INSTANCE, 22, 23, Boolean.class, "inRHAlarm");

    public final static Property<iAlert3OHSSystemStructure> inOilTempWarning = new Property<>(__INSTANCE, 23, 24, Boolean.class, "inOilTempWarning");

    public final static Property<iAlert3OHSSystemStructure> inOilTempAlarm = new Property<>(__INSTANCE, 24, 25, Boolean.class, "inOilTempAlarm");

    public final static Property<iAlert3OHSSystemStructure> inFillMode = new Property<>(__INSTANCE, 25, 26, Boolean.class, "inFillMode");

    public final static Property<iAlert3OHSSystemStructure> inOilDielectricAlarm = new Property<>(__INSTANCE, 26, 27, Boolean.class, "inOilDielectricAlarm");

    public final static Property<iAlert3OHSSystemStructure> inOilDielectricWarning = new Property<>(__INSTANCE, 27, 28, Boolean.class, "inOilDielectricWarning");

    /**
     * Measured readings, also boxed Doubles, so a missing reading can be stored as null.
     */
    public final static Property<iAlert3OHSSystemStructure> oilLevel = new Property<>(__INSTANCE, 28, 29, Double.class, "oilLevel");

    public final static Property<iAlert3OHSSystemStructure> oilWaterContent = new Property<>(__INSTANCE, 29, 30, Double.class, "oilWaterContent");

    public final static Property<iAlert3OHSSystemStructure> oilTemperature = new Property<>(__INSTANCE, 30, 31, Double.class, "oilTemperature");

    public final static Property<iAlert3OHSSystemStructure> oilDielectric = new Property<>(__INSTANCE, 31, 32, Double.class, "oilDielectric");

    public final static Property<iAlert3OHSSystemStructure> OHSBoardTemperature = new Property<>(__INSTANCE, 32, 33, Double.class, "OHSBoardTemperature");


    /**
     * The entries are listed in position order, so the property at position n sits at index n; for
     * example, id has position 3 and is at index 3. The unchecked warning is suppressed because
     * Java cannot create a generic array directly.
     */
    @SuppressWarnings("unchecked")
    public final static Property<iAlert3OHSSystemStructure>[] __ALL_PROPERTIES = new Property[]{
            ittlePacket,
            iAlertID,
            recordData,
            id,
            routeID,
            resultID,
            currentDate,
            lowOilLevelAlarmThreshold,
            lowOilLevelWarningThreshold,
            highOilLevelWarningThreshold,
            highOilLevelAlarmThreshold,
            RHAlarmThreshold,
            RHWarningThreshold,
            oilTemperatureAlarmThreshold,
            oilTemperatureWarningThreshold,
            oilDielectricAlarmThreshold,
            oilDielectricWarningThreshold,
            inLowOilLevelAlarm,
            inLowOilLevelWarning,
            inHighOilLevelWarning,
            inHighOilLevelAlarm,
            inRHWarning,
            inRHAlarm,
            inOilTempWarning,
            inOilTempAlarm,
            inFillMode,
            inOilDielectricAlarm,
            inOilDielectricWarning,
            oilLevel,
            oilWaterContent,
            oilTemperature,
            oilDielectric,
            OHSBoardTemperature
    };

    /**
     * An alias for id, so getIdProperty returns the same object as the id constant.
     */
    public final static Property<iAlert3OHSSystemStructure> __ID_PROPERTY = id;

    @Override
    public String getEntityName() {
        // A literal that must match __ENTITY_NAME; a change to one should be made to the other.
        return "iAlert3OHSSystemStructure";
    }

    @Override
    public Class<iAlert3OHSSystemStructure> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getDbName() {
        // Must match __DB_NAME, which names this entity in the database.
        return "iAlert3OHSSystemStructure";
    }

    @Override
    public Property<iAlert3OHSSystemStructure>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<iAlert3OHSSystemStructure> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<iAlert3OHSSystemStructure> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<iAlert3OHSSystemStructure> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public int getEntityId() {
        // Returns the literal 8, so it must be kept equal to __ENTITY_ID.
        return 8;
    }

    /**
     * Lets the database read an object's key without reflection.
     */
    static final class iAlert3OHSSystemStructureIdGetter implements IdGetter<iAlert3OHSSystemStructure> {
        @Override
        public long getId(iAlert3OHSSystemStructure object) {
            // Reads the id field directly, so that field must stay visible within this package. A
            // null object would throw NullPointerException here.
            return object.id;
        }
    }
}
