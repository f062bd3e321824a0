/*
 * Describes the stored layout of iAlert3OHSAdvertisingPacket to the ObjectBox runtime: the
 * entity's name and numeric id, its Java class, the cursor factory, an id reader, and one Property
 * constant per persisted field. The runtime reaches these static values through the EntityInfo
 * getters on the shared __INSTANCE, while application code can use the Property constants to build
 * queries. The static fields reference each other, so their textual order matters: Java runs
 * static initializers top to bottom.
 */
package com.melvenia.charilaolaliotis.iAlert.peripheral;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/** ObjectBox properties of {@link iAlert3OHSAdvertisingPacket}. */
@SuppressWarnings("unused")
public final class iAlert3OHSAdvertisingPacket_ implements EntityInfo<iAlert3OHSAdvertisingPacket> {

  // @formatter:off
  public static final String __DB_NAME = "iAlert3OHSAdvertisingPacket";

  /**
   * Numeric entity id in the model. getEntityId returns the literal 7 instead of this constant, so
   * changing one without the other would make the two disagree.
   */
  public static final int __ENTITY_ID = 7;

  /**
   * Entity name; getEntityName and getDbName return the same text as literals, so a rename must
   * touch all three places.
   */
  public static final String __ENTITY_NAME = "iAlert3OHSAdvertisingPacket";

  public static final Class<iAlert3OHSAdvertisingPacket> __ENTITY_CLASS = iAlert3OHSAdvertisingPacket.class;

  /**
   * Factory the runtime uses to create cursors that read and write rows of this entity.
   */
  public static final CursorFactory<iAlert3OHSAdvertisingPacket> __CURSOR_FACTORY = new iAlert3OHSAdvertisingPacketCursor.Factory();

  /**
   * Shared reader that pulls the id out of an entity instance; see the nested class below.
   */
  static final iAlert3OHSAdvertisingPacketIdGetter __ID_GETTER = new iAlert3OHSAdvertisingPacketIdGetter();

  /**
   * This singleton must be created before any Property below, because each Property constructor
   * receives it. If it were declared after them, they would be built with null.
   */
  public static final iAlert3OHSAdvertisingPacket_ __INSTANCE = new iAlert3OHSAdvertisingPacket_();

  /**
   * Arguments are the entity info, the property's ordinal (its position in __ALL_PROPERTIES), its
   * model id, the Java type and the field name. Ordinals run 0 to 46 with no gaps.
   */
  public static final Property<iAlert3OHSAdvertisingPacket> iAlertID = new Property<>(__INSTANCE, 0, 1, String.class, "iAlertID");

  public static final Property<iAlert3OHSAdvertisingPacket> iAlertAddress = new Property<>(__INSTANCE, 1, 2, String.class, "iAlertAddress");

  /**
   * Byte-array properties store the packet payloads as raw bytes.
   */
  public static final Property<iAlert3OHSAdvertisingPacket> advertisingPacketData = new Property<>(__INSTANCE, 2, 3, byte[].class, "advertisingPacketData");

  public static final Property<iAlert3OHSAdvertisingPacket> responsePacketData = new Property<>(__INSTANCE, 3, 4, byte[].class, "responsePacketData");

  public static final Property<iAlert3OHSAdvertisingPacket> tag = new Property<>(__INSTANCE, 4, 5, String.class, "tag");

  /**
   * Boxed types such as Integer and Boolean let a field be stored as null, unlike the primitive
   * long fields.
   */
  public static final Property<iAlert3OHSAdvertisingPacket> hwSwRevision = new Property<>(__INSTANCE, 5, 6, Integer.class, "hwSwRevision");

  public static final Property<iAlert3OHSAdvertisingPacket> deviceType = new Property<>(__INSTANCE, 6, 7, Integer.class, "deviceType");

  public static final Property<iAlert3OHSAdvertisingPacket> isInBootloaderMode = new Property<>(__INSTANCE, 7, 8, Boolean.class, "isInBootloaderMode");

  /**
   * Declared as primitive long, so this value is never null; id below is also primitive.
   */
  public static final Property<iAlert3OHSAdvertisingPacket> timestamp = new Property<>(__INSTANCE, 8, 9, long.class, "timestamp");

  public static final Property<iAlert3OHSAdvertisingPacket> routeID = new Property<>(__INSTANCE, 9, 10, String.class, "routeID");

  public static final Property<iAlert3OHSAdvertisingPacket> resultID = new Property<>(__INSTANCE, 10, 11, String.class, "resultID");

  public static final Property<iAlert3OHSAdvertisingPacket> inLowBandwidthSettingMode = new Property<>(__INSTANCE, 11, 12, Boolean.class, "inLowBandwidthSettingMode");

