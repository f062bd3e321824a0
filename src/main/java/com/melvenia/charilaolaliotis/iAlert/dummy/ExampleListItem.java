/*
 * Represents one sensor in a list, built on ITTPeripheral. It holds the latest advertising packet,
 * battery record, counters, trend list and rate settings, and turns them into battery estimates,
 * status words, a status level, an alarm score, and the icon and colour to show. The advertising
 * packet drives most status methods: with no packet the status stays good and the alarm mode is
 * zero. Battery state is filled only when applyBatteryCalculation runs after the packet and
 * counters are set. Until then the result is null and the battery alarm reads false.
 */
package com.melvenia.charilaolaliotis.iAlert.dummy;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.charparser.ThresholdHighRecord;
import com.melvenia.charilaolaliotis.iAlert.charparser.ThresholdLowRecord;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.InitialDataCallBack;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.models.SensorIAlertBatteryCalculation;
import com.melvenia.charilaolaliotis.iAlert.peripheral.AdvertisingPacket;
import com.melvenia.charilaolaliotis.iAlert.record.BatteryRecord;
import com.melvenia.charilaolaliotis.iAlert.record.BatteryRecordV3;
import com.melvenia.charilaolaliotis.iAlert.record.TrendRecord;
import com.melvenia.iAlert.equipactivities.Hierarchy;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData;

import java.util.ArrayList;
import java.util.List;

public class ExampleListItem extends ITTPeripheral {
    private long runtime;
    private List<TrendRecord> alarmTrends;
    private List<TrendRecord> trends;

    private InitialDataCallBack.CountersRecord counters;
    private ThresholdLowRecord thresholdLowRecord;
    private ThresholdHighRecord thresholdHighRecord;
    private BatteryRecord batteryRecord;

    /**
     * Result of the last applyBatteryCalculation call; null until that method has run.
     */
    private SensorIAlertBatteryCalculation.SensorIAlertBatteryCalculationResult sensorIAlertBatteryCalculationResult;

    /**
     * Written by applyBatteryCalculation only when a calculation is available, so a failed
     * calculation keeps the previous value, which starts at 0.
     */
    private int batteryBricks;

    private AdvertisingPacket advertisingPacket;

    private int acquisitionRate;
    private int alarmWakeupRate;

    /**
     * The runtime value goes to the inherited setDate, and this constructor marks the item as an
     * iAlert2 sensor.
     */
    public ExampleListItem(String id, String name, long runtime) {
        super(id, name);
        this.setDate(runtime);
        this.sensorType = ITTPeripheral.SensorType.iAlert2;
    }

    /**
     * Items built from this name-and-id pair get sensor type Unknown.
     */
    public ExampleListItem(String name, String id) {
        super(name, id);
        this.sensorType=ITTPeripheral.SensorType.Unknown;
    }

    /**
     * The type becomes iAlert2 only for a non-null, non-empty id; otherwise the type the
     * superclass set is kept.
     */
    public ExampleListItem(String id, boolean addData) {
        super(id, addData);

        if( id != null && !id.isEmpty() ){
            this.sensorType = ITTPeripheral.SensorType.iAlert2;
        }
    }

    public AdvertisingPacket getAdvertisingPacket() {
        return advertisingPacket;
    }

    /**
     * Both the inherited packet field and this class's field are set, so superclass code and the
     * methods here read the same packet.
     */
    public void setAdvertisingPacket(AdvertisingPacket advertisingPacket) {
        this.packet = advertisingPacket;
        this.advertisingPacket = advertisingPacket;
    }

    /**
     * Three-state result: null when no packet is known, so callers must check for null before
     * unboxing.
     */
    public Boolean isiAlertV3() {
        return (this.advertisingPacket == null) ? null : this.advertisingPacket.isiAlertV3();
    }

    public BatteryRecord getBatteryRecord() {
        return batteryRecord;
    }

