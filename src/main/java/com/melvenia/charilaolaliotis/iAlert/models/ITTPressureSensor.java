/*
 * Models a wireless pressure sensor whose status is read entirely from the most recent
 * PressureAdvertisingPacket stored through setAdvertisingPacket. getStatus ranks the packet's
 * flags into one status, and the icon, drawable and label-colour methods each map that status to a
 * resource. getStatusWord and getAlarmMode read the same flags separately, giving a comma-joined
 * message list and a numeric severity score. When no packet has been set, every status method
 * falls back to its "good" or empty result. The nested ITTPressureSensorType reads series, range
 * and connection out of fixed character positions in an ASCII part number.
 */
package com.melvenia.charilaolaliotis.iAlert.models;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.charparser.PressureSensorThresholds;
import com.melvenia.charilaolaliotis.iAlert.peripheral.PressureAdvertisingPacket;
import com.melvenia.charilaolaliotis.iAlert.record.PressureTrendRecord;
import com.melvenia.iAlert.equipactivities.Hierarchy;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ITTPressureSensor extends ITTPeripheral {
    private PressureAdvertisingPacket advertisingPacket;

    private ITTPressureSensorType pressureSensorType;

    /**
     * Marks the instance as a pressure sensor; the two-argument constructor below leaves
     * sensorType as the superclass set it.
     */
    public ITTPressureSensor(String deviceID, String serialNumber, long installDate) {
        super(deviceID, serialNumber);
        setDate(installDate);
        this.sensorType = SensorType.PressureSensor;
    }

    public ITTPressureSensor(String deviceID, String serialNumber) {
        super(deviceID, serialNumber);
    }

    public PressureAdvertisingPacket getAdvertisingPacket() {
        return advertisingPacket;
    }

    /**
     * Writes the packet both to the inherited packet field and to the typed field, so superclass
     * code and the status methods in this class see the same packet.
     */
    public void setAdvertisingPacket(PressureAdvertisingPacket advertisingPacket) {
        this.packet = advertisingPacket;
        this.advertisingPacket = advertisingPacket;
    }

    /**
     * The sensor type is set only for a non-null, non-empty ID, so an instance restored with a
     * blank ID keeps whatever type the superclass assigned.
     */
    public ITTPressureSensor(String deviceID, boolean isRestoredFromCache) {
        super(deviceID, isRestoredFromCache);

        if (deviceID != null && !deviceID.isEmpty()) {
            this.sensorType = SensorType.PressureSensor;
        }
    }

    public ITTPressureSensorType getPressureSensorType() {
        return pressureSensorType;
    }

    public void setPressureSensorType(ITTPressureSensorType pressureSensorType) {
        this.pressureSensorType = pressureSensorType;
    }

    // MARK: Overriding ITTPeripheral functions

    @Override
    public String getStatusWord() {
        // Active alarms come first, then warnings, each in a fixed order; historic-alarm text is
        // added only when no pressure or temperature condition is active.
        ArrayList<String> errors = new ArrayList<String>();

        if (advertisingPacket != null)
        {
            if (advertisingPacket.isInBatteryAlarm())
                errors.add(battery_title);

            // A battery alarm does not clear isNormal, so a packet with a battery alarm and an
            // alarm in the last week yields both the battery text and the last-week text.
            boolean isNormal = true;

            if (advertisingPacket.isInPressureHighAlarm()) {
                errors.add(pressure_high);
                isNormal = false;
            }

            if (advertisingPacket.isInPressureLowAlarm()) {
                errors.add(pressure_low);
                isNormal = false;
            }

            if (advertisingPacket.isInTemperatureHighAlarm()) {
                errors.add(temperature_high);
                isNormal = false;
            }

            if (advertisingPacket.isInTemperatureLowAlarm()) {
                errors.add(temperature_low);
                isNormal = false;
            }

            if (advertisingPacket.isInPressureHighWarn()) {
                errors.add(pressure_high_warn);
                isNormal = false;
            }

            if (advertisingPacket.isInPressureLowWarn()) {
                errors.add(pressure_low_warn);
                isNormal = false;
            }

            if (advertisingPacket.isInTemperatureHighWarn()) {
                errors.add(temperature_high_warn);
                isNormal = false;
            }

            if (advertisingPacket.isInTemperatureLowWarn()) {
                errors.add(temperature_low_warn);
                isNormal = false;
            }

            // Only the most recent historic period is reported: 48 hours takes precedence over
            // week, and week over month.
            if (isNormal) {
                if (advertisingPacket.isInAlarmLast48Hrs()) {
                    errors.add(last_alarm_two_days);
                } else if (advertisingPacket.isInAlarmLastWeek()) {
                    errors.add(last_alarm_week);
                } else if (advertisingPacket.isInAlarmLastMonth()) {
                    errors.add(last_alarm_month);
                }
            }
        }

        return errors.size() > 0 ? TextUtils.join(", ", errors) : "";
    }

    @Override
    public ITTPeripheralStatus getStatus() {
        // Each later check overwrites the earlier one, so the precedence is Failure over Attention
        // over PastAlarm over Good; for example, a packet with a low-pressure warning and a
        // battery alarm gives Failure.
        ITTPeripheralStatus status = ITTPeripheralStatus.DeviceStatusGood;

        if (advertisingPacket != null) {
            if ( advertisingPacket.isInAlarmLast48Hrs() ||
                    advertisingPacket.isInAlarmLastWeek() ||
                    advertisingPacket.isInAlarmLastMonth()) {
                status = ITTPeripheralStatus.DeviceStatusPastAlarm;
            }

            if ( advertisingPacket.isInPressureHighWarn() ||
                    advertisingPacket.isInPressureLowWarn() ||
                    advertisingPacket.isInTemperatureHighWarn() ||
                    advertisingPacket.isInTemperatureLowWarn()) {
                status = ITTPeripheralStatus.DeviceStatusAttention;
            }

            if ( advertisingPacket.isInBatteryAlarm() ||
                    advertisingPacket.isInPressureHighAlarm() ||
                    advertisingPacket.isInPressureLowAlarm() ||
                    advertisingPacket.isInTemperatureHighAlarm() ||
                    advertisingPacket.isInTemperatureLowAlarm()) {
                status = ITTPeripheralStatus.DeviceStatusFailure;
            }
        }

        return status;
    }

    @Override
    public int getAlarmMode() {
        // The score adds 10 for any active alarm, 2 for any warning and 1 for a past alarm; for
        // example, a high-pressure warning plus an alarm in the last 48 hours scores 2 + 1 = 3.
        if (advertisingPacket == null) {
            return 0;
        }

        int mode = 0;

        if ( advertisingPacket.isInBatteryAlarm() ||
                advertisingPacket.isInPressureHighAlarm() ||
                advertisingPacket.isInPressureLowAlarm() ||
                advertisingPacket.isInTemperatureHighAlarm() ||
                advertisingPacket.isInTemperatureLowAlarm()) {
            mode += 10;
        }

        if ( advertisingPacket.isInPressureHighWarn() ||
                advertisingPacket.isInPressureLowWarn() ||
                advertisingPacket.isInTemperatureHighWarn() ||
                advertisingPacket.isInTemperatureLowWarn()) {
            mode += 2;
        }

        // The past-alarm point is suppressed only by an active pressure or temperature alarm, not
        // by a battery alarm, so a battery alarm plus a past alarm scores 10 + 1 = 11.
        if ((advertisingPacket.isInAlarmLast48Hrs() || advertisingPacket.isInAlarmLastWeek() || advertisingPacket.isInAlarmLastMonth()) &&
                (!advertisingPacket.isInPressureHighAlarm() && !advertisingPacket.isInPressureLowAlarm() && !advertisingPacket.isInTemperatureHighAlarm() && !advertisingPacket.isInTemperatureLowAlarm())) {
            mode++;
        }

        return mode;
    }

    @Override
    public int getStatusResourceImage(boolean bigImage) {
        // Good and PastAlarm share the green images, while Unknown and any unlisted status fall
        // through to the yellow warning images.
        ITTPeripheralStatus status = getStatus();

        if (status.ordinal() == ITTPeripheralStatus.DeviceStatusGood.ordinal()) {
            return bigImage ? R.drawable.normal : R.drawable.listgreenoffline;
        }

        if (status.ordinal() == ITTPeripheralStatus.DeviceStatusPastAlarm.ordinal()) {
            return bigImage ? R.drawable.normal : R.drawable.listgreenoffline;
        }

        if (status.ordinal() == ITTPeripheralStatus.DeviceStatusAttention.ordinal()) {
            return bigImage ? R.drawable.warning : R.drawable.list_yellow_offline;
        }

        if (status.ordinal() == ITTPeripheralStatus.DeviceStatusFailure.ordinal()) {
            return bigImage ? R.drawable.alarm1 : R.drawable.listredoffline;
        }

        if (status.ordinal() == ITTPeripheralStatus.DeviceStatusUknown.ordinal()) {
            return bigImage ? R.drawable.warning : R.drawable.list_yellow_offline;
        }

        return  bigImage ? R.drawable.warning : R.drawable.list_yellow_offline;
    }

    @Override
    public Drawable getStatusResourceImageAsDrawable(boolean isSelected) {
        // Follows the same status-to-image mapping as getStatusResourceImage, but returns Drawable
        // fields instead of resource IDs.
        ITTPeripheralStatus status = getStatus();

        if (status.ordinal() == ITTPeripheralStatus.DeviceStatusGood.ordinal()) {
            return isSelected ? normal : listgreenoffline;
        }

        if (status.ordinal() == ITTPeripheralStatus.DeviceStatusPastAlarm.ordinal()) {
            return isSelected ? normal : listgreenoffline;
        }

        if (status.ordinal() == ITTPeripheralStatus.DeviceStatusAttention.ordinal()) {
            return isSelected ? warning : list_yellow_offline;
        }

        if (status.ordinal() == ITTPeripheralStatus.DeviceStatusFailure.ordinal()) {
            return isSelected ? alarm1 : listredoffline;
        }

        if (status.ordinal() == ITTPeripheralStatus.DeviceStatusUknown.ordinal()) {
            return isSelected ? warning : list_yellow_offline;
        }

        return  isSelected ? warning : list_yellow_offline;
    }

    @Override
    public int getStatusLabelColor(boolean isOnline)
    {
        // Offline takes priority, so an offline sensor gets the offline colour whatever its
        // status; when online, only Good gets the non-red colour.
        if (!isOnline) {
            return scan_offline;
        }

        ITTPeripheralStatus status = getStatus();

        if (status.ordinal() == ITTPeripheralStatus.DeviceStatusGood.ordinal()) {
            return primary_dark_material_light;
        }

        if (status.ordinal() == ITTPeripheralStatus.DeviceStatusPastAlarm.ordinal()) {
            return scan_red;
        }

        if (status.ordinal() == ITTPeripheralStatus.DeviceStatusAttention.ordinal()) {
            return scan_red;
        }

        if (status.ordinal() == ITTPeripheralStatus.DeviceStatusFailure.ordinal()) {
            return scan_red;
        }

        if (status.ordinal() == ITTPeripheralStatus.DeviceStatusUknown.ordinal()) {
            return scan_red;
        }

        return scan_red;
    }

    @Override
    public String getDescriptionOfHierarchyLocation() {
        // Both the asset and the shared hierarchy must be present; otherwise an empty string is
        // returned instead of a location.
        ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset = getAsset();
        Hierarchy hierarchy = Hierarchy.getHierarchy();
        if (hierarchy != null && asset != null)
            return hierarchy.descriptionOfHierarchyLocation(asset.plant.intValue(), asset.area.intValue(), asset.zone.intValue());
        return "";

    }

    // MARK : Setters / Getters

    public int getAcquisitionRateInMinutes() {
        // The stored rate counts 12 units per minute and integer division truncates, so a stored
        // value of 30 reads back as 2 minutes.
        return getAcquisitionRate() / 12;
    }

    public void setAcquisitionRateInMinutes(int minutes) {
        // Converts minutes into the stored unit: 5 minutes is stored as 60.
        acquisitionRate = minutes * 12;
    }

    private int acquisitionRate;

    public int getAcquisitionRate() {
        return acquisitionRate;
    }

    public void setAcquisitionRate(int acquisitionRate) {
        this.acquisitionRate = acquisitionRate;
    }

    private int runtime;

    private PressureSensorThresholds thresholds;

    private List<PressureTrendRecord> trends;
    private List<PressureTrendRecord> alarmTrends;

    public float getEstimatedYearsForAcquisitionRateInMinutes(float minutes) {
        return 2.0f;
    }

    @Override
    public boolean hasConnectedOnce() {
        return true;
    }

    /**
     * Wraps the raw sensor-type bytes and parses them as an ASCII part number; instances can be
     * created only through pressureSensorTypeWithData.
     */
    public static class ITTPressureSensorType {
        private byte[] sensorTypeData;
        public byte[] getSensorTypeData() {
            return sensorTypeData;
        }

        private ITTPressureSensorType() {
            super();
        }

        public static ITTPressureSensorType pressureSensorTypeWithData(byte[] sensorTypeData) {
            ITTPressureSensorType type = new ITTPressureSensorType();
            type.sensorTypeData = sensorTypeData;
            return type;
        }

        public double getAccuracy() {
            return 0.25;
        }

        private static HashMap<String, String> connectionMap;

        /**
         * The map is built on the first call and kept in a static field, so every instance shares
         * one table keyed by the two-character connection code.
         */
        public static HashMap<String, String> getConnectionMap() {
            if (connectionMap == null) {
                connectionMap = new HashMap<>();
                connectionMap.put("03", "1/4\" NPT Male");
                connectionMap.put("09", "7/16-20 UNF Male");
                connectionMap.put("13", "G1/4 Male");
                connectionMap.put("42", "7/16-20 UNF Female w/ 45° flare & valve depressor (Schrader)");
            }

            return connectionMap;
        }

        /**
         * When no data has been set, a default part number is returned, so the parsers below
         * always have a string to work on.
         */
        public String getPartNumber() {
            if (sensorTypeData == null)
                return "TDWLB0100032";
            return new String(sensorTypeData, StandardCharsets.US_ASCII);
        }

        public int getRange() {
            // Characters 5 to 8 hold the range; for the default part number "TDWLB0100032" this is
            // "0100", which parses to 100. A non-numeric slice leaves the range at 0, and a string
            // shorter than 9 characters makes substring throw.
            String rangeString = getPartNumber().substring(5, 9);
            int range = 0;
            try {
                range = Integer.valueOf(rangeString);
            } catch (NumberFormatException e) {

            }

            return range;
        }

        public String getSeries() {
            // The series is the first five characters, "TDWLB" for the default part number.
            return getPartNumber().substring(0, 5);
        }

        public String getConnection() {
            // The length check keeps substring(9, 11) from throwing on short part numbers; for the
            // default part number the key is "03".
            if (getPartNumber().length() < 11)
                return "Unknown";

            String key = getPartNumber().substring(9, 11);
            String string = getConnectionMap().get(key);
            return string != null ? string : "Unknown";
        }
    }
}
