/*
 * Writes iAlert3RouteDeviceSummary objects into an ObjectBox store. put first saves any new
 * targets of the four to-one relations, then streams the entity's properties to the native cursor
 * through a chain of collect calls. The first call is flagged PUT_FLAG_FIRST and the last is
 * flagged PUT_FLAG_COMPLETE, which returns the record id. Property ids are read once from the
 * iAlert3RouteDeviceSummary_ meta class, and a property id of 0 tells the native side to skip that
 * slot. After the write, the entity gets its id and store back and its trends list is saved, while
 * Factory builds one cursor per transaction and native handle.
 */
package com.melvenia.iAlert.routes;

import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3FFTTWFRecord;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3SystemStructure;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3TrendRecord;
import com.melvenia.charilaolaliotis.iAlert.peripheral.iAlert3VibrationAdvertisingPacket;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;
import io.objectbox.relation.ToOne;

import java.util.Date;

/**
 * Cursor class for {@link iAlert3RouteDeviceSummary}.
 */
@SuppressWarnings("unchecked")
public final class iAlert3RouteDeviceSummaryCursor extends Cursor<iAlert3RouteDeviceSummary> {
  /**
   * Reads the entity's id field for getId without reflection.
   */
  private static final iAlert3RouteDeviceSummary_.iAlert3RouteDeviceSummaryIdGetter ID_GETTER = iAlert3RouteDeviceSummary_.__ID_GETTER;

  /**
   * Each property id is cached once at class load and passed beside its value in the collect calls
   * below; a 0 in its place marks the property as absent for that put.
   */
  private static final int __ID_routeID = iAlert3RouteDeviceSummary_.routeID.id;

  private static final int __ID_resultID = iAlert3RouteDeviceSummary_.resultID.id;

  private static final int __ID_iAlertID = iAlert3RouteDeviceSummary_.iAlertID.id;

  private static final int __ID_id1 = iAlert3RouteDeviceSummary_.id1.id;

  private static final int __ID_iAlertTag = iAlert3RouteDeviceSummary_.iAlertTag.id;

  private static final int __ID_iAlertSerialNumber = iAlert3RouteDeviceSummary_.iAlertSerialNumber.id;

  private static final int __ID_serverSerialNumber = iAlert3RouteDeviceSummary_.serverSerialNumber.id;

  private static final int __ID_iAlertEquipmentType = iAlert3RouteDeviceSummary_.iAlertEquipmentType.id;

  private static final int __ID_iAlertRPM = iAlert3RouteDeviceSummary_.iAlertRPM.id;

  private static final int __ID_iAlertHP = iAlert3RouteDeviceSummary_.iAlertHP.id;

  private static final int __ID_lastTrendDate = iAlert3RouteDeviceSummary_.lastTrendDate.id;

  private static final int __ID_checkedStatus = iAlert3RouteDeviceSummary_.checkedStatus.id;

  private static final int __ID_downloadAction = iAlert3RouteDeviceSummary_.downloadAction.id;

  private static final int __ID_downloadActionTaken = iAlert3RouteDeviceSummary_.downloadActionTaken.id;

  private static final int __ID_locationDescription = iAlert3RouteDeviceSummary_.locationDescription.id;

  private static final int __ID_vrmsXAlarm = iAlert3RouteDeviceSummary_.vrmsXAlarm.id;

  private static final int __ID_vrmsYAlarm = iAlert3RouteDeviceSummary_.vrmsYAlarm.id;

  private static final int __ID_vrmsZAlarm = iAlert3RouteDeviceSummary_.vrmsZAlarm.id;

  private static final int __ID_tempAlarm = iAlert3RouteDeviceSummary_.tempAlarm.id;

  private static final int __ID_vrmsXWarn = iAlert3RouteDeviceSummary_.vrmsXWarn.id;

  private static final int __ID_vrmsYWarn = iAlert3RouteDeviceSummary_.vrmsYWarn.id;

  private static final int __ID_vrmsZWarn = iAlert3RouteDeviceSummary_.vrmsZWarn.id;

  private static final int __ID_tempWarn = iAlert3RouteDeviceSummary_.tempWarn.id;

  private static final int __ID_lastFFTDate = iAlert3RouteDeviceSummary_.lastFFTDate.id;

  private static final int __ID_advertisingPacketId = iAlert3RouteDeviceSummary_.advertisingPacketId.id;

  private static final int __ID_systemStructureId = iAlert3RouteDeviceSummary_.systemStructureId.id;