    public void setBatteryRecord(BatteryRecord batteryRecord) {
        this.batteryRecord = batteryRecord;
    }

    public void setCounters(InitialDataCallBack.CountersRecord counters) {
        this.counters=counters;
    }

    /**
     * Needs advertisingPacket and counters to be non-null, because the calculation dereferences
     * both; batteryRecord may be null.
     */
    public void applyBatteryCalculation() {
        sensorIAlertBatteryCalculationResult = calculateIAlertBattery(advertisingPacket, batteryRecord, counters);
        if( isBatteryCalculationIsAvailable() ) {
            setBatteryBricks(sensorIAlertBatteryCalculationResult.getBatteryBricks());
        }
    }

    private SensorIAlertBatteryCalculation.SensorIAlertBatteryCalculationResult calculateIAlertBattery(AdvertisingPacket advertisingPacket, BatteryRecord batteryRecord, InitialDataCallBack.CountersRecord counters) {
        int softwareVersion = advertisingPacket.getHardwareSoftwareRevision();
        // Taken from the counters' timestamp, and replaced by null further down when there is no
        // battery record.
        Integer runtime = counters.getTimestamp();

        // A missing battery record counts as zero connections and zero ffts.
        int connections = (batteryRecord == null ? 0 : batteryRecord.getConnections());
        int ffts = (batteryRecord == null ? 0 : batteryRecord.getFfts());

        long wakeups = 0;

        // Wake-ups are counted only for V3 packets that have a battery record; in every other case
        // they stay 0.
        if( batteryRecord != null && advertisingPacket.isiAlertV3()) {
            BatteryRecordV3 batteryRecordV3 = null;

            // A plain BatteryRecord is read again through a BatteryRecordV3 built from its raw
            // data and runtime, so the wake count can be read; this local view does not replace
            // the field.
            if(!(batteryRecord instanceof BatteryRecordV3)){
                batteryRecordV3 = new BatteryRecordV3(batteryRecord.getData(), batteryRecord.getRuntime());
            }
            else {
                batteryRecordV3 = (BatteryRecordV3)batteryRecord;
            }
            wakeups = batteryRecordV3.getDspWakeTimesCount();
        }

        double tempPeakRtcMv = advertisingPacket.getVoltage();
        double tempReading = advertisingPacket.getTemperature();

        // Without a battery record, the calculation receives a null runtime instead of the counter
        // timestamp.
        if( batteryRecord == null )
            runtime=null;

        SensorIAlertBatteryCalculation sensorIAlertBatteryCalculation = new SensorIAlertBatteryCalculation();

        SensorIAlertBatteryCalculation.SensorIAlertBatteryCalculationResult sensorIAlertBatteryCalculationResult = sensorIAlertBatteryCalculation.calculateIAlertBattery(softwareVersion, runtime, connections, ffts, wakeups, tempPeakRtcMv, tempReading);

        return sensorIAlertBatteryCalculationResult;
    }

    public void setBatteryBricks(int batteryBricks) {
        this.batteryBricks = batteryBricks;
    }

    public int getBatteryBricks() {
        return batteryBricks;
    }

    public SensorIAlertBatteryCalculation.SensorIAlertBatteryCalculationResult getSensorIAlertBatteryCalculationResult() {
        return sensorIAlertBatteryCalculationResult;
    }

    /**
     * False whenever no calculation result is available, so a missing or failed calculation never
     * raises a battery alarm.
     */
    public boolean isInBatteryAlarm() {
        return (isBatteryCalculationIsAvailable() && sensorIAlertBatteryCalculationResult.isInBatteryAlarm());
    }

    public boolean isBatteryCalculationIsAvailable() {
        return (sensorIAlertBatteryCalculationResult != null && sensorIAlertBatteryCalculationResult.isBatteryCalculationIsAvailable());
    }

    public List<TrendRecord> getTrends() {
        return trends;
    }

    public void setTrends(List<TrendRecord> trends) {
        this.trends = trends;
    }

