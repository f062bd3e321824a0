/*
 * Models one iAlert3 sensor by merging up to two advertising packets (normal and bootloader) with
 * a system structure read from the device. It derives status text, a severity level, an alarm
 * bitmask, icons and label colours from whichever of these sources is chosen. mostRecentPacket
 * picks the newer packet by timestamp, and nearly every derived value goes through it. The packet
 * and system-structure setters each recompute batteryBricks, so the order of these calls decides
 * which source supplies it. Settings such as smart trend, flux and high-resolution run speed come
 * from the packet when it is newer than the system structure, otherwise from the structure.
 */
package com.melvenia.charilaolaliotis.iAlert.models;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.norreria.iAlert.R;
import com.melvenia.App;
import com.melvenia.charilaolaliotis.iAlert.ApplicationHelper;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3SystemStructure;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3TrendRecord;
import com.melvenia.charilaolaliotis.iAlert.peripheral.iAlert3AdvertisingPacket;
import com.melvenia.iAlert.equipactivities.Hierarchy;
import com.melvenia.iAlert.equipactivities.SensorOpenSpace;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData;
import com.melvenia.ialert.sensor.model.ITTiAlert3SystemStructure;

import java.util.ArrayList;

public class ITTiAlert3Sensor extends ITTPeripheral {

    /**
     * These strings are resolved from App.context when the class is first initialised, so
     * App.context must already be set before anything touches this class.
     */
    public static final String time_sync_needed = App.context.getResources().getString(R.string.time_sync_needed);
    public static final String over_the_air_update_needed = App.context.getResources().getString(R.string.over_the_air_update_needed);
    public static final String update_firmware_scan_screen_literal = App.context.getResources().getString(R.string.update_firmware_scan_screen_literal);
    public static final String update_mandatory_firmware_scan_screen_literal = App.context.getResources().getString(R.string.update_mandatory_firmware_scan_screen_literal);

    /**
     * Last packet received in normal mode; setAdvertisingPacket also copies it into the inherited
     * packet field.
     */
    private iAlert3AdvertisingPacket advertisingPacket;
    /**
     * Last packet received while the sensor runs its bootloader; when it is newer than
     * advertisingPacket the sensor counts as being in bootloader mode.
     */
    private iAlert3AdvertisingPacket bootloaderAdvertisingPacket;
    private iAlert3TrendRecord doTrendRecord;
    /**
     * Null until setSystemStructure receives a value; hasConnectedOnce and the
     * packet-versus-structure choice both depend on it.
     */
    private iAlert3SystemStructure systemStructure;
    /**
     * Both rates are held in seconds (the minute setters multiply by 60); batteryBricks is copied
     * from either a packet or the system structure by the setters.
     */
    private int acquisitionRate, alarmWakeupRate, batteryBricks;

    /**
     * The sensor type is fixed to iAlert3 here, and getSensorType later uses it for the firmware
     * version lookups.
     */
    public ITTiAlert3Sensor(String macAddress, String routerAddress, long date) {

        super(macAddress, routerAddress);
        setDate(date);
        sensorType = SensorType.iAlert3;

    }

    public iAlert3AdvertisingPacket getAdvertisingPacket() {
        return advertisingPacket;
    }

    public iAlert3AdvertisingPacket getBootloaderAdvertisingPacket() {
        return bootloaderAdvertisingPacket;
    }

    /**
     * Returns null only when both packets are null. Ties go to advertisingPacket because the
     * comparison is strict: with both timestamps at 1000 the normal packet is returned.
     */
    @Override
    public iAlert3AdvertisingPacket mostRecentPacket() {

        if (advertisingPacket == null) {

            return bootloaderAdvertisingPacket;

        } else if (bootloaderAdvertisingPacket == null) {

            return advertisingPacket;

        } else {

            if (bootloaderAdvertisingPacket.getTimestamp() > advertisingPacket.getTimestamp()) {

                return bootloaderAdvertisingPacket;
            } else {

                return advertisingPacket;
            }
        }
    }