  public static final Property<iAlert3OHSAdvertisingPacket> inAlarmMonth = new Property<>(__INSTANCE, 12, 13, Boolean.class, "inAlarmMonth");

  public static final Property<iAlert3OHSAdvertisingPacket> inAlarmWeek = new Property<>(__INSTANCE, 13, 14, Boolean.class, "inAlarmWeek");

  public static final Property<iAlert3OHSAdvertisingPacket> inAlarm2Days = new Property<>(__INSTANCE, 14, 15, Boolean.class, "inAlarm2Days");

  public static final Property<iAlert3OHSAdvertisingPacket> timeSyncDone = new Property<>(__INSTANCE, 15, 16, Boolean.class, "timeSyncDone");

  public static final Property<iAlert3OHSAdvertisingPacket> isBaselineSet = new Property<>(__INSTANCE, 16, 17, Boolean.class, "isBaselineSet");

  public static final Property<iAlert3OHSAdvertisingPacket> inBatteryAlarm = new Property<>(__INSTANCE, 17, 18, Boolean.class, "inBatteryAlarm");

  public static final Property<iAlert3OHSAdvertisingPacket> isWiredModeEnabled = new Property<>(__INSTANCE, 18, 19, Boolean.class, "isWiredModeEnabled");

  public static final Property<iAlert3OHSAdvertisingPacket> isSmartTrendEnabled = new Property<>(__INSTANCE, 19, 20, Boolean.class, "isSmartTrendEnabled");

  public static final Property<iAlert3OHSAdvertisingPacket> isEquipmentRunning = new Property<>(__INSTANCE, 20, 21, Boolean.class, "isEquipmentRunning");

  public static final Property<iAlert3OHSAdvertisingPacket> inTempAlarm = new Property<>(__INSTANCE, 21, 22, Boolean.class, "inTempAlarm");

  public static final Property<iAlert3OHSAdvertisingPacket> inTempWarning = new Property<>(__INSTANCE, 22, 23, Boolean.class, "inTempWarning");

  public static final Property<iAlert3OHSAdvertisingPacket> inBand1Alarm = new Property<>(__INSTANCE, 23, 24, Boolean.class, "inBand1Alarm");

  public static final Property<iAlert3OHSAdvertisingPacket> inBand2Alarm = new Property<>(__INSTANCE, 24, 25, Boolean.class, "inBand2Alarm");

  public static final Property<iAlert3OHSAdvertisingPacket> inVibAlarm = new Property<>(__INSTANCE, 25, 26, Boolean.class, "inVibAlarm");

  public static final Property<iAlert3OHSAdvertisingPacket> inVibWarning = new Property<>(__INSTANCE, 26, 27, Boolean.class, "inVibWarning");

  public static final Property<iAlert3OHSAdvertisingPacket> isFluxDisabled = new Property<>(__INSTANCE, 27, 28, Boolean.class, "isFluxDisabled");

  public static final Property<iAlert3OHSAdvertisingPacket> isSetToHighResolutionRunSpeed = new Property<>(__INSTANCE, 28, 29, Boolean.class, "isSetToHighResolutionRunSpeed");

  public static final Property<iAlert3OHSAdvertisingPacket> batteryBricks = new Property<>(__INSTANCE, 29, 30, Integer.class, "batteryBricks");

  /**
   * The extra true and "id" arguments mark this as the entity's id property, stored under the
   * column name "id".
   */
  public static final Property<iAlert3OHSAdvertisingPacket> id = new Property<>(__INSTANCE, 30, 31, long.class, "id", true, "id");

  public static final Property<iAlert3OHSAdvertisingPacket> inLowOilLevelAlarm = new Property<>(__INSTANCE, 31, 32, Boolean.class, "inLowOilLevelAlarm");

  public static final Property<iAlert3OHSAdvertisingPacket> inLowOilLevelWarning = new Property<>(__INSTANCE, 32, 33, Boolean.class, "inLowOilLevelWarning");

  public static final Property<iAlert3OHSAdvertisingPacket> inHighOilLevelWarning = new Property<>(__INSTANCE, 33, 34, Boolean.class, "inHighOilLevelWarning");

  public static final Property<iAlert3OHSAdvertisingPacket> inHighOilLevelAlarm = new Property<>(__INSTANCE, 34, 35, Boolean.class, "inHighOilLevelAlarm");

  public static final Property<iAlert3OHSAdvertisingPacket> inRHWarning = new Property<>(__INSTANCE, 35, 36, Boolean.class, "inRHWarning");

  public static final Property<iAlert3OHSAdvertisingPacket> inRHAlarm = new Property<>(__INSTANCE, 36, 37, Boolean.class, "inRHAlarm");