    /**
     * Weights the runtime, connection, fft and (for V3) wake-up counters into one estimate and
     * maps it to 1–4 bricks, with the thresholds 645, 1230 and 1750. A counter above its cap
     * counts as 1 rather than its value.
     */
    private int calculateNumberOfBricks() {
        final Boolean iAlertV3 = isiAlertV3();

        // An unknown version, meaning no advertising packet, reports a full 4 bricks.
        if( iAlertV3 == null )
            return 4;

        if( ! iAlertV3 ){
            int runtime = (this.counters != null ? this.counters.getTimestamp() : 0);
            int connections = (this.batteryRecord != null ? this.batteryRecord.getConnections() : 0);
            int ffts = (this.batteryRecord != null ? this.batteryRecord.getFfts() : 0);
            // Example for a non-V3 sensor: runtime 100000, 500 connections and 300 ffts give 590 +
            // 220 + 132 = 942, which falls between 645 and 1230, so the result is 3. The caps
            // match the limits that hasCorruptedCounters treats as corrupt.
            double estimate = 0.0059 * (runtime > 315360 ? 1 : runtime) +
                    0.44 * (connections > 8760 ? 1 : connections) +
                    0.44 * (ffts > 2000 ? 1 : ffts);
            if (estimate < 645 ) {
                return 4;
            } else if (estimate < 1230)
                return 3;
            else if (estimate < 1750)
                return 2;
            else
                return 1;
        }
        else {
            int runtime = (this.counters != null ? this.counters.getTimestamp() : 0);
            int connections = (this.batteryRecord != null ? this.batteryRecord.getConnections() : 0);
            int ffts = (this.batteryRecord != null ? this.batteryRecord.getFfts() : 0);
            long wakeups = 0;

            if( this.batteryRecord != null ) {
                if( ! (this.batteryRecord instanceof BatteryRecordV3) ) {
                    // Unlike the battery calculation, this step replaces the field with the V3
                    // view, so later calls see a BatteryRecordV3.
                    this.batteryRecord = new BatteryRecordV3(this.batteryRecord.getData(), this.batteryRecord.getRuntime());
                }
                wakeups = ((BatteryRecordV3)this.batteryRecord).getDspWakeTimesCount();
            }

            // Example for V3: runtime 10000000, 1000 connections, 5000 wake-ups and 100 ffts give
            // 93.5 + 440 + 150 + 44 = 727.5, which gives 3 bricks.
            double estimate = 0.00000935 * (runtime > 157680000 ? 1 : runtime) +
                    0.44 * (connections > 14600 ? 1 : connections) +
                    0.03 * (wakeups > 80000 ? 1 : wakeups) +
                    0.44 * (ffts > 2000 ? 1 : ffts);

            if (estimate < 645 ) {
                return 4;
            } else if (estimate < 1230)
                return 3;
            else if (estimate < 1750)
                return 2;
            else
                return 1;
        }
    }

    /**
     * Returns true as soon as any counter exceeds the cap for its version: ffts 2000, timestamp
     * 315360 or 157680000, connections 8760 or 14600, and wake-ups 80000 for V3. An unknown
     * version always returns false.
     */
    public boolean hasCorruptedCounters() {

        Boolean iAlertV3 = isiAlertV3();

        if( iAlertV3 != null && ! iAlertV3 ){
            if( this.batteryRecord != null && this.batteryRecord.getFfts() > 2000 )
                return true;
            if( this.counters != null && this.counters.getTimestamp() > 315360 )
                return true;
            if( this.batteryRecord != null && this.batteryRecord.getConnections() > 8760 )
                return true;
        }

        if( iAlertV3 != null && iAlertV3 ){
            if( this.batteryRecord != null && this.batteryRecord.getFfts() > 2000 )
                return true;
            if( this.counters != null && this.counters.getTimestamp() > 157680000 )
                return true;
            if( this.batteryRecord != null && this.batteryRecord.getConnections() > 14600 )
                return true;
            if( this.batteryRecord != null ) {
                // older records carry no V3 layout, so read them through a V3 view
                BatteryRecordV3 batteryRecordV3 = (this.batteryRecord instanceof BatteryRecordV3)
                        ? (BatteryRecordV3)this.batteryRecord
                        : new BatteryRecordV3(this.batteryRecord.getData(), this.batteryRecord.getRuntime());
                if( batteryRecordV3.getDspWakeTimesCount() > 80000 )
                    return true;
            }
        }

        return false;
    }