    /**
     * Only the normal packet is mirrored into the inherited packet field. Battery bricks come from
     * mostRecentPacket, which may still be the bootloader packet if that one is newer; passing
     * null here requires a bootloader packet to exist, since the result is dereferenced.
     */
    public void setAdvertisingPacket(iAlert3AdvertisingPacket advertisingPacket) {
        this.packet = advertisingPacket;
        this.advertisingPacket = advertisingPacket;

        this.setBatteryBricks(mostRecentPacket().getBatteryBricks());
    }

    /**
     * Unlike setAdvertisingPacket, this leaves the inherited packet field untouched; battery
     * bricks are refreshed the same way and need at least one packet present.
     */
    public void setBootloaderAdvertisingPacket(iAlert3AdvertisingPacket bootloaderAdvertisingPacket) {
        this.bootloaderAdvertisingPacket = bootloaderAdvertisingPacket;
        this.setBatteryBricks(mostRecentPacket().getBatteryBricks());
    }

    public iAlert3TrendRecord getDoTrendRecord() {
        return doTrendRecord;
    }

    public void setDoTrendRecord(iAlert3TrendRecord doTrendRecord) {
        this.doTrendRecord = doTrendRecord;
    }

    public iAlert3SystemStructure getSystemStructure() {
        return systemStructure;
    }

    /**
     * Passing null clears the structure but returns early, leaving the rates and battery bricks at
     * their previous values. Open-space data is copied before that early return, and only for a
     * non-null structure.
     */
    public void setSystemStructure(iAlert3SystemStructure systemStructure) {
        this.systemStructure = systemStructure;
        if (systemStructure != null) {
            setSensorOpenSpace(systemStructure.getSensorOpenSpace());
        }

        if (systemStructure == null) { return; }

        // set acquisition and alarm wakeup rate from system structure
        this.setAcquisitionRate(systemStructure.getAcquisitionRateInSeconds().intValue());
        this.setAlarmWakeupRate(systemStructure.getAlarmWakeupRateInSeconds().intValue());

        // The packet wins only if it is more than 3 hours newer than the structure's current date.
        // For a structure dated 10:00, a packet at 12:00 loses (2 h), so the structure's bricks
        // are used; a packet at 13:30 wins.
        this.setBatteryBricks((isPacketTheMostRecent(3)) ? mostRecentPacket().getBatteryBricks() : systemStructure.getBatteryBricks().intValue());
    }

    public int getBatteryBricks() {
        return batteryBricks;
    }

    public void setBatteryBricks(int batteryBricks) {
        this.batteryBricks = batteryBricks;
    }

    /**
     * Reference comparison: true only when the bootloader packet exists and mostRecentPacket chose
     * it, i.e. it is strictly newer or the normal packet is null.
     */
    public boolean isInBootloaderMode() {

        return bootloaderAdvertisingPacket != null && mostRecentPacket() == bootloaderAdvertisingPacket;
    }

    /**
     * Walks every revision from current+1 up to the latest and returns MANDATORY at the first
     * mandatory one; otherwise the result is SUGGESTED if any step was suggested, else SILENT. For
     * current 5 and latest 8, revisions 6, 7 and 8 are checked. Unlike isOTAUpdateNeeded, it does
     * not guard against a null packet, so a packet must exist.
     */
    public ApplicationHelper.FirmwareImportance getMaxImportanceOfFirmwareUpdate() {

        iAlert3AdvertisingPacket recentPacket = mostRecentPacket();
        int currentRevision = recentPacket.getHardwareSoftwareRevision();
        int latestUpdate = ApplicationHelper.getMaxFirmwareVersion(this.getSensorType(), recentPacket);
        int diff = latestUpdate - currentRevision;
        ApplicationHelper.FirmwareImportance importance = ApplicationHelper.FirmwareImportance.SILENT;

        if (diff > 0) {

            for (int i = 1; i <= diff; i++) {
                ApplicationHelper.FirmwareImportance importanceOfFirmwareUpdate = ApplicationHelper.getImportanceOfFirmwareUpdate(this.getSensorType(), currentRevision + i);
                if (importanceOfFirmwareUpdate == ApplicationHelper.FirmwareImportance.MANDATORY) {
                    return ApplicationHelper.FirmwareImportance.MANDATORY;
                }
                if (importanceOfFirmwareUpdate == ApplicationHelper.FirmwareImportance.SUGGESTED) {
                    importance = ApplicationHelper.FirmwareImportance.SUGGESTED;
                }
            }
        }

        return importance;
    }