  public static final Property<iAlert3OHSAdvertisingPacket> inOilTempWarning = new Property<>(__INSTANCE, 37, 38, Boolean.class, "inOilTempWarning");

  public static final Property<iAlert3OHSAdvertisingPacket> inOilTempAlarm = new Property<>(__INSTANCE, 38, 39, Boolean.class, "inOilTempAlarm");

  public static final Property<iAlert3OHSAdvertisingPacket> inFillMode = new Property<>(__INSTANCE, 39, 40, Boolean.class, "inFillMode");

  public static final Property<iAlert3OHSAdvertisingPacket> inOilDielectricAlarm = new Property<>(__INSTANCE, 40, 41, Boolean.class, "inOilDielectricAlarm");

  public static final Property<iAlert3OHSAdvertisingPacket> inOilDielectricWarning = new Property<>(__INSTANCE, 41, 42, Boolean.class, "inOilDielectricWarning");

  /**
   * The model id here is 48, not ordinal plus one as for most neighbours (ordinal 42 would give
   * 43). Ordinal and model id are independent values, so neither can be derived from the other.
   */
  public static final Property<iAlert3OHSAdvertisingPacket> isOhsPresent = new Property<>(__INSTANCE, 42, 48, Boolean.class, "isOhsPresent");

  /**
   * The four oil measurements that follow are boxed Double, so a packet with no reading can
   * persist null.
   */
  public static final Property<iAlert3OHSAdvertisingPacket> oilLevel = new Property<>(__INSTANCE, 43, 44, Double.class, "oilLevel");

  public static final Property<iAlert3OHSAdvertisingPacket> oilWaterContent = new Property<>(__INSTANCE, 44, 45, Double.class, "oilWaterContent");

  public static final Property<iAlert3OHSAdvertisingPacket> oilTemperature = new Property<>(__INSTANCE, 45, 46, Double.class, "oilTemperature");

  public static final Property<iAlert3OHSAdvertisingPacket> oilDielectric = new Property<>(__INSTANCE, 46, 47, Double.class, "oilDielectric");

  /**
   * Holds every Property in ordinal order, so element i has ordinal i (for example, index 30 is
   * id). It must come after all the Property fields, or it would capture nulls.
   */
  @SuppressWarnings("unchecked")
  public static final Property<iAlert3OHSAdvertisingPacket>[] __ALL_PROPERTIES = new Property[]{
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
      isOhsPresent,
      oilLevel,
      oilWaterContent,
      oilTemperature,
      oilDielectric
  };

  /**
   * Alias of id, the property flagged as the key. It is declared after id so that it does not
   * capture null.
   */
  public static final Property<iAlert3OHSAdvertisingPacket> __ID_PROPERTY = id;
  // @formatter:on

  @Override
  public String getEntityName() {
    // Literal copy of __ENTITY_NAME.
    return "iAlert3OHSAdvertisingPacket";
  }

  @Override
  public int getEntityId() {
    // Literal copy of __ENTITY_ID.
    return 7;
  }

  @Override
  public Class<iAlert3OHSAdvertisingPacket> getEntityClass() {
    return __ENTITY_CLASS;
  }

  @Override
  public String getDbName() {
    // Literal copy of __DB_NAME.
    return "iAlert3OHSAdvertisingPacket";
  }

  @SuppressWarnings("unchecked")
  @Override
  public Property<iAlert3OHSAdvertisingPacket>[] getAllProperties() {
    // Returns the shared array itself, so a caller that writes into it changes what every other
    // caller sees.
    return __ALL_PROPERTIES;
  }

  @Override
  public Property<iAlert3OHSAdvertisingPacket> getIdProperty() {
    return __ID_PROPERTY;
  }

  @Override
  public IdGetter<iAlert3OHSAdvertisingPacket> getIdGetter() {
    // Returns the singleton reader created when the class was initialized.
    return __ID_GETTER;
  }

  @Override
  public CursorFactory<iAlert3OHSAdvertisingPacket> getCursorFactory() {
    // Returns the single factory instance shared by all cursors of this entity.
    return __CURSOR_FACTORY;
  }

  /**
   * Reads the key straight from the entity's id field, with no boxing and no null check on the
   * argument.
   */
  static final class iAlert3OHSAdvertisingPacketIdGetter implements IdGetter<iAlert3OHSAdvertisingPacket> {
    @Override
    public long getId(iAlert3OHSAdvertisingPacket object) {
      // An entity that has not been stored yet returns whatever its id field holds, which is 0 for
      // a freshly constructed object.
      return object.id;
    }
  }

}