    @Override
    public boolean hasConnectedOnce() {
        // Having a battery record stands for at least one past connection.
        return (this.batteryRecord != null);
    }

    @Override
    public String getStatusWord() {
        // Order of words: battery alarm, then active vibration and temperature alarms, then each
        // watch warning only when the matching alarm is not active. Last comes the most recent
        // past-alarm period only, for revision 4 or higher. With no words the result is the empty
        // string.
        ArrayList<String> words = new ArrayList<>();
        if( isInBatteryAlarm() )
            words.add(this.battery_title);
        if( this.advertisingPacket != null ) {
            // Only active vibration or temperature alarms clear this flag; a battery alarm does
            // not hide the past-alarm word.
            boolean good = true;
            if (this.advertisingPacket.isInVibrationAlarm()){
                words.add(this.vibration);
                good = false;
            }
            if (this.advertisingPacket.isInTemperatureAlarmMode()) {
                words.add(this.temperature);
                good = false;
            }
            if (this.advertisingPacket.isInTemperatureWatchMode() && ! this.advertisingPacket.isInTemperatureAlarmMode())
                words.add(this.temp_warning);
            if (this.advertisingPacket.isInVibrationWatchMode() && ! this.advertisingPacket.isInVibrationAlarm())
                words.add(this.vib_warniing);
            if( this.advertisingPacket.getHardwareSoftwareRevision() >= 4 && good ) {
                if( this.advertisingPacket.isInAlarmLast48Hrs() )
                    words.add(this.last_alarm_two_days);
                else if( this.advertisingPacket.isInAlarmLastWeek() )
                    words.add(this.last_alarm_week);
                else if( this.advertisingPacket.isInAlarmLastMonth() )
                    words.add(this.last_alarm_month);
            }
        }
        return (words.size() > 0 ? TextUtils.join(", ", words) : "");
    }

    @Override
    public ITTPeripheralStatus getStatus() {
        // Each later check overwrites the earlier ones, so Failure beats Attention, which beats
        // PastAlarm, which beats Good. Without a packet even a battery alarm leaves the status
        // Good.
        ITTPeripheralStatus deviceStatus = ITTPeripheralStatus.DeviceStatusGood;

        if( this.advertisingPacket != null ) {
            if (this.advertisingPacket.isInAlarmLast48Hrs() || this.advertisingPacket.isInAlarmLastWeek() || this.advertisingPacket.isInAlarmLastMonth())
                deviceStatus = ITTPeripheralStatus.DeviceStatusPastAlarm;
            if (this.advertisingPacket.isInTemperatureWatchMode() || this.advertisingPacket.isInVibrationWatchMode())
                deviceStatus = ITTPeripheralStatus.DeviceStatusAttention;
            if (isInBatteryAlarm() || this.advertisingPacket.isInVibrationAlarm() || this.advertisingPacket.isInTemperatureAlarmMode())
                deviceStatus = ITTPeripheralStatus.DeviceStatusFailure;
        }

        return deviceStatus;
    }

