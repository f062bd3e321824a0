/*
 * Describes how iAlert3VibrationAdvertisingPacket is stored to the ObjectBox store through the
 * EntityInfo interface. It names the entity and lists its 34 properties with their ordinals,
 * property ids and Java types. It also hands out the cursor factory that moves values between
 * objects and the database, and the getter that reads each object's id. All the static fields are
 * built once, in declaration order. Every interface method returns one of those fields or a
 * matching literal.
 */
package com.melvenia.charilaolaliotis.iAlert.peripheral;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class iAlert3VibrationAdvertisingPacket_ implements EntityInfo<iAlert3VibrationAdvertisingPacket> {

    // Leave initial uppercase characters untouched for the following static fields:
    public static final String __DB_NAME = "iAlert3VibrationAdvertisingPacket";
    /**
     * Must stay equal to the literal 1 returned by getEntityId, because the two are not linked and
     * changing only one makes them disagree.
     */
    public static final int __ENTITY_ID = 1;
    public static final String __ENTITY_NAME = "iAlert3VibrationAdvertisingPacket";
    @Internal
    public static final Class<iAlert3VibrationAdvertisingPacket> __ENTITY_CLASS = iAlert3VibrationAdvertisingPacket.class;
    /** Converts entity properties to values and vice versa. */
    @Internal @SuppressWarnings("unchecked")
    public static final CursorFactory<iAlert3VibrationAdvertisingPacket> __CURSOR_FACTORY = new iAlert3VibrationAdvertisingPacketCursor.Factory();
    /**
     * A single stateless getter, returned by getIdGetter, that reads the id field straight from an
     * object.
     */
    @Internal
    static final iAlert3VibrationAdvertisingPacketIdGetter __ID_GETTER = new iAlert3VibrationAdvertisingPacketIdGetter();

    /**
     * Declared before the Property fields because static fields initialise in textual order; each
     * Property below receives __INSTANCE as its owner, and moving this line after them would hand
     * them null.
     */
    public final static iAlert3VibrationAdvertisingPacket_ __INSTANCE = new iAlert3VibrationAdvertisingPacket_();

    /**
     * The arguments are owner, ordinal, property id, Java type and name; the ordinal is the
     * entry's index in __ALL_PROPERTIES, here 0, while 18 is the property id, which is a separate
     * number.
     */
    public final static Property<iAlert3VibrationAdvertisingPacket> iAlertID = new Property<>(__INSTANCE, 0, 18, String.class, "iAlertID");
    public final static Property<iAlert3VibrationAdvertisingPacket> iAlertAddress = new Property<>(__INSTANCE, 1, 19, String.class, "iAlertAddress");
    /**
     * Stored as a raw byte array property, as is responsePacketData below.
     */
    public final static Property<iAlert3VibrationAdvertisingPacket> advertisingPacketData = new Property<>(__INSTANCE, 2, 20, byte[].class, "advertisingPacketData");
    public final static Property<iAlert3VibrationAdvertisingPacket> responsePacketData = new Property<>(__INSTANCE, 3, 21, byte[].class, "responsePacketData");
    public final static Property<iAlert3VibrationAdvertisingPacket> tag = new Property<>(__INSTANCE, 4, 22, String.class, "tag");
    /**
     * Integer and Boolean wrapper types let these properties hold null, unlike timestamp and id,
     * which use primitive long.
     */
    public final static Property<iAlert3VibrationAdvertisingPacket> hwSwRevision = new Property<>(__INSTANCE, 5, 23, Integer.class, "hwSwRevision");
    public final static Property<iAlert3VibrationAdvertisingPacket> deviceType = new Property<>(__INSTANCE, 6, 24, Integer.class, "deviceType");
    /**
     * Property ids do not follow declaration order: this entry has ordinal 7 but id 32, and
     * routeID and resultID take 33 and 34, so ids must not be renumbered to match positions.
     */
    public final static Property<iAlert3VibrationAdvertisingPacket> isInBootloaderMode = new Property<>(__INSTANCE, 7, 32, Boolean.class, "isInBootloaderMode");
    public final static Property<iAlert3VibrationAdvertisingPacket> timestamp = new Property<>(__INSTANCE, 8, 25, long.class, "timestamp");
    public final static Property<iAlert3VibrationAdvertisingPacket> routeID = new Property<>(__INSTANCE, 9, 33, String.class, "routeID");
    public final static Property<iAlert3VibrationAdvertisingPacket> resultID = new Property<>(__INSTANCE, 10, 34, String.class, "resultID");
    /**
     * The flag properties from here through inVibWarning take consecutive ids 2 to 17 while their
     * ordinals run from 11 to 26.
     */
    public final static Property<iAlert3VibrationAdvertisingPacket> inLowBandwidthSettingMode = new Property<>(__INSTANCE, 11, 2, Boolean.class, "inLowBandwidthSettingMode");
    public final static Property<iAlert3VibrationAdvertisingPacket> inAlarmMonth = new Property<>(__INSTANCE, 12, 3, Boolean.class, "inAlarmMonth");
    public final static Property<iAlert3VibrationAdvertisingPacket> inAlarmWeek = new Property<>(__INSTANCE, 13, 4, Boolean.class, "inAlarmWeek");
    public final static Property<iAlert3VibrationAdvertisingPacket> inAlarm2Days = new Property<>(__INSTANCE, 14, 5, Boolean.class, "inAlarm2Days");
    public final static Property<iAlert3VibrationAdvertisingPacket> timeSyncDone = new Property<>(__INSTANCE, 15, 6, Boolean.class, "timeSyncDone");
    public final static Property<iAlert3VibrationAdvertisingPacket> isBaselineSet = new Property<>(__INSTANCE, 16, 7, Boolean.class, "isBaselineSet");
    public final static Property<iAlert3VibrationAdvertisingPacket> inBatteryAlarm = new Property<>(__INSTANCE, 17, 8, Boolean.class, "inBatteryAlarm");
    public final static Property<iAlert3VibrationAdvertisingPacket> isWiredModeEnabled = new Property<>(__INSTANCE, 18, 9, Boolean.class, "isWiredModeEnabled");
    public final static Property<iAlert3VibrationAdvertisingPacket> isSmartTrendEnabled = new Property<>(__INSTANCE, 19, 10, Boolean.class, "isSmartTrendEnabled");
    public final static Property<iAlert3VibrationAdvertisingPacket> isEquipmentRunning = new Property<>(__INSTANCE, 20, 11, Boolean.class, "isEquipmentRunning");
    public final static Property<iAlert3VibrationAdvertisingPacket> inTempAlarm = new Property<>(__INSTANCE, 21, 12, Boolean.class, "inTempAlarm");
    public final static Property<iAlert3VibrationAdvertisingPacket> inTempWarning = new Property<>(__INSTANCE, 22, 13, Boolean.class, "inTempWarning");
    public final static Property<iAlert3VibrationAdvertisingPacket> inBand1Alarm = new Property<>(__INSTANCE, 23, 14, Boolean.class, "inBand1Alarm");
    public final static Property<iAlert3VibrationAdvertisingPacket> inBand2Alarm = new Property<>(__INSTANCE, 24, 15, Boolean.class, "inBand2Alarm");
    public final static Property<iAlert3VibrationAdvertisingPacket> inVibAlarm = new Property<>(__INSTANCE, 25, 16, Boolean.class, "inVibAlarm");
    public final static Property<iAlert3VibrationAdvertisingPacket> inVibWarning = new Property<>(__INSTANCE, 26, 17, Boolean.class, "inVibWarning");
    public final static Property<iAlert3VibrationAdvertisingPacket> isFluxDisabled = new Property<>(__INSTANCE, 27, 26, Boolean.class, "isFluxDisabled");
    public final static Property<iAlert3VibrationAdvertisingPacket> isSetToHighResolutionRunSpeed = new Property<>(__INSTANCE, 28, 27, Boolean.class, "isSetToHighResolutionRunSpeed");
    /**
     * batteryBricks has ordinal 29 and id 31, and the three FFT option entries after id use ids 28
     * to 30.
     */
    public final static Property<iAlert3VibrationAdvertisingPacket> batteryBricks = new Property<>(__INSTANCE, 29, 31, Integer.class, "batteryBricks");
    /**
     * The extra true and "id" arguments mark this as the id property with stored name id; it has
     * property id 1 and ordinal 30, and __ID_PROPERTY points at it.
     */
    public final static Property<iAlert3VibrationAdvertisingPacket> id = new Property<>(__INSTANCE, 30, 1, long.class, "id", true, "id");
    public final static Property<iAlert3VibrationAdvertisingPacket> lowFftOptionId = new Property<>(__INSTANCE, 31, 28, Integer.class, "lowFftOptionId");
    public final static Property<iAlert3VibrationAdvertisingPacket> highFftOptionId = new Property<>(__INSTANCE, 32, 29, Integer.class, "highFftOptionId");
    public final static Property<iAlert3VibrationAdvertisingPacket> fluxFftOptionId = new Property<>(__INSTANCE, 33, 30, Integer.class, "fluxFftOptionId");

    /**
     * Each entry's index must equal its ordinal, so index 0 is iAlertID and index 33 is
     * fluxFftOptionId.
     */
    @SuppressWarnings("unchecked")
    public final static Property<iAlert3VibrationAdvertisingPacket>[] __ALL_PROPERTIES = new Property[]{
            iAlertID,
            iAlertAddress,
            advertisingPacketData,
            responsePacketData,
            tag,
            hwSwRevision,
            deviceType,
            isInBootloaderMode,
            timestamp,
            routeID,
            resultID,
            inLowBandwidthSettingMode,
            inAlarmMonth,
            inAlarmWeek,
            inAlarm2Days,
            timeSyncDone,
            isBaselineSet,
            inBatteryAlarm,
            isWiredModeEnabled,
            isSmartTrendEnabled,
            isEquipmentRunning,
            inTempAlarm,
            inTempWarning,
            inBand1Alarm,
            inBand2Alarm,
            inVibAlarm,
            inVibWarning,
            isFluxDisabled,
            isSetToHighResolutionRunSpeed,
            batteryBricks,
            id,
            lowFftOptionId,
            highFftOptionId,
            fluxFftOptionId
    };

    /**
     * Aliases the id field and must be declared after it, or it would read null during static
     * initialisation.
     */
    public final static Property<iAlert3VibrationAdvertisingPacket> __ID_PROPERTY = id;

    @Override
    public String getEntityName() {
        // Returns the same text as __ENTITY_NAME, and getDbName below repeats __DB_NAME the same
        // way, so a rename must touch both the constant and the literal.
        return "iAlert3VibrationAdvertisingPacket";
    }

    @Override
    public Class<iAlert3VibrationAdvertisingPacket> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getDbName() {
        return "iAlert3VibrationAdvertisingPacket";
    }

    @Override
    public Property<iAlert3VibrationAdvertisingPacket>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<iAlert3VibrationAdvertisingPacket> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<iAlert3VibrationAdvertisingPacket> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<iAlert3VibrationAdvertisingPacket> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    @Internal
    public int getEntityId() {
        // Repeats __ENTITY_ID as a literal instead of reading the constant.
        return 1;
    }

    /**
     * Supplies ids by reading the entity's id field, so a null object makes the field access throw
     * NullPointerException.
     */
    @Internal
    static final class iAlert3VibrationAdvertisingPacketIdGetter implements IdGetter<iAlert3VibrationAdvertisingPacket> {
        @Override
        public long getId(iAlert3VibrationAdvertisingPacket object) {
            return object.id;
        }
    }
}
