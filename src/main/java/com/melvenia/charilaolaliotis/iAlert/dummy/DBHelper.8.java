package com.melvenia.charilaolaliotis.iAlert.dummy;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.location.Location;

import com.ObjectBox;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.InitialDataCallBack12;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3OHSSystemStructure;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3SystemStructure;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3TrendRecord;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPressureSensor;
import com.melvenia.charilaolaliotis.iAlert.models.ITTiAlert3OilHealthSensor;
import com.melvenia.charilaolaliotis.iAlert.models.ITTiAlert3Sensor;
import com.melvenia.charilaolaliotis.iAlert.peripheral.AdvertisingPacket;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;
import com.melvenia.charilaolaliotis.iAlert.peripheral.PressureAdvertisingPacket;
import com.melvenia.charilaolaliotis.iAlert.peripheral.iAlert3AdvertisingPacket;
import com.melvenia.charilaolaliotis.iAlert.record.BatteryRecord;
import com.melvenia.charilaolaliotis.iAlert.record.CountersRecord;
import com.melvenia.charilaolaliotis.iAlert.record.TrendRecord;
import com.melvenia.iAlert.equipactivities.SensorOpenSpace;
import com.melvenia.userdetails.KeyStoreController;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class DBHelper extends SQLiteOpenHelper {

    public synchronized SensorOpenSpace getRouteOpenSpace(String resultId, String deviceName) {
        // Null arguments return null. A missing row returns a SensorOpenSpace with default field
        // values, not null.
        if (resultId == null || deviceName == null) return null;
        SensorOpenSpace sensorOpenSpace = new SensorOpenSpace();
        SQLiteDatabase db = openDatabase();
        Cursor cursor = db.rawQuery("SELECT  * FROM ROUTE_SENSOR_INFO WHERE resultid = ? AND deviceName = ?", new String[]{resultId, deviceName});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int forwardedDevicePositionId = cursor.getInt(cursor.getColumnIndex("devicePosition"));
                int forwardedDeviceX_ORIENTATION_TRANSFORMATION = cursor.getInt(cursor.getColumnIndex("device_X_ORIENTATION_TRANSFORMATION"));
                int forwardedDeviceY_ORIENTATION_TRANSFORMATION = cursor.getInt(cursor.getColumnIndex("device_Y_ORIENTATION_TRANSFORMATION"));
                int forwardedDeviceZ_ORIENTATION_TRANSFORMATION = cursor.getInt(cursor.getColumnIndex("device_Z_ORIENTATION_TRANSFORMATION"));
                float forwardedDeviceTemperatureOffset = cursor.getFloat(cursor.getColumnIndex("devicetemperatureOffset"));
                // A flag is true only when the stored integer is exactly 1.
                boolean forwardedDeviceIsLocked = cursor.getInt(cursor.getColumnIndex("deviceLocked")) == 1;
                String forwardedDeviceTag = cursor.getString(cursor.getColumnIndex("deviceTag"));
                boolean forwardedDeviceClaimed = cursor.getInt(cursor.getColumnIndex("deviceClaimed")) == 1;

                // Set values to sensorOpenSpace object
                sensorOpenSpace.positionId = forwardedDevicePositionId;
                sensorOpenSpace.orientationTransformationOfXId = forwardedDeviceX_ORIENTATION_TRANSFORMATION;
                sensorOpenSpace.orientationTransformationOfYId = forwardedDeviceY_ORIENTATION_TRANSFORMATION;
                sensorOpenSpace.orientationTransformationOfZId = forwardedDeviceZ_ORIENTATION_TRANSFORMATION;
                sensorOpenSpace.temperatureOffset = forwardedDeviceTemperatureOffset;
                sensorOpenSpace.locked = forwardedDeviceIsLocked;
                sensorOpenSpace.tag = forwardedDeviceTag;
                sensorOpenSpace.claimed = forwardedDeviceClaimed;
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        closeDatabase();
        return sensorOpenSpace;
    }

    /**
     * Return temperature offset for a specific route and a specific device
     *
     * @param resultId
     * @param deviceName
     * @return temperature offset
     */
    public float getRouteTemperatureOffset(String resultId, String deviceName) {
        // Null arguments return 0 without touching the database.
        if (resultId == null || deviceName == null) return 0.0f;
        SensorOpenSpace sensorOpenSpace = getRouteOpenSpace(resultId, deviceName);
        return sensorOpenSpace.temperatureOffset;
    }

    /**
     * Updates the locations table whether it contains a record or not
     * (insert if record does not exist and update if it exists)
     *
     * @param deviceLocation
     * @param deviceName
     */
    public synchronized void updateDeviceLocation(Location deviceLocation, String deviceName) {
        SQLiteDatabase db = openDatabase();
        ContentValues values = new ContentValues();
        values.put("deviceName", deviceName);
        values.put("lat", deviceLocation.getLatitude());
        values.put("lng", deviceLocation.getLongitude());
        // The update comes first. If no row matched the name, the same values are inserted, which
        // keeps at most one row per device as long as only this method writes.
        if (db.update("locations", values, "deviceName = ?", new String[]{String.valueOf(deviceName)}) == 0)
            db.insert("locations", null, values);
        closeDatabase();
    }

    /**
     * Return a device location
     *
     * @param deviceName
     * @return
     */
    public synchronized Location getDeviceLocation(String deviceName) {
        // An unknown device gets a Location whose latitude and longitude keep their default of 0.
        Location deviceLocation = new Location("A");
        Cursor cursor;
        SQLiteDatabase db = openDatabase();
        cursor = db.rawQuery("SELECT  * FROM locations WHERE deviceName = ?", new String[]{String.valueOf(deviceName)});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                deviceLocation.setLatitude(cursor.getDouble(cursor.getColumnIndex("lat")));
                deviceLocation.setLongitude(cursor.getDouble(cursor.getColumnIndex("lng")));
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return deviceLocation;
    }

    /**
     * returns all devices associated with the application
     *
     * @param lePackets
     * @return
     */
    public synchronized HashMap<String, List<ITTPeripheral>> getAllDevicesInfo(HashMap<String, LEPacket> lePackets) {
        List<ITTPeripheral> activeDevices = new ArrayList<>();
        List<ITTPeripheral> inactiveDevices = new ArrayList<>();
        HashMap<String, List<ITTPeripheral>> devices = new HashMap<>();
        SQLiteDatabase db;
        String deviceName;
        String tag;

        // 120000 ms is two minutes. With now = 1,000,000, a device last discovered after 880,000
        // is in range.
        long difBetweenTwoLastPacketsOfDevice = 120000;
        long currentTimeMillis = System.currentTimeMillis();

        // get last trend dates
        HashMap<String, Long> awsDatesHDEquipment = new HashMap<>();
        // The map is passed in empty and read below as each device's latest trend date. Devices
        // missing from it get 0.
        HashMap<String, HashMap<String, Long>> lastTrendDates = getAllLastTrendDates(awsDatesHDEquipment);

        // get packet info
        HashMap<String, AdvertisingPacket> advertisingPackets = getAllAdvertisingPackets();
        // The caller's map is filled as a side effect. Later putAll calls overwrite entries with
        // the same key, so pressure packets replace iAlert2 packets, and iAlert3 packets replace
        // both.
        lePackets.putAll(advertisingPackets);

        HashMap<String, BatteryRecord> batteries = getAllBatteryStats(advertisingPackets);

        // get counters
        HashMap<String, CountersRecord> counters = getAllCounters();

        // Pressure sensors
        // get last trend dates
        HashMap<String, Long> lastPressureTrendDates = getAllLastPressureTrendDates();
        HashMap<String, PressureAdvertisingPacket> pressureAdvertisingPackets = getAllPressureAdvertisingPackets();
        lePackets.putAll(pressureAdvertisingPackets);

        // iAlert3 and iAlert3 Oil Quality Health
        // Last Trend dates
        HashMap<String, Long> awsDatesIAlert3 = new HashMap<>();
        HashMap<String, HashMap<String, Long>> lastTrendDates1 = ObjectBox.getAllLastTrendDates(awsDatesIAlert3);

        HashMap<String, iAlert3AdvertisingPacket> bootloaderAdvertisingPackets = new HashMap<>();
        // The bootloader map is passed in empty and read below to pair bootloader packets with
        // regular ones.
        HashMap<String, iAlert3AdvertisingPacket> iAlert3AdvertisingPackets = ObjectBox.getAlliAlert3AdvertisingPackets(bootloaderAdvertisingPackets);
        lePackets.putAll(iAlert3AdvertisingPackets);
        HashMap<String, iAlert3TrendRecord> iAlert3TrendRecords = ObjectBox.getAlliAlert3DoTrendRecords();
        HashMap<String, iAlert3SystemStructure> iAlert3SystemStructures = ObjectBox.getAlliAlert3SystemStructures();
        HashMap<String, iAlert3OHSSystemStructure> iAlert3OHSSystemStructures = ObjectBox.getAlliAlert3OHSSystemStructures();

        // Check if Diagnostics Output Enhanced entities should be populated
        KeyStoreController keyStoreController = KeyStoreController.getKeyStore();
        // This is a one-time transfer guarded by a key store flag. The flag is set only after the
        // transfer returns, so if the transfer throws, it runs again on the next call.
        boolean diagnosticsOutputAreTransferred = keyStoreController.getBoolean("DiagnosticsOutputAreTransferred", false);
        if (!diagnosticsOutputAreTransferred) {
            // get Diagnostics Output entities from DB
            // transfer them to DB Enhanced
            transferDiagnosticsOutputToDiagnosticsOutputEnhanced();
            // set flag to true to prevent double transfers
            keyStoreController.setPreference("DiagnosticsOutputAreTransferred", true);
        }

        HashMap<String, SensorOpenSpace> sensorOpenSpaces = new HashMap<>();
        HashMap<String, String> mountingOptionTitles = new HashMap<>();
        HashMap<String, Integer> activations = new HashMap<>();
        // The three maps are passed in empty and read per device below. A device missing from them
        // gets null or 0.
        HashMap<String, List<String>> sensorAssetIDs = getAllSensorAssetIDs(sensorOpenSpaces, mountingOptionTitles, activations);
        ScanScreenHelper.setSensorAssetIDs(sensorAssetIDs);

        HashMap<String, List<Integer>> sensorOwnerships = getAllSensorOwnerships();
        ScanScreenHelper.setSensorOwnerships(sensorOwnerships);

        keyStoreController = KeyStoreController.getKeyStore();
        ITTPeripheral.setAccountID(keyStoreController.getString("accountID", ""));

        Cursor cursor;
        db = openDatabase();
        cursor = db.rawQuery("SELECT * FROM advpacket", null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                // Columns are read by position, so this depends on the advpacket column order: 1
                // is the device name and 3 is the tag.
                deviceName = cursor.getString(1);
                tag = cursor.getString(3);
                // A tag of twelve spaces counts as no tag, and the device name is shown instead.
                if (tag == null || tag.equals("            ")) {
                    tag = deviceName;
                }
                long latestTrendDate;
                if (awsDatesHDEquipment.get(deviceName) != null) {
                    latestTrendDate = awsDatesHDEquipment.get(deviceName);
                } else {
                    latestTrendDate = 0;
                }

                ExampleListItem tempDevice = new ExampleListItem(deviceName, tag, latestTrendDate);
                tempDevice.setAwsDates(lastTrendDates.get(deviceName));

                long lastdiscovered = cursor.getLong(cursor.getColumnIndex("lastdiscovered"));
                tempDevice.setLastdiscovered(lastdiscovered);
                AdvertisingPacket advertisingPacket = advertisingPackets.get(deviceName);

                // Rows with no matching advertising packet are skipped and appear in neither list.
                if (advertisingPacket != null) {
                    advertisingPacket.setTimestamp(lastdiscovered);
                    tempDevice.setAdvertisingPacket(advertisingPacket);
                    tempDevice.setBatteryRecord(batteries.get(deviceName));
                    CountersRecord record = counters.get(deviceName);
                    if (record == null)
                        record = CountersRecord.defaultRecord(deviceName);
                    tempDevice.setCounters(InitialDataCallBack12.transformCounter1(record));
                    tempDevice.applyBatteryCalculation();

                    List<String> assetIDList = sensorAssetIDs.get(deviceName);
                    // Index 0 holds the sensor ID and index 1 the asset ID. A list that is present
                    // must have at least two entries.
                    String sensorID = assetIDList != null ? assetIDList.get(0) : null;
                    String assetID = assetIDList != null ? assetIDList.get(1) : null;

                    tempDevice.setSensorID(sensorID);
                    tempDevice.setAssetID(assetID);

                    tempDevice.setSensorOpenSpace(sensorOpenSpaces.get(deviceName));
                    tempDevice.setMountingOptionTitle(mountingOptionTitles.get(deviceName));
                    Integer activation = activations.get(deviceName) != null ? activations.get(deviceName) : 0;
                    tempDevice.setActivation(activation);

                    List<Integer> ownershipList = sensorOwnerships.get(deviceName);
                    // Index 0 holds the ownership and index 1 the professional flag, where 1 means
                    // true. The flag is applied only when ownership is 4.
                    int ownership = ownershipList != null ? ownershipList.get(0) : 0;
                    boolean isProfessional = (ownershipList != null ? ownershipList.get(1) : 0) == 1;
                    tempDevice.setOwnership(ownership);
                    if (ownership == 4)
                        tempDevice.setProfessionalAccount(isProfessional);

                    // The comparison is strict, so a device discovered exactly 120000 ms ago
                    // counts as out of range.
                    if (lastdiscovered > (currentTimeMillis - difBetweenTwoLastPacketsOfDevice))
                        activeDevices.add(tempDevice);
                    else
                        inactiveDevices.add(tempDevice);
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        // Pressure sensors
        cursor = db.rawQuery("SELECT * FROM pressure_advpacket", null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                deviceName = cursor.getString(1);
                // In pressure_advpacket the tag is at column 5, not column 3 as in advpacket.
                tag = cursor.getString(5);
                if (tag == null || tag.equals("            ")) {
                    tag = deviceName;
                }
                long lastdiscovered;
                long latestTrendDate;
                if (lastPressureTrendDates.get(deviceName) != null) {
                    latestTrendDate = lastPressureTrendDates.get(deviceName);
                } else {
                    latestTrendDate = 0;
                }
                ITTPressureSensor tempDevice = new ITTPressureSensor(deviceName, tag, latestTrendDate);

                lastdiscovered = cursor.getLong(cursor.getColumnIndex("lastdiscovered"));
                tempDevice.setLastdiscovered(lastdiscovered);
                PressureAdvertisingPacket advertisingPacket = pressureAdvertisingPackets.get(deviceName);
                advertisingPacket.setTimestamp(lastdiscovered);
                tempDevice.setAdvertisingPacket(advertisingPacket);

                List<String> assetIDList = sensorAssetIDs.get(deviceName);
                String sensorID = assetIDList != null ? assetIDList.get(0) : null;
                String assetID = assetIDList != null ? assetIDList.get(1) : null;

                tempDevice.setSensorID(sensorID);
                tempDevice.setAssetID(assetID);

                tempDevice.setSensorOpenSpace(sensorOpenSpaces.get(deviceName));
                tempDevice.setMountingOptionTitle(mountingOptionTitles.get(deviceName));
                Integer activation = activations.get(deviceName) != null ? activations.get(deviceName) : 0;
                tempDevice.setActivation(activation);

                List<Integer> ownershipList = sensorOwnerships.get(deviceName);
                int ownership = ownershipList != null ? ownershipList.get(0) : 0;
                boolean isProfessional = (ownershipList != null ? ownershipList.get(1) : 0) == 1;
                tempDevice.setOwnership(ownership);
                if (ownership == 4)
                    tempDevice.setProfessionalAccount(isProfessional);

                if (lastdiscovered > (currentTimeMillis - difBetweenTwoLastPacketsOfDevice))
                    activeDevices.add(tempDevice);
                else
                    inactiveDevices.add(tempDevice);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        // The database is closed here because the iAlert3 loop uses only the maps already loaded.
        closeDatabase();

        // Each iAlert3 device is listed once. Every regular packet is taken, plus any bootloader
        // packet whose ID has no regular packet.
        List<iAlert3AdvertisingPacket> devicesWithoutOptionalPacket = new ArrayList<>(iAlert3AdvertisingPackets.values());
        for (iAlert3AdvertisingPacket bleAdvPacket : bootloaderAdvertisingPackets.values()) {
            if (iAlert3AdvertisingPackets.get(bleAdvPacket.getiAlertID()) == null)
                devicesWithoutOptionalPacket.add(bleAdvPacket);
        }
        for (iAlert3AdvertisingPacket mandatoryPacket : devicesWithoutOptionalPacket) {
            String macAddress = mandatoryPacket.getiAlertID();
            // A bootloader-only device uses its own packet as both packets. The timestamps are
            // then equal, so the tag and time below come from that same packet.
            iAlert3AdvertisingPacket optionalPacket = mandatoryPacket.isInBootloaderMode() ? mandatoryPacket : bootloaderAdvertisingPackets.get(macAddress);
            // The newer packet supplies the tag. When the timestamps are equal, the regular packet
            // wins.
            tag = optionalPacket != null && optionalPacket.getTimestamp() > mandatoryPacket.getTimestamp() ? optionalPacket.getTag() : mandatoryPacket.getTag();
            if (tag == null || tag.equals("            ")) {
                tag = macAddress;
            }
            long latestTrendDate;
            if (awsDatesIAlert3.get(macAddress) != null) {
                latestTrendDate = awsDatesIAlert3.get(macAddress);
            } else {
                latestTrendDate = 0;
            }

            ITTiAlert3Sensor tempDevice;

            // Types are compared by ordinal, and any type other than iAlert3 is built as an oil
            // health sensor.
            if (mandatoryPacket.getPeripheralType().ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal())
                tempDevice = new ITTiAlert3Sensor(macAddress, tag, latestTrendDate);
            else
                tempDevice = new ITTiAlert3OilHealthSensor(macAddress, tag, latestTrendDate);

            tempDevice.setAwsDates(lastTrendDates1.get(macAddress));

            // Last discovery is the later of the two packet timestamps. For example, regular 5000
            // and bootloader 7000 gives 7000.
            long lastdiscovered = optionalPacket != null && optionalPacket.getTimestamp() > mandatoryPacket.getTimestamp() ? optionalPacket.getTimestamp() :
                    mandatoryPacket.getTimestamp();
            tempDevice.setLastdiscovered(lastdiscovered);

            // A device seen only in bootloader mode gets no regular advertising packet, only the
            // bootloader one.
            if (!mandatoryPacket.isInBootloaderMode())
                tempDevice.setAdvertisingPacket(mandatoryPacket);

            tempDevice.setBootloaderAdvertisingPacket(optionalPacket);
            tempDevice.setDoTrendRecord(iAlert3TrendRecords.get(macAddress));
            tempDevice.setSystemStructure(iAlert3SystemStructures.get(macAddress));
            // Only OHS devices receive the OHS structure. The cast matches the construction above,
            // where every non-iAlert3 type became an ITTiAlert3OilHealthSensor.
            if (mandatoryPacket.getPeripheralType().ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
                ((ITTiAlert3OilHealthSensor) tempDevice).setOhsSystemStructure(iAlert3OHSSystemStructures.get(macAddress));
            }

            List<String> assetIDList = sensorAssetIDs.get(macAddress);
            String sensorID = assetIDList != null ? assetIDList.get(0) : null;
            String assetID = assetIDList != null ? assetIDList.get(1) : null;

            tempDevice.setSensorID(sensorID);
            tempDevice.setAssetID(assetID);

            tempDevice.setSensorOpenSpace(sensorOpenSpaces.get(macAddress));
            tempDevice.setMountingOptionTitle(mountingOptionTitles.get(macAddress));
            Integer activation = activations.get(macAddress) != null ? activations.get(macAddress) : 0;
            tempDevice.setActivation(activation);

            List<Integer> ownershipList = sensorOwnerships.get(macAddress);
            int ownership = ownershipList != null ? ownershipList.get(0) : 0;
            boolean isProfessional = (ownershipList != null ? ownershipList.get(1) : 0) == 1;
            tempDevice.setOwnership(ownership);
            if (ownership == 4)
                tempDevice.setProfessionalAccount(isProfessional);

            if (lastdiscovered > (currentTimeMillis - difBetweenTwoLastPacketsOfDevice)) {
                activeDevices.add(tempDevice);
            } else {
                inactiveDevices.add(tempDevice);
            }
        }

        // Callers read the two lists under the keys "inRange" and "outOfRange".
        devices.put("inRange", activeDevices);
        devices.put("outOfRange", inactiveDevices);
        return devices;
    }

    /**
     * Returns the later of the two dates for the device, ignoring a missing one, or 0 if both are
     * missing. For example, 100 and 250 give 250, and null and 250 give 250.
     */
    private long getMaxTrendDate(String trendType, String macAddress, HashMap<String, Long> latestTrendDates1, HashMap<String, HashMap<String, Long>> latestFieldtestAlarmTrendDates) {
        Long latestTrendDate1 = latestTrendDates1.get(macAddress);

        HashMap<String, Long> map = latestFieldtestAlarmTrendDates.get(macAddress);
        Long latestTrendDate2 = null;
        if (map != null)
            latestTrendDate2 = map.get(trendType);

        long latestTrendDate;
        if (latestTrendDate1 == null && latestTrendDate2 == null)
            latestTrendDate = 0;
        else if (latestTrendDate1 == null)
            latestTrendDate = latestTrendDate2;
        else if (latestTrendDate2 == null)
            latestTrendDate = latestTrendDate1;
        else
            latestTrendDate = Math.max(latestTrendDate1, latestTrendDate2);

        return latestTrendDate;
    }

    /**
     * Return all devices from a specific sensor type, if sensorType param is iAlert2 or PressureSensor
     * if sensorType param is neither of these then return an empty list
     *
     * @param sensorType
     * @return
     */
    public List<String> getAllDevices(ITTPeripheral.SensorType sensorType) {
        List<String> devices = new LinkedList<>();
        Cursor cursor = null;
        SQLiteDatabase db = openDatabase();

        // Types are compared by ordinal. Only iAlert2 and PressureSensor query a table, so at most
        // one cursor is opened.
        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal()) {
            cursor = db.rawQuery("SELECT  * FROM advpacket", null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    devices.add(cursor.getString(1));
                } while (cursor.moveToNext());
            }
        }
        if (sensorType.ordinal() == ITTPeripheral.SensorType.PressureSensor.ordinal()) {
            cursor = db.rawQuery("SELECT  * FROM pressure_advpacket", null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    devices.add(cursor.getString(1));
                } while (cursor.moveToNext());
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        closeDatabase();
        return devices;
    }

    /**
     * Return device tag if exists, otherwise return device name as tag
     *
     * @param macAddress
     * @return
     */
    public synchronized String getTag(String macAddress) {
        Cursor cursor;
        String tag;
        SQLiteDatabase db = openDatabase();
        // The tag falls back to the MAC address when there is no row, when the tag is null, or
        // when it is twelve spaces.
        cursor = db.rawQuery("SELECT advTag FROM advpacket where deviceName = ?", new String[]{String.valueOf(macAddress)});
        if (cursor != null && cursor.moveToFirst()) {
            tag = cursor.getString(0);
        } else {
            tag = macAddress;
        }
        if (cursor != null) {
            cursor.close();
        }
        if (tag == null || tag.equals("            "))
            tag = macAddress;
        return tag;
    }

    /**
     * Only an existing counters row is updated. No row is inserted when the device is missing, and
     * a failed update is only printed.
     */
    public synchronized void updateCounterStamp(String dName, int xrms, int yrms, int zrms, int time, int temp) {
        int d;
        ContentValues data = new ContentValues();
        SQLiteDatabase db = openDatabase();
        data.put("yrms", xrms);
        data.put("zrms", yrms);
        data.put("xrms", zrms);
        data.put("timestamp", time);
        data.put("temperature", temp);
        try {
            d = db.update("counterstable", data, "deviceName = ?", new String[]{String.valueOf(dName)});
            System.out.println("The counter id transaction is" + d);
        } catch (Exception e) {
            System.out.println("The exception is" + e.toString());
        }
        closeDatabase();
    }

    /**
     * Insert all needed records to DB Upload Table
     *
     * @param object
     * @param deviceName
     */
    public synchronized void insertRecordsAsJson(JSONObject object, String deviceName) {
        // Null input is ignored and nothing is written.
        if (deviceName == null || object == null) {
            return;
        }
        long id;
        SQLiteDatabase db = openDatabase();
        //Map contentValues to database fields
        ContentValues deviceValues = new ContentValues();
        deviceValues.put("jsonformat", object.toString());
        //Insert device record

        id = db.insert("tableupload", null, deviceValues);
        closeDatabase();

        //If insertion is successsfull

        if (id > 0) {
            return;
        }
    }

    /**
     * check if any records similar to this json format exist
     *
     * @param jsonObject
     * @return true if records exist, else false
     */
    public boolean checkIfRecordsExistAsJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return false;
        }
        boolean exist = false;
        SQLiteDatabase db = openDatabase();
        Cursor cursor = null;
        try {
            // The match is on the exact serialized text, not on JSON equality.
            cursor = db.rawQuery("SELECT  * FROM tableupload WHERE jsonformat = ? ", new String[]{jsonObject.toString()});
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        if (cursor != null) {
            exist = cursor.getCount() > 0;
            cursor.close();
        } else
            closeDatabase();
        return exist;
    }

    /**
     * Delete all records that match a json format
     *
     * @param jsonObject
     * @return number of deleted records
     */
    public int deleteRecordsAsJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return 0;
        }
        int deletedRecords = 0;
        SQLiteDatabase db = openDatabase();
        try {
            // Every upload row whose stored text equals this object's serialized form is deleted,
            // and the count is returned. An SQLite failure returns 0.
            deletedRecords = db.delete("tableupload", "jsonformat = ?", new String[]{jsonObject.toString()});
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        closeDatabase();
        return deletedRecords;
    }

    /**
     * Delete all records for a specific device from DB Upload Table
     *
     * @param deviceName
     */
    public synchronized void deleteRecordsAsJsonForIAlert(String deviceName) {
        if (deviceName == null) {
            return;
        }

        openDatabase();

        // Rows are compared one at a time, and each match is deleted with its own call.
        ArrayList<JSONObject> recordsAsJson = getAllRecordsAsJson();
        if (!recordsAsJson.isEmpty()) {
            for (JSONObject recordAsJson : recordsAsJson) {
                try {
                    // A record without an IALERTID field throws JSONException, which is printed,
                    // and the record is kept.
                    if (recordAsJson.getString("IALERTID").equals(deviceName))
                        deleteRecordsAsJson(recordAsJson);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        closeDatabase();
    }

    /**
     * get all records as json from DB Upload Table
     *
     * @return
     */
    public ArrayList<JSONObject> getAllRecordsAsJson() {
        ArrayList<JSONObject> recordsAsJson = new ArrayList<>();
        JSONObject jsonObject = new JSONObject();
        Cursor cursor;

        try {
            SQLiteDatabase db;
            db = openDatabase();
            cursor = db.rawQuery("SELECT  * FROM tableupload", null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // Each row is parsed from its jsonformat column into a JSONObject before it is
                    // added.
                    String jsonFormat = cursor.getString(cursor.getColumnIndex("jsonformat"));
                    try {
                        jsonObject = new JSONObject(jsonFormat);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    recordsAsJson.add(jsonObject);
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return recordsAsJson;
    }

    /**
     * Only records with a timestamp later than the newest one already stored for this device and
     * table are inserted. Repeated downloads of overlapping records therefore add no duplicates.
     * Records equal to that timestamp are also skipped.
     */
    public void bulkInsertOneHundredRecords(ArrayList<TrendRecord> trendRecords, String tableName, String iAlertId) {

        if (iAlertId == null || trendRecords == null)
            return;

        // The last stored timestamp is read before the database is opened for the inserts, so the
        // filter below compares against the state before this batch.
        long lastTimeStamp = getLastTimeStampFromBLE(iAlertId, tableName);
        SQLiteDatabase database = openDatabase();

        String insertQuery = "";
        if (tableName.equals("TRENDS"))
            insertQuery = "INSERT INTO trendtable VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?);";
        else if (tableName.equals("ALARM_TRENDS"))
            insertQuery = "INSERT INTO alarmtrendtable VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?);";

        int recordsCount = trendRecords.size();
        SQLiteStatement sqLiteStatement = database.compileStatement(insertQuery);
        // All inserts share one transaction. The statement is compiled once and rebound per
        // record, and everything is committed together by endTransaction after
        // setTransactionSuccessful.
        database.beginTransaction();

        for (int i = 0; i < recordsCount; i++) {
            TrendRecord trendRecord = trendRecords.get(i);
            if (trendRecord.getTimestamp() > lastTimeStamp) {
                // Column 1 is never bound, so after clearBindings it is inserted as NULL in every
                // row.
                sqLiteStatement.clearBindings();
                sqLiteStatement.bindString(2, iAlertId);
                sqLiteStatement.bindLong(3, trendRecord.getCurrentDate().getTime());
                // Runtime and the measurement values are cut to int before binding, so any
                // fractional part is dropped.
                sqLiteStatement.bindLong(4, trendRecord.getRuntime().intValue());
                sqLiteStatement.bindLong(5, trendRecord.getTimestamp());
                sqLiteStatement.bindLong(6, trendRecord.getVrmsX().intValue());
                sqLiteStatement.bindLong(7, trendRecord.getVrmsY().intValue());
                sqLiteStatement.bindLong(8, trendRecord.getVrmsZ().intValue());
                sqLiteStatement.bindLong(9, trendRecord.getKurtosisX().intValue());
                sqLiteStatement.bindLong(10, trendRecord.getKurtosisY().intValue());
                sqLiteStatement.bindLong(11, trendRecord.getKurtosisZ().intValue());
                sqLiteStatement.bindLong(12, trendRecord.getTemperature().intValue());
                sqLiteStatement.execute();
            }
        }
        database.setTransactionSuccessful();
        database.endTransaction();
        closeDatabase();
    }
}