    /**
     * A missing packet means no update. An update is needed only when a newer revision exists and
     * at least one step up to it is not SILENT.
     */
    public boolean isOTAUpdateNeeded() {
        iAlert3AdvertisingPacket recentPacket = mostRecentPacket();
        if (recentPacket == null) return false;
        int latestUpdate = ApplicationHelper.getMaxFirmwareVersion(this.getSensorType(), recentPacket);
        int currentRevision = recentPacket.getHardwareSoftwareRevision();

        return currentRevision < latestUpdate && getMaxImportanceOfFirmwareUpdate() != ApplicationHelper.FirmwareImportance.SILENT;
    }

    /**
     * With no packet at all the sync counts as done, so sensors never heard from do not show the
     * time-sync status.
     */
    public boolean isTimeSyncDone() {
        iAlert3AdvertisingPacket packet = mostRecentPacket();
        return packet == null || packet.isTimeSyncDone();
    }

    public boolean isInBatteryAlarm() {
        iAlert3AdvertisingPacket packet = mostRecentPacket();
        return packet != null && packet.isInBatteryAlarm();
    }

    /**
     * Equivalent to mostRecentPacket() returning non-null.
     */
    public boolean isBatteryCalculationIsAvailable() {
        return (advertisingPacket != null || bootloaderAdvertisingPacket != null);
    }





    /**
     * Helper function to get the sensorOpenSpace or instantiate a new one
     */
    @Override
    public SensorOpenSpace getSensorOpenSpace() {
        // Created lazily so callers never get null; setSystemStructure replaces it with the
        // structure's instance.
        if (sensorOpenSpace == null) {
            sensorOpenSpace = new SensorOpenSpace();
        }
        return sensorOpenSpace;
    }





    /**
     * Checks if the most recent packet is latest by a specific number of hours
     *
     * @param hours number of hours the packet must be newer than the system structure date
     * @return true if the packet data should be preferred over the system structure data
     */
    private boolean isPacketTheMostRecent(long hours) {

        // if both packets are null we cannot reliably show any data from the sensors
        if (advertisingPacket == null && bootloaderAdvertisingPacket == null) return false;

        // if we don't have any system structure data, then we don't need to worry about getting data from it
        if (systemStructure == null) { return true; }

        // use the packet only if it is newer than the system structure date by more than the given hours
        return mostRecentPacket().getTimestamp() > systemStructure.getCurrentDate().getTime() + (hours * 3600 * 1000);
    }

    /**
     * Is Smart Trend Available for this peripheral
     *
     * @return true if smart trend is available
     */
    public boolean isSmartTrendAvailable() {

        // With zero hours the packet wins when it is strictly newer than the structure date, or
        // when no structure exists. With no packet, the structure is used if present, and false is
        // returned when both sources are missing.
        if (isPacketTheMostRecent(0)) {
            return mostRecentPacket().isSmartTrendAvailable();
        } else {
            if (systemStructure != null)
                return systemStructure.isSmartTrendAvailable();
            else
                return false;
        }
    }

    /**
     * Is Smart Trend Enabled for this peripheral
     *
     * @return true if smart trend is enabled
     */
    public boolean isSmartTrendEnabled() {

        // Same source choice as isSmartTrendAvailable: a strictly newer packet, then the system
        // structure, then false.
        if (isPacketTheMostRecent(0)) {
            return mostRecentPacket().isSmartTrendEnabled();
        } else {
            if (systemStructure != null)
                return systemStructure.isSmartTrendEnabled();
            else
                return false;
        }
    }

    public boolean isFluxDisabled() {
        // Same packet-versus-structure precedence as the smart trend getters.
        if (isPacketTheMostRecent(0)) {
            return mostRecentPacket().isFluxDisabled();
        } else {
            if (systemStructure != null)
                return systemStructure.isFluxDisabled();
            else
                return false;
        }
    }

    public boolean isSetToHighResolutionRunSpeed() {
        // Same packet-versus-structure precedence as the smart trend getters.
        if (isPacketTheMostRecent(0)) {
            return mostRecentPacket().isSetToHighResolutionRunSpeed();
        } else {
            if (systemStructure != null)
                return systemStructure.isSetToHighResolutionRunSpeed();
            else
                return false;
        }
    }