  private static final int __ID_fftRecordId = iAlert3RouteDeviceSummary_.fftRecordId.id;

  private static final int __ID_twfRecordId = iAlert3RouteDeviceSummary_.twfRecordId.id;

  /**
   * Maps the checked-status enum to the Integer it is stored as; put calls it only when the field
   * is non-null.
   */
  private final RouteDeviceSummary.ITTRouteCheckedStatusConverter checkedStatusConverter = new RouteDeviceSummary.ITTRouteCheckedStatusConverter();

  private final RouteDeviceSummary.ITTRouteDownloadActionConverter downloadActionConverter = new RouteDeviceSummary.ITTRouteDownloadActionConverter();

  /**
   * A separate instance of the same converter type, kept one per property, serves the
   * downloadActionTaken field.
   */
  private final RouteDeviceSummary.ITTRouteDownloadActionConverter downloadActionTakenConverter = new RouteDeviceSummary.ITTRouteDownloadActionConverter();

  public iAlert3RouteDeviceSummaryCursor(Transaction tx, long cursor, BoxStore boxStore) {
    // Passing the entity meta instance tells the base cursor which entity type and properties this
    // native cursor handles.
    super(tx, cursor, iAlert3RouteDeviceSummary_.__INSTANCE, boxStore);
  }

  @Override
  public long getId(iAlert3RouteDeviceSummary entity) {
    return ID_GETTER.getId(entity);
  }

