/*
 * Route summary for one pressure sensor that turns itself into a map and works out a status from
 * its advertising packet. The inherited identity and route fields are written alongside the
 * optional packet, thresholds and trend CSV. The packet also drives getDeviceSummaryStatus, whose
 * checks run in a fixed order of priority.
 */
package com.melvenia.iAlert.routes;

import com.melvenia.charilaolaliotis.iAlert.charparser.PressureSensorThresholds;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.peripheral.PressureAdvertisingPacket;
import com.melvenia.charilaolaliotis.iAlert.record.PressureTrendRecord;

import java.util.ArrayList;
import java.util.HashMap;

 public class PressureRouteDeviceSummary extends RouteDeviceSummary {
  private static String PRESSURE_THRESHOLDS = "thresholds";
  private PressureAdvertisingPacket advertisingPacket;
  private PressureSensorThresholds thresholds;
  private ArrayList<PressureTrendRecord> trends;

  public PressureRouteDeviceSummary(String tag) {
  super(tag, ITTPeripheral.SensorType.PressureSensor);
}

  public PressureAdvertisingPacket getPressureAdvertisingPacket() {
  return advertisingPacket;
}

  public void setPressureAdvertisingPacket(PressureAdvertisingPacket advertisingPacket) {
    this.advertisingPacket = advertisingPacket;
  }

  public PressureSensorThresholds getThresholds() {
  return thresholds;
}

  public void setThresholds(PressureSensorThresholds thresholds) {
    this.thresholds = thresholds;
  }

  public ArrayList<PressureTrendRecord> getPressureTrends() {
  return trends;
}

  public void setPressureTrends(ArrayList<PressureTrendRecord> trends) {
    this.trends = trends;
  }

  @Override
  public HashMap toJSONDictionary() {
  HashMap map = new HashMap();
  map.put(IALERT_ID,this.iAlertID);
  map.put(IALERT_EQUIP_TYPE,this.iAlertEquipmentType);
  map.put(IALERT_TAG,this.iAlertTag);
  // Enums are written as ordinals, so reordering the enums behind these fields changes the output
  // values.
  map.put(CHECKED_STATUS,this.checkedStatus.ordinal());
  // A missing date is sent as "0" rather than left out; a present date is sent as its epoch
  // milliseconds in string form.
  if(lastTrendDate != null)
  {
    map.put(LAST_TREND_DATE,String.valueOf(lastTrendDate.getTime()));
  } else {
    map.put(LAST_TREND_DATE,String.valueOf(0));
  }
  map.put(DOWNLOAD_ACTION,this.downloadAction.ordinal());
  map.put(DOWNLOAD_ACTION_TAKEN,this.downloadActionTaken.ordinal());
  map.put(SERVER_SERIAL_NUMBER,this.serverSerialNumber);
  if(this.advertisingPacket != null)
    map.put(ADVERTISING_PACKET,this.advertisingPacket.toDictionary());
  if(this.thresholds != null)
    map.put(PRESSURE_THRESHOLDS,this.thresholds.toDictionary());
  // Skipped devices carry no trend CSV, even when trends are loaded.
  if(this.getCheckedStatus().ordinal() != ITTRouteCheckedStatus.kRouteCheckedStatusSkipped.ordinal() && this.trends != null)
  {
    map.put("trendsCSV",DBHelper.getInstance().generateRoutesPressureTrendsCSV(this.trends,this.iAlertID));
  }
  map.put(IALERT_HP,this.iAlertHP);
  map.put(IALERT_RPM,this.iAlertRPM);
  return map;
}

  @Override
  public ITTDeviceSummaryStatus getDeviceSummaryStatus() {
  if(this.checkedStatus.ordinal() == ITTRouteCheckedStatus.kRouteCheckedStatusSkipped.ordinal())
  {
    return ITTDeviceSummaryStatus.kRouteSummaryStatusSkipped;
  }

  // This check must stay ahead of the alarm tests and of hasBeenInAlarm, because both dereference
  // the packet.
  if (advertisingPacket == null) {
    return ITTDeviceSummaryStatus.kRouteSummaryStatusNormal;
  }

  if (advertisingPacket.isInPressureHighAlarm() || advertisingPacket.isInPressureLowAlarm() || advertisingPacket.isInTemperatureHighAlarm() || advertisingPacket.isInTemperatureLowAlarm()) {
    return ITTDeviceSummaryStatus.kRouteSummaryStatusAlarm;
  }

  if (advertisingPacket.isInPressureHighWarn() || advertisingPacket.isInPressureLowWarn() || advertisingPacket.isInTemperatureHighWarn() || advertisingPacket.isInTemperatureLowWarn()) {
    return ITTDeviceSummaryStatus.kRouteSummaryStatusWarning;
  }

  if(this.hasBeenInAlarm())
  {
    return ITTDeviceSummaryStatus.kRouteSummaryStatusLastAlarm;
  }

  return ITTDeviceSummaryStatus.kRouteSummaryStatusNormal;
}

  @Override
  public boolean hasBeenInAlarm() {
  // Needs a packet to be set; returns true if any of the 48-hour, week or month alarm flags is
  // set.
  return advertisingPacket.isInAlarmLast48Hrs() || advertisingPacket.isInAlarmLastWeek() || advertisingPacket.isInAlarmLastMonth();
}
}