    @Override
    public boolean hasConnectedOnce() {
        // True once a non-null system structure has been set; setting null makes it false again.
        return systemStructure != null;
    }

    public int getAcquisitionRate() {
        return acquisitionRate;
    }

    public float getAcquisitionRateInMinutes() {
        // Float division keeps fractions: 90 seconds gives 1.5 minutes.
        return ((float) this.getAcquisitionRate() / 60);
    }

    public void setAcquisitionRate(int acquisitionWakeupRate) {
        this.acquisitionRate = acquisitionWakeupRate;
    }

    public void setAcquisitionRateInMinutes(int acquisitionWakeupInMinutes) {
        // Stores seconds: 15 minutes becomes 900.
        this.acquisitionRate = (acquisitionWakeupInMinutes * 60);
    }

    public int getAlarmWakeupRate() {
        return alarmWakeupRate;
    }

    public float getAlarmWakeupRateInMinutes() {
        return ((float) this.getAlarmWakeupRate() / 60);
    }

    public void setAlarmWakeupRate(int alarmWakeupRate) {
        this.alarmWakeupRate = alarmWakeupRate;
    }

    public void setAlarmWakeupRateInMinutes(int alarmWakeupRateInMinutes) {
        this.alarmWakeupRate = (alarmWakeupRateInMinutes * 60);
    }


    /**
     * Pairs the given acquisition rate with the stored alarm wake-up rate. A zero in either
     * returns 0 without calling the estimator. Days are truncated to int before dividing, so 800.7
     * days gives 800 / 365 ≈ 2.19 years.
     */
    public float getEstimatedYearsForAcquisitionRateInMinutes(float acquisitionRateInMinutes) {
        if (acquisitionRateInMinutes == 0 || this.getAlarmWakeupRateInMinutes() == 0) return 0;
        int days = ITTiAlert3SystemStructure.getEstimatedBatteryLifeInDays(acquisitionRateInMinutes, this.getAlarmWakeupRateInMinutes()).intValue();
        return (float) days / 365;
    }

    /**
     * Mirror of the method above: the given alarm interval is paired with the stored acquisition
     * rate, with the same zero guard and truncation.
     */
    public float getEstimatedYearsForAlarmWakeupIntervalInMinutes(float alarmWakeupRateInMinutes) {
        if ((this.getAcquisitionRateInMinutes() == 0 || alarmWakeupRateInMinutes == 0)) return 0;
        int days = ITTiAlert3SystemStructure.getEstimatedBatteryLifeInDays(this.getAcquisitionRateInMinutes(), alarmWakeupRateInMinutes).intValue();
        return (float) days / 365;
    }



    //***************************************************
	// Status word, status and resource image getters
	//***************************************************