    @Override
    public int getAlarmMode() {
        // The score adds 10 for any active alarm, 2 for any watch mode, and 1 for a past alarm
        // unless a vibration or temperature alarm is active. Example: vibration alarm with
        // temperature watch and an alarm last week gives 10 + 2 = 12. A battery alarm with a past
        // alarm gives 10 + 1 = 11.
        if( this.advertisingPacket == null )
            return 0;

        int mode = 0;

        if( isInBatteryAlarm() || this.advertisingPacket.isInVibrationAlarm() || this.advertisingPacket.isInTemperatureAlarmMode() )
            mode += 10;
        if( this.advertisingPacket.isInTemperatureWatchMode() || this.advertisingPacket.isInVibrationWatchMode() )
            mode += 2;
        if( ( this.advertisingPacket.isInAlarmLast48Hrs() || this.advertisingPacket.isInAlarmLastWeek() || this.advertisingPacket.isInAlarmLastMonth() ) && !this.advertisingPacket.isInVibrationAlarm() && !this.advertisingPacket.isInTemperatureAlarmMode() )
            mode += 1;

        return mode;
    }

    @Override
    public int getStatusResourceImage(boolean selected) {
        // PastAlarm shares the icons of Good. Unknown and any other status fall back to the
        // warning or yellow icon, the same as Attention.
        int image = R.drawable.list_yellow_offline;

        ITTPeripheralStatus status = getStatus();
        if (status.ordinal() == ITTPeripheralStatus.DeviceStatusGood.ordinal()) {
            image = (selected ? R.drawable.normal : R.drawable.listgreenoffline);
        } else if (status.ordinal() == ITTPeripheralStatus.DeviceStatusPastAlarm.ordinal()) {
            image = (selected ? R.drawable.normal : R.drawable.listgreenoffline);
        } else if (status.ordinal() == ITTPeripheralStatus.DeviceStatusAttention.ordinal()) {
            image = (selected ? R.drawable.warning : R.drawable.list_yellow_offline);
        } else if (status.ordinal() == ITTPeripheralStatus.DeviceStatusFailure.ordinal()) {
            image = (selected ? R.drawable.alarm1 : R.drawable.listredoffline);
        } else if (status.ordinal() == ITTPeripheralStatus.DeviceStatusUknown.ordinal()) {
            image = (selected ? R.drawable.warning : R.drawable.list_yellow_offline);
        } else {
            image = (selected ? R.drawable.warning : R.drawable.list_yellow_offline);
        }

        return image;
    }

    @Override
    public Drawable getStatusResourceImageAsDrawable(boolean selected) {
        // Follows the same status-to-icon mapping as getStatusResourceImage, but returns the
        // drawables held in fields.
        Drawable image = this.list_yellow_offline;

        ITTPeripheralStatus status = getStatus();
        if (status.ordinal() == ITTPeripheralStatus.DeviceStatusGood.ordinal()) {
            image = (selected ? this.normal : this.listgreenoffline);
        } else if (status.ordinal() == ITTPeripheralStatus.DeviceStatusPastAlarm.ordinal()) {
            image = (selected ? this.normal : this.listgreenoffline);
        } else if (status.ordinal() == ITTPeripheralStatus.DeviceStatusAttention.ordinal()) {
            image = (selected ? this.warning : this.list_yellow_offline);
        } else if (status.ordinal() == ITTPeripheralStatus.DeviceStatusFailure.ordinal()) {
            image = (selected ? this.alarm1 : this.listredoffline);
        } else if (status.ordinal() == ITTPeripheralStatus.DeviceStatusUknown.ordinal()) {
            image = (selected ? this.warning : this.list_yellow_offline);
        } else {
            image = (selected ? this.warning : this.list_yellow_offline);
        }

        return image;
    }

