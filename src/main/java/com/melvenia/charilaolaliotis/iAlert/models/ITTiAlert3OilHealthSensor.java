/*
 * Models an oil health sensor whose status depends on device-maintenance state as well as on its
 * advertising packets. getStatusWord first checks bootloader mode, then whether an OTA update is
 * needed, then time sync, and reports only the first of these that applies, plus any battery
 * alarm. Only when none applies does it list the oil, humidity, dielectric, vibration and
 * temperature conditions from mostRecentPacket. getStatus and getAlarmMode rank the same flags,
 * but when the most recent packet is in bootloader mode they read from getAdvertisingPacket
 * instead. Every packet read is cast to iAlert3OHSAdvertisingPacket, so any other packet type
 * makes the cast throw.
 */
package com.melvenia.charilaolaliotis.iAlert.models;

import android.text.TextUtils;

import com.melvenia.charilaolaliotis.iAlert.ApplicationHelper;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3OHSSystemStructure;
import com.melvenia.charilaolaliotis.iAlert.peripheral.iAlert3OHSAdvertisingPacket;

import java.util.ArrayList;

public class ITTiAlert3OilHealthSensor extends ITTiAlert3Sensor {
    public ITTiAlert3OilHealthSensor(String deviceID, String serialNumber, long installDate) {
        super(deviceID, serialNumber, installDate);
        this.sensorType = SensorType.iAlert3OHS;
    }

    private iAlert3OHSSystemStructure ohsSystemStructure;

    public iAlert3OHSSystemStructure getOhsSystemStructure() {
        return ohsSystemStructure;
    }