    @Override
    public String getStatusWord() {

        // The branches are exclusive and checked in priority order: bootloader, pending firmware
        // update, missing time sync, then live alarm state. The battery alarm always comes first
        // in the list. An empty list yields "", and otherwise the entries are joined with ", ".
        ArrayList<String> statuses = new ArrayList<String>();

        if (isInBootloaderMode()) {

            // add the battery alarm regardless of anything else
            if (isInBatteryAlarm()) {
                statuses.add(battery_title);
            }

            statuses.add(over_the_air_update_needed);

        } else if (isOTAUpdateNeeded()) {

            // add the battery alarm regardless of anything else
            if (isInBatteryAlarm()) {

                statuses.add(battery_title);
            }

            // isOTAUpdateNeeded already excluded SILENT, so anything other than SUGGESTED here
            // means the mandatory literal.
            statuses.add(getMaxImportanceOfFirmwareUpdate() == ApplicationHelper.FirmwareImportance.SUGGESTED ? update_firmware_scan_screen_literal : update_mandatory_firmware_scan_screen_literal);

        } else if (!isTimeSyncDone()) {

            // add the battery alarm regardless of anything else
            if (isInBatteryAlarm()) {
                statuses.add(battery_title);
            }

            statuses.add(time_sync_needed);


        } else {

            // add the battery alarm regardless of anything else
            if (isInBatteryAlarm()) {
                statuses.add(battery_title);
            }

            iAlert3AdvertisingPacket packet = mostRecentPacket();

            if (packet != null) {

                // Past alarms are listed only when no vibration or temperature alarm is active,
                // and then only the shortest matching window (48 h, then week, then month). Each
                // warning is also suppressed while its matching alarm is active.
                boolean canShowPastAlarms = true;

                if (packet.isInVibAlarm()) {
                    statuses.add(vibration);
                    canShowPastAlarms = false;
                }

                if (packet.isInTempAlarm()) {
                    statuses.add(temperature);
                    canShowPastAlarms = false;
                }

                if (packet.isInTempWarning() && packet.isInTempAlarm() == false) {
                    statuses.add(temp_warning);
                }

                if (packet.isInVibWarning() && packet.isInVibAlarm() == false) {
                    statuses.add(vib_warniing);
                }

                if (canShowPastAlarms) {
                    if (packet.isInAlarmLast48Hrs()) {
                        statuses.add(last_alarm_two_days);
                    } else if (packet.isInAlarmLastWeek()) {
                        statuses.add(last_alarm_week);
                    } else if (packet.isInAlarmLastMonth()) {
                        statuses.add(last_alarm_month);
                    }
                }
            }
        }

        return statuses.size() > 0 ? TextUtils.join(", ", statuses) : "";
    }

    @Override
    public ITTPeripheralStatus getStatus() {

        // The checks run in rising severity and each later one overwrites the result, so Failure
        // beats Attention, which beats PastAlarm. No packet leaves the status at Good.
        ITTPeripheralStatus status = ITTPeripheralStatus.DeviceStatusGood;
        iAlert3AdvertisingPacket packet = mostRecentPacket();

        if (packet != null) {

            if (packet.isInAlarmLast48Hrs() || packet.isInAlarmLastWeek() || packet.isInAlarmLastMonth()) {
                status = ITTPeripheralStatus.DeviceStatusPastAlarm;
            }

            if (packet.isInTempWarning() || packet.isInVibWarning()) {
                status = ITTPeripheralStatus.DeviceStatusAttention;
            }

            if (isInBatteryAlarm() || packet.isInVibAlarm() || packet.isInTempAlarm()) {
                status = ITTPeripheralStatus.DeviceStatusFailure;
            }
        }

        return status;
    }

    /**
     * The masks are added, not ORed. The values keep the sums distinct: a temperature warning plus
     * a past alarm with no active alarm gives 2 + 1 = 3, and a failure with a warning gives 12.
     */
    final static int LAST_48HOURS_ALARM_MASK = 1;
    final static int POSSIBLE_FAILURE_MASK = 2;
    final static int FAILURE_MASK = 10;

    @Override
    public int getAlarmMode() {
        iAlert3AdvertisingPacket packet = mostRecentPacket();
        if (packet == null) {
            return 0;
        }

        // With no active vibration or temperature alarm, a battery alarm alongside a past alarm
        // still adds both, giving 10 + 1 = 11.
        int alarmModes = 0;

        if (isInBatteryAlarm() || packet.isInVibAlarm() || packet.isInTempAlarm()) {
            alarmModes += FAILURE_MASK;
        }

        if (packet.isInTempWarning() || packet.isInVibWarning()) {
            alarmModes += POSSIBLE_FAILURE_MASK;
        }

        if (packet.isInAlarmLast48Hrs() || packet.isInAlarmLastWeek() || packet.isInAlarmLastMonth()) {
            if (!packet.isInVibAlarm() && !packet.isInTempAlarm()) {
                alarmModes += LAST_48HOURS_ALARM_MASK;
            }
        }

        return alarmModes;
    }