    @Override
    public int getStatusLabelColor(boolean selected) {
        // An unselected item always gets the offline colour; a selected one gets
        // primary_dark_material_light only when Good and scan_red for every other status.
        if( ! selected )
            return this.scan_offline;

        int color = this.scan_red;
        ITTPeripheralStatus status = getStatus();
        if( status.ordinal() == ITTPeripheralStatus.DeviceStatusGood.ordinal() ){
            color = this.primary_dark_material_light;
        }
        else if( status.ordinal() == ITTPeripheralStatus.DeviceStatusPastAlarm.ordinal() ){
            color = this.scan_red;
        }
        else if( status.ordinal() == ITTPeripheralStatus.DeviceStatusAttention.ordinal() ){
            color = this.scan_red;
        }
        else if( status.ordinal() == ITTPeripheralStatus.DeviceStatusFailure.ordinal() ){
            color = this.scan_red;
        }
        else if( status.ordinal() == ITTPeripheralStatus.DeviceStatusUknown.ordinal() ){
            color = this.scan_red;
        }
        else{
            color = this.scan_red;
        }
        return color;
    }

    @Override
    public String getDescriptionOfHierarchyLocation() {
        ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset = this.getAsset();
        // The description stays empty when either the hierarchy or the asset is missing.
        Hierarchy hierarchy = Hierarchy.getHierarchy();
        String description = "";

        if( hierarchy != null && asset != null ){
            description = hierarchy.descriptionOfHierarchyLocation(asset.plant, asset.area, asset.zone);
        }

        return description;
    }

    public int getAcquisitionRate() {
        return acquisitionRate;
    }

    public int getAcquisitionRateInMinutes() {
        // The stored rate is twelve times the minute value, and integer division truncates: a
        // stored 30 reads as 2 minutes.
        return this.getAcquisitionRate() / 12;
    }

    public void setAcquisitionRate(int acquisitionRate) {
        this.acquisitionRate = acquisitionRate;
    }

    public void setAcquisitionRateInMinutes(int acquisitionRateInMinutes) {
        // Stores the value in the same twelve-per-minute scale that getAcquisitionRateInMinutes
        // divides back out.
        this.acquisitionRate = acquisitionRateInMinutes * 12;
    }

    public int getAlarmWakeupRate() {
        return alarmWakeupRate;
    }

    public int getAlarmWakeupRateInMinutes() {
        return this.getAlarmWakeupRate() / 12;
    }

    public void setAlarmWakeupRate(int alarmWakeupRate) {
        this.alarmWakeupRate = alarmWakeupRate;
    }

    public void setAlarmWakeupRateInMinutes(int alarmWakeupRateM) {
        // Same twelve-per-minute scale as the acquisition rate.
        this.alarmWakeupRate = alarmWakeupRateM*12;
    }

    /**
     * Estimates years as 1950 / (14500 / acquisition + 300 + 185 / alarm wake-up), with both
     * values in minutes, and the argument truncated to an int. Example: 60 and 5 give 1950 /
     * (241.67 + 300 + 37) ≈ 3.37 years. A zero input gives 0.
     */
    public float getEstimatedYearsForAcquisitionRateInMinutes(float acquisitionRateInMinutes) {
        if( acquisitionRateInMinutes == 0.0F || this.getAlarmWakeupRateInMinutes() == 0 )
            return 0.0F;

        int acqiuisitionRate = (int)acquisitionRateInMinutes;

        return 1950.0F / ( 14500.0F / acqiuisitionRate + 300.0F + 185.0F / (float)this.getAlarmWakeupRateInMinutes() );
    }

    /**
     * Same formula as getEstimatedYearsForAcquisitionRateInMinutes, but with the stored
     * acquisition rate and the given wake-up interval, truncated to an int; a zero input gives 0.
     */
    public float getEstimatedYearsForAlarmWakeupIntervalInMinutes(float alarmWakeupIntervalInMinutes) {
        if( this.getAcquisitionRateInMinutes() == 0 || alarmWakeupIntervalInMinutes == 0.0F )
            return 0.0F;

        int alarmWakeupRate = (int)alarmWakeupIntervalInMinutes;

        return 1950.0F / ( 14500.0F / (float)this.getAcquisitionRateInMinutes() + 300.0F + 185.0F / (float)alarmWakeupRate );
    }
}