    public void setOhsSystemStructure(iAlert3OHSSystemStructure ohsSystemStructure) {
        this.ohsSystemStructure = ohsSystemStructure;
    }
    @Override
    public String getStatusWord() {
        ArrayList<String> errors = new ArrayList<String>();
        if (isInBootloaderMode()) {
            /* Device is in bootloader mode and needs OTA update */
            if (isInBatteryAlarm())
                errors.add(battery_title);
            errors.add(over_the_air_update_needed);

        }
        else if (isOTAUpdateNeeded()) {
            if (isInBatteryAlarm())
                errors.add(battery_title);
            errors.add((getMaxImportanceOfFirmwareUpdate() == ApplicationHelper.FirmwareImportance.SUGGESTED) ? update_firmware_scan_screen_literal : update_mandatory_firmware_scan_screen_literal);
        }
        else if (!isTimeSyncDone()) {
            if (isInBatteryAlarm())
                errors.add(battery_title);
            errors.add(time_sync_needed);
        }
        else {
            // This path has no bootloader fallback, because bootloader mode was already handled by
            // the first branch.
            iAlert3OHSAdvertisingPacket packet = (iAlert3OHSAdvertisingPacket) mostRecentPacket();
            boolean normal = true;
            if (packet != null) {
            if (packet.isInHighOilLevelAlarm()) {
                errors.add(oil_level_high);
                normal = false;
            }
            if (packet.isInLowOilLevelAlarm()) {
                errors.add(oil_level_low);
                normal = false;
            }
            // A warning is listed only when the matching alarm is inactive, so a level is never
            // reported as both. Warnings also leave normal set, so historic-alarm text can still
            // follow them.
            if (packet.isInHighOilLevelWarning() && !packet.isInHighOilLevelAlarm()) {
                errors.add(oil_level_high_warn);
            }
            if (packet.isInLowOilLevelWarning() && !packet.isInLowOilLevelAlarm()) {
                errors.add(oil_level_low_warn);
            }

            if (packet.isInRHAlarm()) {
                errors.add(RH);
                normal = false;
            }

            if (packet.isInRHWarning() && !packet.isInRHAlarm()) {
                errors.add(RH_warn);
            }
            if (packet.isInOilTempAlarm()) {
                errors.add(oil_temperature);
                normal = false;
            }

            if (packet.isInOilTempWarning() && !packet.isInOilTempAlarm()) {
                errors.add(oil_temperature_warn);
            }

            if (packet.isInOilDielectricAlarm()) {
                errors.add(dielectric);
                normal = false;
            }

            if (packet.isInOilDielectricWarning() && !packet.isInOilDielectricAlarm()) {
                errors.add(dielectric_warn);
            }

            }

            // Battery is checked whether or not a packet exists, and it does not clear normal, so
            // it can appear together with historic-alarm text.
            if (isInBatteryAlarm()) {
                errors.add(battery_title);
            }

            if (packet != null) {
                if ( packet.isInVibAlarm()) {
                    errors.add(vibration);
                    normal  = false;
                }

                if (packet.isInTempAlarm()){
                    errors.add(temperature);
                    normal  = false;
                }

                if (packet.isInTempWarning() && !packet.isInTempAlarm()) {
                    errors.add(temp_warning);
                }

                if (packet.isInVibWarning() && !packet.isInVibAlarm()) {
                    errors.add(vib_warniing);
                }

                // Historic text appears only when no oil, humidity, dielectric, vibration or
                // temperature alarm is active, and only the most recent period is reported.
                if (normal) {
                    if (packet.isInAlarmLast48Hrs())
                        errors.add(last_alarm_two_days);
                    else if (packet.isInAlarmLastWeek())
                        errors.add(last_alarm_week);
                    else if (packet.isInAlarmLastMonth())
                        errors.add(last_alarm_month);
                }
            }
        }

        ArrayList<String> statusArray = errors;
        return statusArray.size() > 0 ? TextUtils.join(", ", statusArray) : "";
    }
    @Override
    public ITTPeripheralStatus getStatus() {
        ITTPeripheralStatus status = ITTPeripheralStatus.DeviceStatusGood;
        iAlert3OHSAdvertisingPacket packet = (iAlert3OHSAdvertisingPacket) mostRecentPacket();
        // A packet in bootloader mode is replaced by the advertising packet before its flags are
        // read.
        if (packet != null && packet.isInBootloaderMode())
        {
            packet = (iAlert3OHSAdvertisingPacket) this.getAdvertisingPacket();
        }
        if (packet != null) {
            if (packet.isInAlarmLast48Hrs() || packet.isInAlarmLastWeek() || packet.isInAlarmLastMonth())
                status = ITTPeripheralStatus.DeviceStatusPastAlarm;
            // Later checks overwrite earlier ones, giving the precedence Failure over Attention
            // over PastAlarm over Good.
            if (packet.isInTempWarning() || packet.isInVibWarning() || packet.isInHighOilLevelWarning() || packet.isInLowOilLevelWarning() || packet.isInRHWarning() || packet.isInOilTempWarning() || packet.isInOilDielectricWarning())
                status = ITTPeripheralStatus.DeviceStatusAttention;
            // Battery state comes from the sensor itself rather than from the packet, but it is
            // checked only when a packet is available.
            if (isInBatteryAlarm() || packet.isInVibAlarm() || packet.isInTempAlarm() || packet.isInHighOilLevelAlarm() || packet.isInLowOilLevelAlarm() || packet.isInRHAlarm() || packet.isInOilTempAlarm() || packet.isInOilDielectricAlarm())
               status = ITTPeripheralStatus.DeviceStatusFailure;
        }

        return status;
    }
    @Override
    public int getAlarmMode() {
        int mode = 0;
        iAlert3OHSAdvertisingPacket packet = (iAlert3OHSAdvertisingPacket) mostRecentPacket();
        // A missing most recent packet returns 0 immediately, before the bootloader fallback to
        // the advertising packet can be tried.
        if (packet == null)
            return 0;
        if (packet.isInBootloaderMode())
        {
            packet = (iAlert3OHSAdvertisingPacket) this.getAdvertisingPacket();
        }
        if (packet == null)
            return 0;
        else {
            if (isInBatteryAlarm() || packet.isInVibAlarm() || packet.isInTempAlarm() || packet.isInHighOilLevelAlarm() || packet.isInLowOilLevelAlarm() || packet.isInRHAlarm() || packet.isInOilTempAlarm() || packet.isInOilDielectricAlarm())
                mode += 10;
            if (packet.isInTempWarning() || packet.isInVibWarning() || packet.isInHighOilLevelWarning() || packet.isInLowOilLevelWarning() || packet.isInRHWarning() || packet.isInOilTempWarning() || packet.isInOilDielectricWarning())
                mode +=2;

            // Only a vibration or temperature alarm suppresses the past-alarm point; for example,
            // a low-oil-level alarm plus an alarm last week scores 10 + 1 = 11, while a vibration
            // alarm plus the same history scores 10.
            if (((packet.isInAlarmLast48Hrs() || packet.isInAlarmLastWeek() || packet.isInAlarmLastMonth()) && (!packet.isInVibAlarm() && !packet.isInTempAlarm())) ) {
                mode++;
            }
        }

        return mode;
    }

}