    @Override
    public int getStatusResourceImage(boolean isOnline) {

        // Good and PastAlarm share the green icons, Failure alone gets the red ones, and
        // Attention, Unknown and any other value share the yellow ones.
        ITTPeripheralStatus status = getStatus();
        int statusResource;

        if (status.ordinal() == ITTPeripheralStatus.DeviceStatusGood.ordinal()) {

            statusResource = (isOnline) ? R.drawable.normal : R.drawable.listgreenoffline;

        } else if (status.ordinal() == ITTPeripheralStatus.DeviceStatusPastAlarm.ordinal()) {

            statusResource = (isOnline) ? R.drawable.normal : R.drawable.listgreenoffline;

        } else if (status.ordinal() == ITTPeripheralStatus.DeviceStatusAttention.ordinal()) {

            statusResource = (isOnline) ? R.drawable.warning : R.drawable.list_yellow_offline;

        } else if (status.ordinal() == ITTPeripheralStatus.DeviceStatusFailure.ordinal()) {

            statusResource = (isOnline) ? R.drawable.alarm1 : R.drawable.listredoffline;

        } else if (status.ordinal() == ITTPeripheralStatus.DeviceStatusUknown.ordinal()) {

            statusResource = (isOnline) ? R.drawable.warning : R.drawable.list_yellow_offline;

        } else {

            statusResource = (isOnline) ? R.drawable.warning : R.drawable.list_yellow_offline;

        }

        return statusResource;
    }

    @Override
    public Drawable getStatusResourceImageAsDrawable(boolean isOnline) {

        // Same mapping as getStatusResourceImage, but using the inherited Drawable fields; the two
        // methods must be changed together.
        ITTPeripheralStatus status = getStatus();
        Drawable statusDrawable;

        if (status.ordinal() == ITTPeripheralStatus.DeviceStatusGood.ordinal()) {

            statusDrawable = (isOnline) ? normal : listgreenoffline;

        } else if (status.ordinal() == ITTPeripheralStatus.DeviceStatusPastAlarm.ordinal()) {

            statusDrawable = (isOnline) ? normal : listgreenoffline;

        } else if (status.ordinal() == ITTPeripheralStatus.DeviceStatusAttention.ordinal()) {

            statusDrawable = (isOnline) ? warning : list_yellow_offline;

        } else if (status.ordinal() == ITTPeripheralStatus.DeviceStatusFailure.ordinal()) {

            statusDrawable = (isOnline) ? alarm1 : listredoffline;

        } else if (status.ordinal() == ITTPeripheralStatus.DeviceStatusUknown.ordinal()) {

            statusDrawable = (isOnline) ? warning : list_yellow_offline;

        } else {

            statusDrawable = (isOnline) ? warning : list_yellow_offline;
        }

        return statusDrawable;
    }

    @Override
    public int getStatusLabelColor(boolean isOnline) {

        // Offline always gets scan_offline, whatever the status.
        if (isOnline == false) return scan_offline;

        // Any pending bootloader, firmware update or time sync makes the label red. Otherwise only
        // Good gets primary_dark_material_light, and every other status is red.
        if (isInBootloaderMode() == false && isOTAUpdateNeeded() == false && isTimeSyncDone() == true) {

            ITTPeripheralStatus status = getStatus();
            int statusColor;

            if (status.ordinal() == ITTPeripheralStatus.DeviceStatusGood.ordinal()) {

                statusColor = primary_dark_material_light;

            } else if (status.ordinal() == ITTPeripheralStatus.DeviceStatusPastAlarm.ordinal()) {

                statusColor = scan_red;

            } else if (status.ordinal() == ITTPeripheralStatus.DeviceStatusAttention.ordinal()) {

                statusColor = scan_red;

            } else if (status.ordinal() == ITTPeripheralStatus.DeviceStatusFailure.ordinal()) {

                statusColor = scan_red;

            } else if (status.ordinal() == ITTPeripheralStatus.DeviceStatusUknown.ordinal()) {

                statusColor = scan_red;

            } else {

                statusColor = scan_red;
            }

            return statusColor;

        } else return scan_red;
    }

    @Override
    public String getDescriptionOfHierarchyLocation() {
        // Returns "" when either the Hierarchy singleton or the asset is absent. The asset's
        // plant, area and zone are unboxed with intValue, so they must be non-null.
        ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset = getAsset();
        Hierarchy hierarchy = Hierarchy.getHierarchy();
        if(hierarchy == null || asset == null) return "";
        else return hierarchy.descriptionOfHierarchyLocation(asset.plant.intValue(), asset.area.intValue(), asset.zone.intValue());
    }
}
