/*
 * Wraps a parsed ITTiAlert3SystemStructure and exposes its sensor readings, thresholds and
 * settings through getters that read from the wrapped structure on first call and keep the result
 * in a field of this class. An instance is built in one of two ways. The structure constructor
 * fills the inherited packet, iAlert ID, record data and date from a live structure. The no-arg
 * constructor is followed, once those inherited values are set, by setRecordFromDatabase, which
 * rebuilds the wrapped structure from them. Either way, the wrapped structure must exist before
 * any caching getter runs. The two threshold-record getters and the SensorOpenSpace getter combine
 * several cached values into new objects.
 */
package com.melvenia.charilaolaliotis.iAlert.iAlert3.data;

import com.melvenia.iAlert.equipactivities.SensorOpenSpace;
import com.melvenia.ialert.sensor.model.ITTAxialValues;
import com.melvenia.ialert.sensor.model.ITTFFTOption;
import com.melvenia.ialert.sensor.model.ITTLEPacket;
import com.melvenia.ialert.sensor.model.ITTiAlert3AdvertisingPacket;
import com.melvenia.ialert.sensor.model.ITTiAlert3Settings;
import com.melvenia.ialert.sensor.model.ITTiAlert3SystemStructure;

import java.util.Date;

public class iAlert3SystemStructure
    extends iAlert3ResponseRecord {
  /**
   * Route and result IDs are plain stored values. Unlike most other fields, they are never filled
   * from the wrapped structure, so they stay null until set by a caller.
   */
  public String routeID;
  public String resultID;

  public long id;
  /**
   * The protected axial and scalar fields below act as caches for the getters. A null field means
   * "not yet read", so a value assigned directly to a public field is returned instead of the
   * wrapped structure's value.
   */
  protected ITTAxialValues vibration;
  protected ITTAxialValues thresVibLow;
  protected ITTAxialValues thresVibHigh;
  protected ITTAxialValues grms;
  protected ITTAxialValues brms1;
  protected ITTAxialValues brms2;
  protected ITTAxialValues kurtosis;
  public Double temperature, thresTempLow, thresTempHigh;
  public Double voltage;
  public Double frms;
  public iAlert3ThresholdRecord thresholdLowRecord, thresholdHighRecord;
  public String tag;
  public Double band1ThresholdInIps;
  public Long startBand1;
  public Long stopBand1;
  public Double band2ThresholdInG;
  public Long startBand2;
  public Long stopBand2;
  public Double runMinInG;
  public Long runningThreshold;
  public Double runningThresholdSensitivityPercentage;
  public Integer runSpeedInRPM;
  public Integer statSpeedInRPM;
  public Date speedTimestampDate;

  public Long iAlertTimestamp;
  public Long unixTimestamp;
  public Long syncTimestamp;
  public Date currentDate;

  public Double runTimeInSeconds;
  public Double alarmTimeInSeconds;
  public Double acquisitionRateInSeconds;
  public Double alarmWakeupRateInSeconds;
  public Boolean inLowBandwidthSettingMode;
  public Boolean timeSyncDone;
  public Boolean isBaselineSet;
  public Boolean isWiredModeEnabled;
  public Boolean isEquipmentRunning;
  public Boolean isFluxDisabled;
  public Boolean isSetToHighResolutionRunSpeed;
  public Integer batteryBricks;
  public Long lastAlarmTimestamp;

  public Integer lowFftOptionId;
  public ITTFFTOption lowFftOption;

  public Integer highFftOptionId;
  public ITTFFTOption highFftOption;

  public Integer fluxFftOptionId;
  public ITTFFTOption fluxFftOption;
  public Boolean isSmartTrendEnabled;

  protected ITTAxialValues axialBaselineSum;
  protected ITTAxialValues axialLastAlarmCheckGRMS;
  protected ITTAxialValues axialVibeAlarmCheckThreshold;
  protected ITTAxialValues axialLastAlarmCheckVRMS;
  protected ITTAxialValues axialOffset;

  /**
   * Source for every caching getter. It is null after the no-arg constructor until
   * setRecordFromDatabase runs, and a getter called before that fails.
   */
  protected ITTiAlert3SystemStructure ittiAlert3SystemStructure;

  public Double temperatureOffset;
  public SensorOpenSpace sensorOpenSpace;

  public iAlert3SystemStructure() {
  }

  /**
   * The packet is stored first because the next line reads the iAlert ID from this.ittlePacket.
   * Swapping these two lines would dereference a packet that has not been set yet.
   */
  public iAlert3SystemStructure(ITTiAlert3SystemStructure ittiAlert3SystemStructure) {
    this.ittiAlert3SystemStructure = ittiAlert3SystemStructure;
    this.setIttlePacket( (ITTLEPacket) ittiAlert3SystemStructure.getPacketInterface());
    this.setiAlertID(this.ittlePacket.getiAlertID());
    this.setRecordData(ittiAlert3SystemStructure.getRecordData());
    this.setCurrentDate(ittiAlert3SystemStructure.getCurrentDate());
  }

  /**
   * Rebuilds the wrapped structure from the stored recordData, packet and currentDate, so those
   * must be set beforehand. The stored packet is cast to ITTiAlert3AdvertisingPacket, so any other
   * packet type throws ClassCastException. Fields already cached are not cleared by this call.
   */
  public void setRecordFromDatabase() {
    this.ittiAlert3SystemStructure = ITTiAlert3SystemStructure.recordWithData(this.recordData,
        (ITTiAlert3AdvertisingPacket) this.ittlePacket, this.currentDate);
  }

  public String getRouteID() {
    return this.routeID;
  }

  public void setRouteID(String routeID) {
    this.routeID = routeID;
  }

  public String getResultID() {
    return this.resultID;
  }

  public void setResultID(String resultID) {
    this.resultID = resultID;
  }

  /**
   * Caching pattern shared by most getters: the field is read from the wrapped structure only
   * while it is null. If the wrapped structure itself returns null, the field stays null and is
   * asked again on the next call.
   */
  public Long getiAlertTimestamp() {
    if (this.iAlertTimestamp == null) {
      this.iAlertTimestamp = this.ittiAlert3SystemStructure.getiAlertTimestamp();
    }
    return iAlertTimestamp;
  }

  public Date getCurrentDate() {
    return this.currentDate;
  }

  public void setCurrentDate(Date currentDate) {
    this.currentDate = currentDate;
  }

  public Long getUnixTimestamp() {
    if (this.unixTimestamp == null) {
      this.unixTimestamp = this.ittiAlert3SystemStructure.getUnixTimestamp();
    }
    return unixTimestamp;
  }

  public Long getSyncTimestamp() {
    if (this.syncTimestamp == null) {
      this.syncTimestamp = this.ittiAlert3SystemStructure.getSyncTimestamp();
    }
    return syncTimestamp;
  }

  public Double getRunTimeInSeconds() {
    if (this.runTimeInSeconds == null) {
      this.runTimeInSeconds = this.ittiAlert3SystemStructure.getRunTimeInSeconds();
    }
    return runTimeInSeconds;
  }

  public Double getAlarmTimeInSeconds() {
    if (this.alarmTimeInSeconds == null) {
      this.alarmTimeInSeconds = this.ittiAlert3SystemStructure.getAlarmTimeInSeconds();
    }
    return alarmTimeInSeconds;
  }

  public Double getAcquisitionRateInSeconds() {
    if (this.acquisitionRateInSeconds == null) {
      this.acquisitionRateInSeconds = this.ittiAlert3SystemStructure.getAcquisitionRateInSeconds();
    }
    return acquisitionRateInSeconds;
  }

  public Double getAlarmWakeupRateInSeconds() {
    if (this.alarmWakeupRateInSeconds == null) {
      this.alarmWakeupRateInSeconds = this.ittiAlert3SystemStructure.getAlarmWakeUpRateInSeconds();
    }
    return alarmWakeupRateInSeconds;
  }

  /**
   * The Boolean cache is unboxed to a primitive on return. The same holds for the other primitive
   * boolean getters below except isSmartTrendEnabled, so a null from the wrapped structure here
   * would throw NullPointerException.
   */
  public boolean isInLowBandwidthSettingMode() {
    if (this.inLowBandwidthSettingMode == null) {
      this.inLowBandwidthSettingMode = this.ittiAlert3SystemStructure.isInLowBandwidthSettingMode();
    }
    return inLowBandwidthSettingMode;
  }

  public boolean isTimeSyncDone() {
    if (this.timeSyncDone == null) {
      this.timeSyncDone = this.ittiAlert3SystemStructure.isTimeSyncDone();
    }
    return timeSyncDone;
  }

  public boolean isBaselineSet() {
    if (this.isBaselineSet == null) {
      this.isBaselineSet = this.ittiAlert3SystemStructure.isBaselineSet();
    }
    return isBaselineSet;
  }

  public boolean isWiredModeEnabled() {
    if (this.isWiredModeEnabled == null) {
      this.isWiredModeEnabled = this.ittiAlert3SystemStructure.isWiredModeEnabled();
    }
    return isWiredModeEnabled;
  }

  /**
   * Whether the wrapped structure reports any smart-trend value at all. A null there means the
   * setting is absent, as distinct from disabled.
   */
  public boolean isSmartTrendAvailable() {
    return this.ittiAlert3SystemStructure.isSmartTrendEnabled() != null;
  }

  /**
   * Absent is folded into false before caching, so this getter is the one boolean getter that
   * tolerates a null from the wrapped structure. Example: wrapped value null gives
   * isSmartTrendAvailable false, so false is cached and returned.
   */
  public boolean isSmartTrendEnabled() {
    if (this.isSmartTrendEnabled == null) {
      this.isSmartTrendEnabled = this.isSmartTrendAvailable() ? this.ittiAlert3SystemStructure.isSmartTrendEnabled().booleanValue() : false;
    }
    return this.isSmartTrendEnabled.booleanValue();
  }

  public boolean isEquipmentRunning() {
    if (this.isEquipmentRunning == null) {
      this.isEquipmentRunning = this.ittiAlert3SystemStructure.isEquipmentRunning();
    }
    return isEquipmentRunning;
  }

  public boolean isFluxDisabled() {
    if (this.isFluxDisabled == null) {
      this.isFluxDisabled = this.ittiAlert3SystemStructure.isFluxDisabled();
    }
    return isFluxDisabled;
  }

  public boolean isSetToHighResolutionRunSpeed() {
    if (this.isSetToHighResolutionRunSpeed == null) {
      this.isSetToHighResolutionRunSpeed = this.ittiAlert3SystemStructure.isSetToHighResolutionRunSpeed();
    }
    return isSetToHighResolutionRunSpeed;
  }

  /**
   * The cached value comes from getBatteryBarsFrom1To4 on the wrapped structure, so the field name
   * and the source method differ.
   */
  public Integer getBatteryBricks() {
    if (this.batteryBricks == null) {
      this.batteryBricks = this.ittiAlert3SystemStructure.getBatteryBarsFrom1To4();
    }
    return this.batteryBricks;
  }

  /**
   * Derived from the cached low FFT option rather than read directly. With no option, the ID stays
   * null and is recomputed on every call. The high and flux option ID getters follow the same
   * steps.
   */
  public Integer getLowFftOptionId() {
    if (this.lowFftOptionId == null) {
      this.lowFftOptionId = this.getLowFftOption() != null ? Integer.valueOf(
          this.getLowFftOption().getFftOptionId()) : null;
    }
    return this.lowFftOptionId;
  }

  public ITTFFTOption getLowFftOption() {
    if (this.lowFftOption == null) {
      this.lowFftOption = this.ittiAlert3SystemStructure.getLowFftOption();
    }
    return lowFftOption;
  }

  public Integer getHighFftOptionId() {
    if (this.highFftOptionId == null) {
      this.highFftOptionId = this.getHighFftOption() != null ? Integer.valueOf(
          this.getHighFftOption().getFftOptionId()) : null;
    }
    return this.highFftOptionId;
  }

  public ITTFFTOption getHighFftOption() {
    if (this.highFftOption == null) {
      this.highFftOption = this.ittiAlert3SystemStructure.getHighFftOption();
    }
    return highFftOption;
  }

  public Integer getFluxFftOptionId() {
    if (this.fluxFftOptionId == null) {
      this.fluxFftOptionId = this.getFluxFftOption() != null ? Integer.valueOf(
          this.getFluxFftOption().getFftOptionId()) : null;
    }
    return this.fluxFftOptionId;
  }

  public ITTFFTOption getFluxFftOption() {
    if (this.fluxFftOption == null) {
      this.fluxFftOption = this.ittiAlert3SystemStructure.getFluxFftOption();
    }
    return fluxFftOption;
  }

  protected ITTiAlert3Settings settings;

  /**
   * Settings are cached like the readings and feed getSensorOpenSpace below.
   */
  public ITTiAlert3Settings getSettings() {
    if (this.settings == null) {
      this.settings = this.ittiAlert3SystemStructure.getSettings();
    }
    return this.settings;
  }

  /**
   * Built from the settings only while the field is null. Once built, later changes to the
   * settings or the temperature offset are not reflected in this object.
   */
  public SensorOpenSpace getSensorOpenSpace() {
    if (this.sensorOpenSpace == null) {
      this.sensorOpenSpace = this.getSensorOpenSpaceFromSettings(this.getSettings());
    }
    return this.sensorOpenSpace;
  }

  /**
   * Copies position, the three orientation IDs, and the locked and claimed flags from the
   * settings. Both the settings and the temperature offset must be non-null, since each is
   * dereferenced here.
   */
  private SensorOpenSpace getSensorOpenSpaceFromSettings(ITTiAlert3Settings settings) {
    SensorOpenSpace sensorOpenSpace = new SensorOpenSpace();
    sensorOpenSpace.setPositionId(settings.getPosition());
    sensorOpenSpace.setOrientationTransformationOfXId(settings.getOrientationX());
    sensorOpenSpace.setOrientationTransformationOfYId(settings.getOrientationY());
    sensorOpenSpace.setOrientationTransformationOfZId(settings.getOrientationZ());
    // The offset is narrowed from double to float for SensorOpenSpace, so precision beyond float
    // is lost.
    sensorOpenSpace.setTemperatureOffset((float) this.getTemperatureOffset().doubleValue());
    sensorOpenSpace.setLocked(settings.getLocked());
    sensorOpenSpace.setClaimed(settings.getClaimed());
    return sensorOpenSpace;
  }

  public ITTAxialValues getVibration() {
    if (this.vibration == null) {
      this.vibration = this.ittiAlert3SystemStructure.getVibration();
    }
    return vibration;
  }

  public ITTAxialValues getThresVibHigh() {
    if (this.thresVibHigh == null) {
      this.thresVibHigh = this.ittiAlert3SystemStructure.getThresVibHigh();
    }
    return thresVibHigh;
  }

  public ITTAxialValues getThresVibLow() {
    if (this.thresVibLow == null) {
      this.thresVibLow = this.ittiAlert3SystemStructure.getThresVibLow();
    }
    return thresVibLow;
  }

  public Double getTemperature() {
    if (this.temperature == null) {
      this.temperature = this.ittiAlert3SystemStructure.getTemperature();
    }
    return temperature;
  }

  /**
   * Read by getSensorOpenSpaceFromSettings. A null result there throws when doubleValue is called.
   */
  public Double getTemperatureOffset() {
    if (this.temperatureOffset == null) {
      this.temperatureOffset = this.ittiAlert3SystemStructure.getTemperatureOffset();
    }
    return temperatureOffset;
  }

  public Double getThresTempHigh() {
    if (this.thresTempHigh == null) {
      this.thresTempHigh = this.ittiAlert3SystemStructure.getThresTempHigh();
    }
    return thresTempHigh;
  }

  public Double getThresTempLow() {
    if (this.thresTempLow == null) {
      this.thresTempLow = this.ittiAlert3SystemStructure.getThresTempLow();
    }
    return thresTempLow;
  }

  /**
   * Not a cache: every call rebuilds the record from the current cached values and overwrites the
   * public field. Anything assigned to thresholdHighRecord is replaced on the next call. The ID
   * comes from the inherited iAlertID field directly, not through a getter.
   */
  public iAlert3ThresholdRecord getThresholdHighRecord() {
    this.thresholdHighRecord = iAlert3ThresholdRecord.generateThresholdRecord(this.iAlertID, this.getThresVibHigh(),
        this.getThresTempHigh(), this.getBand1ThresholdInIps(), this.getBand2ThresholdInG());
    // Band bounds, smart-trend threshold and sensitivity percentage are copied onto the record
    // after creation. Both threshold records receive these same values.
    this.thresholdHighRecord.setStartBand1(this.getStartBand1());
    this.thresholdHighRecord.setStopBand1(this.getStopBand1());
    this.thresholdHighRecord.setStartBand2(this.getStartBand2());
    this.thresholdHighRecord.setStopBand2(this.getStopBand2());
    this.thresholdHighRecord.setSmartTrendThresholdInG(this.getRunMinInG());
    this.thresholdHighRecord.setRuntimeSensitivityThresholdInPercentage(this
        .getRunningThresholdSensitivityPercentage());
    return this.thresholdHighRecord;
  }

  /**
   * Mirrors getThresholdHighRecord but uses the low vibration and temperature thresholds. It
   * passes null for both band thresholds, so only the high record carries band threshold values.
   */
  public iAlert3ThresholdRecord getThresholdLowRecord() {
    this.thresholdLowRecord = iAlert3ThresholdRecord.generateThresholdRecord(this.iAlertID, this.getThresVibLow(),
        this.getThresTempLow(), null, null);
    this.thresholdLowRecord.setStartBand1(this.getStartBand1());
    this.thresholdLowRecord.setStopBand1(this.getStopBand1());
    this.thresholdLowRecord.setStartBand2(this.getStartBand2());
    this.thresholdLowRecord.setStopBand2(this.getStopBand2());
    this.thresholdLowRecord.setSmartTrendThresholdInG(this.getRunMinInG());
    this.thresholdLowRecord.setRuntimeSensitivityThresholdInPercentage(this
        .getRunningThresholdSensitivityPercentage());

    return this.thresholdLowRecord;
  }

  public ITTAxialValues getGrms() {
    if (this.grms == null) {
      this.grms = this.ittiAlert3SystemStructure.getGrms();
    }
    return grms;
  }

  public ITTAxialValues getBrms1() {
    if (this.brms1 == null) {
      this.brms1 = this.ittiAlert3SystemStructure.getBrms1();
    }
    return brms1;
  }

  /**
   * The band threshold getters here feed generateThresholdRecord in getThresholdHighRecord. The
   * start and stop getters feed both threshold records.
   */
  public Double getBand1ThresholdInIps() {
    if (this.band1ThresholdInIps == null) {
      this.band1ThresholdInIps = this.ittiAlert3SystemStructure.getBand1ThresholdInIps();
    }
    return band1ThresholdInIps;
  }

  public Long getStartBand1() {
    if (this.startBand1 == null) {
      this.startBand1 = this.ittiAlert3SystemStructure.getStartBand1();
    }
    return startBand1;
  }

  public Long getStopBand1() {
    if (this.stopBand1 == null) {
      this.stopBand1 = this.ittiAlert3SystemStructure.getStopBand1();
    }
    return stopBand1;
  }

  public ITTAxialValues getBrms2() {
    if (this.brms2 == null) {
      this.brms2 = this.ittiAlert3SystemStructure.getBrms2();
    }
    return brms2;
  }

  public Double getBand2ThresholdInG() {
    if (this.band2ThresholdInG == null) {
      this.band2ThresholdInG = this.ittiAlert3SystemStructure.getBand2ThresholdInG();
    }
    return band2ThresholdInG;
  }

  public Long getStartBand2() {
    if (this.startBand2 == null) {
      this.startBand2 = this.ittiAlert3SystemStructure.getStartBand2();
    }
    return startBand2;
  }

  public Long getStopBand2() {
    if (this.stopBand2 == null) {
      this.stopBand2 = this.ittiAlert3SystemStructure.getStopBand2();
    }
    return stopBand2;
  }

  public String getTag() {
    if (this.tag == null) {
      this.tag = this.ittiAlert3SystemStructure.getTag();
    }
    return tag;
  }

  /**
   * Cached from getBatteryVoltage on the wrapped structure.
   */
  public Double getVoltage() {
    if (this.voltage == null) {
      this.voltage = this.ittiAlert3SystemStructure.getBatteryVoltage();
    }
    return voltage;
  }

  public Double getFrms() {
    if (this.frms == null) {
      this.frms = this.ittiAlert3SystemStructure.getFrms();
    }
    return frms;
  }

  public ITTAxialValues getKurtosis() {
    if (this.kurtosis == null) {
      this.kurtosis = this.ittiAlert3SystemStructure.getKurtosis();
    }
    return kurtosis;
  }

  /**
   * Cached from getLastAlarmFFTTimestamp on the wrapped structure.
   */
  public Long getLastAlarmTimestamp() {
    if (this.lastAlarmTimestamp == null) {
      this.lastAlarmTimestamp = this.ittiAlert3SystemStructure.getLastAlarmFFTTimestamp();
    }
    return lastAlarmTimestamp;
  }

  /**
   * Copied onto both threshold records as their smart-trend threshold.
   */
  public Double getRunMinInG() {
    if (this.runMinInG == null) {
      this.runMinInG = this.ittiAlert3SystemStructure.getRunMinInG();
    }
    return this.runMinInG;
  }

  public Long getRunningThreshold() {
    if (this.runningThreshold == null) {
      this.runningThreshold = this.ittiAlert3SystemStructure.getRunningThreshold();
    }
    return runningThreshold;
  }

  /**
   * Copied onto both threshold records as their runtime sensitivity threshold.
   */
  public Double getRunningThresholdSensitivityPercentage() {
    if (this.runningThresholdSensitivityPercentage == null) {
      this.runningThresholdSensitivityPercentage = this.ittiAlert3SystemStructure.getRunningThresholdSensitivityPercentage();
    }
    return runningThresholdSensitivityPercentage;
  }

  public Integer getRunSpeedInRPM() {
    if (this.runSpeedInRPM == null) {
      this.runSpeedInRPM = this.ittiAlert3SystemStructure.getRunSpeedInRPM();
    }
    return runSpeedInRPM;
  }

  public Boolean isRunSpeedUnavailableDueToSensorInSufficientSignal() {
    //not cached in a field, asked every time.
    return this.ittiAlert3SystemStructure.isRunSpeedUnavailableDueToSensorInSufficientSignal();
  }

  /**
   * Cached in statSpeedInRPM, which is the field behind this getter despite the different name.
   */
  public Integer getSynchSpeedInRPM() {
    if (this.statSpeedInRPM == null) {
      this.statSpeedInRPM = this.ittiAlert3SystemStructure.getSynchSpeedInRPM();
    }
    return statSpeedInRPM;
  }

  /**
   * Reports whether the synch speed is unavailable for lack of sensor signal, returning the
   * wrapped structure's Boolean as is. The result is not cached, so repeated calls can reflect a
   * replaced wrapped structure.
   */
  public Boolean isSynchSpeedUnavailableDueToSensorInSufficientSignal() {
    return this.ittiAlert3SystemStructure.isSynchSpeedUnavailableDueToSensorInSufficientSignal();
  }

  /**
   * Cached like the other readings. It is read independently of the run and synch speed values, so
   * nothing here ties this date to either cached speed.
   */
  public Date getSpeedTimestampDate() {
    if (this.speedTimestampDate == null) {
      this.speedTimestampDate = this.ittiAlert3SystemStructure.getSpeedTimestampDate();
    }
    return speedTimestampDate;
  }

}