  @Override
  public long put(iAlert3RouteDeviceSummary entity) {
    ToOne<iAlert3VibrationAdvertisingPacket> advertisingPacket = entity.advertisingPacket;
    // A target that must be written first is put through its own cursor in the same transaction,
    // so its id exists before the link is stored; finally closes the cursor even if the put
    // throws.
    if (advertisingPacket != null && advertisingPacket.internalRequiresPutTarget()) {
      Cursor<iAlert3VibrationAdvertisingPacket> targetCursor = getRelationTargetCursor(iAlert3VibrationAdvertisingPacket.class);
      try {
        advertisingPacket.internalPutTarget(targetCursor);
      } finally {
        targetCursor.close();
      }
    }
    ToOne<iAlert3SystemStructure> systemStructure = entity.systemStructure;
    if (systemStructure != null && systemStructure.internalRequiresPutTarget()) {
      Cursor<iAlert3SystemStructure> targetCursor = getRelationTargetCursor(iAlert3SystemStructure.class);
      try {
        systemStructure.internalPutTarget(targetCursor);
      } finally {
        targetCursor.close();
      }
    }
    // fftRecord and twfRecord share a target type but are checked separately, each with its own
    // short-lived cursor.
    ToOne<iAlert3FFTTWFRecord> fftRecord = entity.fftRecord;
    if (fftRecord != null && fftRecord.internalRequiresPutTarget()) {
      Cursor<iAlert3FFTTWFRecord> targetCursor = getRelationTargetCursor(iAlert3FFTTWFRecord.class);
      try {
        fftRecord.internalPutTarget(targetCursor);
      } finally {
        targetCursor.close();
      }
    }
    ToOne<iAlert3FFTTWFRecord> twfRecord = entity.twfRecord;
    if (twfRecord != null && twfRecord.internalRequiresPutTarget()) {
      Cursor<iAlert3FFTTWFRecord> targetCursor = getRelationTargetCursor(iAlert3FFTTWFRecord.class);
      try {
        twfRecord.internalPutTarget(targetCursor);
      } finally {
        targetCursor.close();
      }
    }
    String routeID = entity.routeID;
    // A null string yields property id 0, so the slot is skipped rather than stored; for example,
    // a null routeID makes __id1 0.
    int __id1 = routeID != null ? __ID_routeID : 0;
    String resultID = entity.resultID;
    int __id2 = resultID != null ? __ID_resultID : 0;
    String iAlertID = entity.iAlertID;
    int __id3 = iAlertID != null ? __ID_iAlertID : 0;
    String iAlertTag = entity.iAlertTag;
    int __id4 = iAlertTag != null ? __ID_iAlertTag : 0;
    // collect400000 takes four string slots; PUT_FLAG_FIRST opens a new record and the id argument
    // stays 0 until the final call.
    collect400000(cursor, 0, PUT_FLAG_FIRST, __id1, routeID, __id2, resultID, __id3, iAlertID, __id4, iAlertTag);
    String iAlertSerialNumber = entity.iAlertSerialNumber;
    int __id5 = iAlertSerialNumber != null ? __ID_iAlertSerialNumber : 0;
    String serverSerialNumber = entity.serverSerialNumber;
    int __id6 = serverSerialNumber != null ? __ID_serverSerialNumber : 0;
    String iAlertEquipmentType = entity.iAlertEquipmentType;
    int __id7 = iAlertEquipmentType != null ? __ID_iAlertEquipmentType : 0;
    String iAlertRPM = entity.iAlertRPM;
    int __id8 = iAlertRPM != null ? __ID_iAlertRPM : 0;
    // Flag 0 appends these values to the record opened by the first call.
    collect400000(cursor, 0, 0, __id5, iAlertSerialNumber, __id6, serverSerialNumber, __id7, iAlertEquipmentType, __id8, iAlertRPM);
    String iAlertHP = entity.iAlertHP;
    int __id9 = iAlertHP != null ? __ID_iAlertHP : 0;
    String locationDescription = entity.locationDescription;
    int __id10 = locationDescription != null ? __ID_locationDescription : 0;
    String vrmsXAlarm = entity.vrmsXAlarm;
    int __id11 = vrmsXAlarm != null ? __ID_vrmsXAlarm : 0;
    String vrmsYAlarm = entity.vrmsYAlarm;
    int __id12 = vrmsYAlarm != null ? __ID_vrmsYAlarm : 0;
    collect400000(cursor, 0, 0, __id9, iAlertHP, __id10, locationDescription, __id11, vrmsXAlarm, __id12, vrmsYAlarm);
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
    // Slots here are three strings (only two used), a byte array (unused), three longs (id1 and
    // two relation target ids), three ints (the converted enums), then an unused float and double;
    // each enum is converted only when its id is non-zero.
    collect313311(cursor, 0, 0, __id17, vrmsZWarn, __id18, tempWarn, 0, null, 0, null, __ID_id1, entity.id1, __ID_advertisingPacketId, entity.advertisingPacket.getTargetId(), __ID_systemStructureId, entity.systemStructure.getTargetId(), __id19, __id19 != 0 ? checkedStatusConverter.convertToDatabaseValue(checkedStatus).intValue() : 0, __id20, __id20 != 0 ? downloadActionConverter.convertToDatabaseValue(downloadAction).intValue() : 0, __id21, __id21 != 0 ? downloadActionTakenConverter.convertToDatabaseValue(downloadActionTaken).intValue() : 0, 0, 0, 0, 0);
    // Dates are stored as epoch milliseconds from getTime; a null date sends property id 0 and
    // value 0.
    Date lastTrendDate = entity.lastTrendDate;
    int __id22 = lastTrendDate != null ? __ID_lastTrendDate : 0;
    // Only the long slots are used here: the two record relation ids and lastTrendDate.
    collect313311(cursor, 0, 0, 0, null, 0, null, 0, null, 0, null, __ID_fftRecordId, entity.fftRecord.getTargetId(), __ID_twfRecordId, entity.twfRecord.getTargetId(), __id22, __id22 != 0 ? lastTrendDate.getTime() : 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    Date lastFFTDate = entity.lastFFTDate;
    int __id23 = lastFFTDate != null ? __ID_lastFFTDate : 0;
    // PUT_FLAG_COMPLETE ends the record and passing entity.id makes the native side insert a new
    // record when it is 0 or overwrite the existing one otherwise.
    long __assignedId = collect004000(cursor, entity.id, PUT_FLAG_COMPLETE, __id23, __id23 != 0 ? lastFFTDate.getTime() : 0, 0, 0, 0, 0, 0, 0);
    // Writing the id back makes the next put of this object update the same record instead of
    // inserting a copy.
    entity.id = __assignedId;
    attachEntity(entity);
    // The to-many trends changes are applied only after the owner has its id, since each link row
    // needs that id.
    checkApplyToManyToDb(entity.trends, iAlert3TrendRecord.class);
    return __assignedId;
  }

  private void attachEntity(iAlert3RouteDeviceSummary entity) {
    // boxStoreForEntities comes from the base cursor; setting it lets the entity's relations reach
    // the store later.
    entity.__boxStore = boxStoreForEntities;
  }

  /**
   * Builds a cursor for this entity bound to the given transaction and native cursor handle.
   */
  static final class Factory implements CursorFactory<iAlert3RouteDeviceSummary> {
    @Override
    public Cursor<iAlert3RouteDeviceSummary> createCursor(Transaction tx, long cursor,
        BoxStore boxStoreForEntities) {
      return new iAlert3RouteDeviceSummaryCursor(tx, cursor, boxStoreForEntities);
    }
  }
}
