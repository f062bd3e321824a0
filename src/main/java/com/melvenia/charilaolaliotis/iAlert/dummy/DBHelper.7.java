package com.melvenia.charilaolaliotis.iAlert.dummy;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.norreria.iAlert.R;
import com.melvenia.App;
import com.melvenia.charilaolaliotis.iAlert.charparser.PressureSensorThresholds;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.models.ITTField;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.iAlert.equipactivities.SensorOpenSpace;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Data access over the ASSET_INFO, ASSET_TRAIN_INFO, SENSOR_INFO, SENSOR_OWNER, ROUTE_SENSOR_INFO
 * and pressure_properties tables. Writers and the whole-table readers pair openDatabase with
 * closeDatabase, while the single-row readers return without calling closeDatabase. Only some
 * methods are synchronized.
 */
public class DBHelper extends SQLiteOpenHelper {

    /**
     * Returns every parseable asset stored for the account, or an empty list when none match. A
     * row whose ASSET_DATA fails to parse is skipped rather than failing the whole call.
     */
    public synchronized List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> getAllAssets(String accId) {
        List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assetList = new ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset>();

        // String.valueOf turns a null accId into the text "null", so it only matches rows whose
        // accountid is that text.
        Cursor cursor = openDatabase().rawQuery("SELECT  * FROM ASSET_INFO WHERE accountid = ?", new String[]{String.valueOf(accId)});

        Gson gson = new Gson();

        if (cursor != null && cursor.moveToFirst()) {
            do {
                String id = cursor.getString(cursor.getColumnIndex("asset_id"));

                // Only a stored 1 means as-built; any other value, including 0, reads as false.
                int asBuiltInt = cursor.getInt(cursor.getColumnIndex("asset_as_built"));
                boolean asBuilt = false;

                if (asBuiltInt == 1) {
                    asBuilt = true;
                }

                String assetDataString = cursor.getString(cursor.getColumnIndex("ASSET_DATA"));
                ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset = null;
                try {
                    // The same JSON is parsed twice: once into the typed Asset and once into a
                    // JsonObject kept as its raw data. If Gson yields null for a null or empty
                    // string, setAssetData throws, the catch clears the asset, and the row is
                    // dropped.
                    asset = gson.fromJson(assetDataString, ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset.class);
                    asset.setAssetData(gson.fromJson(assetDataString, JsonObject.class));
                } catch (Exception e) {
                    asset = null;
                }

                if (asset != null) {

                    //Get this from the DB not the response obj
                    asset.id = id;
                    asset.asBuilt = asBuilt;

                    //Add to the list
                    assetList.add(asset);
                }

            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }

        return assetList;
    }

    /**
     * Returns null for a null or empty id. The as-built flag is written into the SQL as a literal
     * 1 or 0, while the id is bound as an argument.
     */
    public synchronized ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset getAsset1(String id, boolean asBuilt) {
        if (id == null || id.isEmpty())
            return null;

        ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset selectedAsset = null;

        Cursor cursor = openDatabase().rawQuery("SELECT  * FROM ASSET_INFO WHERE asset_id = ? AND asset_as_built = " + (asBuilt ? 1 : 0), new String[]{id});

        Gson gson = new Gson();

        if (cursor != null && cursor.moveToFirst()) {
            do {
                String assetDataString = cursor.getString(cursor.getColumnIndex("ASSET_DATA"));
                ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset = null;
                try {
                    asset = gson.fromJson(assetDataString, ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset.class);
                    asset.setAssetData(gson.fromJson(assetDataString, JsonObject.class));
                } catch (Exception e) {
                    asset = null;
                }

                if (asset != null) {

                    //Get this from the DB not the response obj
                    asset.id = id;
                    asset.asBuilt = asBuilt;
                }

                //Keep the result of the last row
                selectedAsset = asset;

            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }

        return selectedAsset;
    }

    /**
     * Same row handling as getAllAssets, filtered by asset train instead of account.
     */
    public synchronized List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> getAllAssetsOfAssetTrain(String assetTrainId) {
        List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assetList = new ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset>();

        Cursor cursor = openDatabase().rawQuery("SELECT  * FROM ASSET_INFO WHERE asset_train_id = ?", new String[]{String.valueOf(assetTrainId)});

        Gson gson = new Gson();

        if (cursor != null && cursor.moveToFirst()) {
            do {
                String id = cursor.getString(cursor.getColumnIndex("asset_id"));

                int asBuiltInt = cursor.getInt(cursor.getColumnIndex("asset_as_built"));
                boolean asBuilt = false;

                if (asBuiltInt == 1) {
                    asBuilt = true;
                }

                String assetDataString = cursor.getString(cursor.getColumnIndex("ASSET_DATA"));
                ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset = null;
                try {
                    asset = gson.fromJson(assetDataString, ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset.class);
                    asset.setAssetData(gson.fromJson(assetDataString, JsonObject.class));
                } catch (Exception e) {
                    asset = null;
                }

                if (asset != null) {

                    //Get this from the DB not the response obj
                    asset.id = id;
                    asset.asBuilt = asBuilt;

                    //Add to the list
                    assetList.add(asset);
                }

            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }

        return assetList;
    }

    /**
     * Upsert keyed by deviceName: the existing row is updated first, and a new row is inserted
     * only when no row matched. Columns not put here keep their stored values on update.
     */
    public void addOpenSpace(String macAddress, SensorOpenSpace openSpace) {
        SQLiteDatabase db = openDatabase();
        ContentValues values = new ContentValues();
        values.put("deviceName", macAddress);
        values.put("devicePosition", openSpace.positionId);
        values.put("device_X_ORIENTATION_TRANSFORMATION", openSpace.orientationTransformationOfXId);
        values.put("device_Y_ORIENTATION_TRANSFORMATION", openSpace.orientationTransformationOfYId);
        values.put("device_Z_ORIENTATION_TRANSFORMATION", openSpace.orientationTransformationOfZId);
        values.put("devicetemperatureOffset", openSpace.temperatureOffset);
        // ContentValues stores booleans as 1 or 0, which is why the readers test the column for ==
        // 1.
        values.put("deviceLocked", openSpace.locked);

        // A null tag is left out, so updating an existing row keeps its stored tag instead of
        // clearing it.
        if (openSpace.tag != null) {
            values.put("deviceTag", openSpace.tag);
        }

        values.put("deviceClaimed", openSpace.claimed);

        //Update the row of this device; update returns the number of affected rows
        int affectedRows = db.update("SENSOR_INFO", values, "deviceName = ?", new String[]{String.valueOf(macAddress)});

        if (affectedRows == 0) {
            //No row for this device yet, add a new one with the values
            db.insert("SENSOR_INFO", null, values);
        }

        closeDatabase();
    }

    /**
     * Always returns an object. With no matching row it is a fresh default SensorOpenSpace. Only
     * the first matching row is read.
     */
    public SensorOpenSpace getOpenSpace(String macAddress) {
        //Default open space
        SensorOpenSpace openSpace = new SensorOpenSpace();

        Cursor cursor = openDatabase().rawQuery("SELECT  * FROM SENSOR_INFO WHERE deviceName = ?", new String[]{String.valueOf(macAddress)});
        if (cursor != null && cursor.moveToFirst()) {

            int positionId = cursor.getInt(cursor.getColumnIndex("devicePosition"));
            int orientationTransformationOfXId = cursor.getInt(cursor.getColumnIndex("device_X_ORIENTATION_TRANSFORMATION"));
            int orientationTransformationOfYId = cursor.getInt(cursor.getColumnIndex("device_Y_ORIENTATION_TRANSFORMATION"));
            int orientationTransformationOfZId = cursor.getInt(cursor.getColumnIndex("device_Z_ORIENTATION_TRANSFORMATION"));
            float temperatureOffset = cursor.getFloat(cursor.getColumnIndex("devicetemperatureOffset"));

            boolean isLocked = false;
            int lockInt = cursor.getInt(cursor.getColumnIndex("deviceLocked"));
            if (lockInt == 1) {
                isLocked = true;
            }

            String tag = cursor.getString(cursor.getColumnIndex("deviceTag"));

            boolean deviceClaimed = false;
            int claimed = cursor.getInt(cursor.getColumnIndex("deviceClaimed"));
            if (claimed == 1) {
                deviceClaimed = true;
            }

            openSpace.positionId = positionId;
            openSpace.orientationTransformationOfXId = orientationTransformationOfXId;
            openSpace.orientationTransformationOfYId = orientationTransformationOfYId;
            openSpace.orientationTransformationOfZId = orientationTransformationOfZId;
            openSpace.temperatureOffset = temperatureOffset;
            openSpace.locked = isLocked;
            openSpace.tag = tag;
            openSpace.claimed = deviceClaimed;
        }

        if (cursor != null) {
            cursor.close();
        }

        return openSpace;
    }

    /**
     * Returns true only when a row exists for the device and its type-specific column is non-null.
     * iAlert2, iAlert3 and iAlert3OHS check devicePosition, PressureSensor checks
     * pressure_sensor_type_blob, and every other type gives false.
     */
    public boolean hasConnectedOnce(String deviceName, ITTPeripheral.SensorType type) {
        SQLiteDatabase db = openDatabase();
        Cursor cursor = null;
        boolean hasConnectedOnce = false;

        // Comparing ordinals gives the same result as comparing the enum constants. A null type
        // throws before any query runs.
        if (type.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal() || type.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() || type.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
            cursor = db.rawQuery("SELECT  * FROM SENSOR_INFO WHERE deviceName = ?", new String[]{String.valueOf(deviceName)});
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(cursor.getColumnIndex("devicePosition"))) {
                hasConnectedOnce = true;
            }
        }

        // The two type checks exclude each other, so at most one cursor is opened and the close
        // below covers it.
        if (type.ordinal() == ITTPeripheral.SensorType.PressureSensor.ordinal()) {
            cursor = db.rawQuery("SELECT  * FROM pressure_properties WHERE deviceName = ?", new String[]{String.valueOf(deviceName)});
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(cursor.getColumnIndex("pressure_sensor_type_blob"))) {
                hasConnectedOnce = true;
            }
        }

        if (cursor != null) {
            cursor.close();
        }

        return hasConnectedOnce;
    }

    /**
     * A null, empty or literal "null" id is stored as "" for both ids. Readers therefore see ""
     * for a missing id whether it was never set or cleared.
     */
    public void addSensorAssetIDs(String macAddress, String sensorId, String assetId) {
        SQLiteDatabase db = openDatabase();
        ContentValues values = new ContentValues();
        values.put("deviceName", macAddress);

        if (sensorId == null || sensorId.isEmpty() || sensorId.equals("null"))
            values.put("device_sensor_id", "");
        else
            values.put("device_sensor_id", sensorId);

        if (assetId == null || assetId.isEmpty() || assetId.equals("null"))
            values.put("device_asset_id", "");
        else
            values.put("device_asset_id", assetId);

        //Update the row of this device; update returns the number of affected rows
        int affectedRows = db.update("SENSOR_INFO", values, "deviceName = ?", new String[]{String.valueOf(macAddress)});

        if (affectedRows == 0) {
            //No row for this device yet, add a new one with the values
            db.insert("SENSOR_INFO", null, values);
        }
        closeDatabase();
    }

    public void addSensorMountingOption(String macAddress, String mountingOption) {
        SQLiteDatabase db = openDatabase();
        ContentValues values = new ContentValues();
        values.put("deviceName", macAddress);
        // Missing mounting options, including the literal text "null", are replaced by the default
        // id from ITTField rather than stored empty.
        if (mountingOption == null || mountingOption.isEmpty() || mountingOption.equals("null"))
            values.put("mountingOption", ITTField.getDefaultMountingOptionId());
        else
            values.put("mountingOption", mountingOption);

        //Update the row of this device; update returns the number of affected rows
        int affectedRows = db.update("SENSOR_INFO", values, "deviceName = ?", new String[]{String.valueOf(macAddress)});

        if (affectedRows == 0) {
            //No row for this device yet, add a new one with the values
            db.insert("SENSOR_INFO", null, values);
        }
        closeDatabase();
    }

    public void addSensorActivation(String macAddress, int activation) {
        SQLiteDatabase db = openDatabase();
        ContentValues values = new ContentValues();
        values.put("deviceName", macAddress);
        values.put("sensorActivation", activation);

        //Update the row of this device; update returns the number of affected rows
        int affectedRows = db.update("SENSOR_INFO", values, "deviceName = ?", new String[]{String.valueOf(macAddress)});

        if (affectedRows == 0) {
            //No row for this device yet, add a new one with the values
            db.insert("SENSOR_INFO", null, values);
        }
        closeDatabase();
    }

    /**
     * Fills the three caller-supplied maps as a side effect, all keyed by deviceName. It returns
     * deviceName mapped to a two-item list [sensorId, assetId], with null ids replaced by "". If
     * two rows share a deviceName, the later row overwrites the earlier one in every map.
     */
    private HashMap<String, List<String>> getAllSensorAssetIDs(HashMap<String, SensorOpenSpace> sensorOpenSpaceList, HashMap<String, String> mountingOptionList, HashMap<String, Integer> activationList) {
        HashMap<String, List<String>> idList = new HashMap<>();

        Cursor cursor = openDatabase().rawQuery("SELECT * FROM SENSOR_INFO", null);
        //Open Space
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String driffName = cursor.getString(cursor.getColumnIndex("deviceName"));
                String mountingOption = cursor.getString(cursor.getColumnIndex("mountingOption"));
                int activation = cursor.getInt(cursor.getColumnIndex("sensorActivation"));

                String sensorId = cursor.getString(cursor.getColumnIndex("device_sensor_id"));
                String assetId = cursor.getString(cursor.getColumnIndex("device_asset_id"));

                if (sensorId == null) {
                    sensorId = "";
                }
                if (assetId == null) {
                    assetId = "";
                }

                List<String> ids = new ArrayList<>();
                ids.add(sensorId);
                ids.add(assetId);

                idList.put(driffName, ids);
                mountingOptionList.put(driffName, mountingOption);
                activationList.put(driffName, activation);

                SensorOpenSpace openSpace = new SensorOpenSpace();

                int positionId = cursor.getInt(cursor.getColumnIndex("devicePosition"));
                int orientationTransformationOfXId = cursor.getInt(cursor.getColumnIndex("device_X_ORIENTATION_TRANSFORMATION"));
                int orientationTransformationOfYId = cursor.getInt(cursor.getColumnIndex("device_Y_ORIENTATION_TRANSFORMATION"));
                int orientationTransformationOfZId = cursor.getInt(cursor.getColumnIndex("device_Z_ORIENTATION_TRANSFORMATION"));
                float temperatureOffset = cursor.getFloat(cursor.getColumnIndex("devicetemperatureOffset"));
                // Same 1-means-true rule as the single-row readers: for example, 1 gives locked
                // and 0 or 2 gives unlocked.
                boolean isLocked = cursor.getInt(cursor.getColumnIndex("deviceLocked")) == 1;
                String tag = cursor.getString(cursor.getColumnIndex("deviceTag"));
                boolean isClaimed = cursor.getInt(cursor.getColumnIndex("deviceClaimed")) == 1;

                openSpace.positionId = positionId;
                openSpace.orientationTransformationOfXId = orientationTransformationOfXId;
                openSpace.orientationTransformationOfYId = orientationTransformationOfYId;
                openSpace.orientationTransformationOfZId = orientationTransformationOfZId;
                openSpace.temperatureOffset = temperatureOffset;
                openSpace.locked = isLocked;
                openSpace.tag = tag;
                openSpace.claimed = isClaimed;

                //Add list item
                sensorOpenSpaceList.put(driffName, openSpace);
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }

        closeDatabase();
        return idList;
    }

    /**
     * Always returns exactly two items, [sensorId, assetId]. Each item is "" when there is no row
     * or the column is null.
     */
    public List<String> getSensorAssetIDs(String macAddress) {
        List<String> ids = new ArrayList<>();

        Cursor cursor = openDatabase().rawQuery("SELECT  * FROM SENSOR_INFO WHERE deviceName = ?", new String[]{String.valueOf(macAddress)});
        String sensorId;
        String assetId;

        if (cursor != null && cursor.moveToFirst()) {
            sensorId = cursor.getString(cursor.getColumnIndex("device_sensor_id"));
            assetId = cursor.getString(cursor.getColumnIndex("device_asset_id"));
        } else {
            sensorId = "";
            assetId = "";
        }

        if (assetId == null)
            assetId = "";

        if (sensorId == null)
            sensorId = "";

        ids.add(sensorId);
        ids.add(assetId);

        if (cursor != null) {
            cursor.close();
        }

        return ids;
    }

    /**
     * Clears the ids on every SENSOR_INFO row but keeps the rows themselves. On an empty table the
     * fallback inserts one row with blank ids and no deviceName.
     */
    public synchronized void deleteSensorDetails() {
        SQLiteDatabase db = openDatabase();
        ContentValues values = new ContentValues();
        values.put("device_sensor_id", "");
        values.put("device_asset_id", "");

        //Clear the ids of all rows; update returns the number of affected rows
        int affectedRows = db.update("SENSOR_INFO", values, null, null);

        if (affectedRows == 0) {
            //Table is empty, add a row with the values
            db.insert("SENSOR_INFO", null, values);
        }
        closeDatabase();
    }

    /**
     * Removes every ownership row, including the pro account flags stored in the same table.
     */
    public synchronized void deleteSensorOwnership() {
        SQLiteDatabase db = openDatabase();
        db.delete("SENSOR_OWNER", null, null);
        closeDatabase();
    }

    public synchronized void deleteAssetTrains() {
        SQLiteDatabase db = openDatabase();
        db.delete("ASSET_TRAIN_INFO", null, null);
        closeDatabase();
    }

    public synchronized void deleteAssets() {
        SQLiteDatabase db = openDatabase();
        db.delete("ASSET_INFO", null, null);
        closeDatabase();
    }

    /**
     * Upsert keyed by deviceName. Ownership and the pro account flag share the SENSOR_OWNER row,
     * so each setter leaves the other column as stored.
     */
    public void addSensorOwnership(String macAddress, int ownership) {
        SQLiteDatabase db = openDatabase();
        ContentValues values = new ContentValues();
        values.put("deviceName", macAddress);
        values.put("sensorOwnership", ownership);

        //Update the row of this device; update returns the number of affected rows
        int affectedRows = db.update("SENSOR_OWNER", values, "deviceName = ?", new String[]{String.valueOf(macAddress)});

        if (affectedRows == 0) {
            //No row for this device yet, add a new one with the values
            db.insert("SENSOR_OWNER", null, values);
        }
        closeDatabase();
    }

    public void addSensorProAccountOwnership(String macAddress, boolean proAccount) {
        SQLiteDatabase db = openDatabase();
        ContentValues values = new ContentValues();
        values.put("deviceName", macAddress);
        values.put("proAccount", proAccount);

        //Update the row of this device; update returns the number of affected rows
        int affectedRows = db.update("SENSOR_OWNER", values, "deviceName = ?", new String[]{String.valueOf(macAddress)});

        if (affectedRows == 0) {
            //No row for this device yet, add a new one with the values
            db.insert("SENSOR_OWNER", null, values);
        }
        closeDatabase();
    }

    /**
     * Maps deviceName to [sensorOwnership, proAccount]. proAccount is read as a raw int, so
     * callers must test it for 1 themselves.
     */
    public HashMap<String, List<Integer>> getAllSensorOwnerships() {
        HashMap<String, List<Integer>> ownershipList = new HashMap<>();

        Cursor cursor = openDatabase().rawQuery("SELECT * FROM SENSOR_OWNER", null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String macAddress = cursor.getString(cursor.getColumnIndex("deviceName"));
                int ownership = cursor.getInt(cursor.getColumnIndex("sensorOwnership"));
                int proAccount = cursor.getInt(cursor.getColumnIndex("proAccount"));

                List<Integer> list = new ArrayList<>();
                list.add(ownership);
                list.add(proAccount);

                //Add list item
                ownershipList.put(macAddress, list);
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }

        closeDatabase();
        return ownershipList;
    }

    /**
     * A null mac address, a missing row and any code outside 1 to 4 all give the no_info text.
     * Only codes 1 to 4 map to an ownership label.
     */
    public String getSensorOwnership(String macAddress) {
        SQLiteDatabase db = openDatabase();
        int ownership = 0;

        if (macAddress != null) {
            Cursor cursor = db.rawQuery("SELECT  * FROM SENSOR_OWNER WHERE deviceName = ? ", new String[]{macAddress});

            if (cursor != null && cursor.moveToFirst()) {
                ownership = cursor.getInt(cursor.getColumnIndex("sensorOwnership"));
            }

            if (cursor != null) {
                cursor.close();
            }
        }

        String senorOwnership = App.context.getString(R.string.no_info);
        switch (ownership) {
            case 0:
                break;
            case 1:
                senorOwnership = App.context.getString(R.string.unregistered);
                break;
            case 2:
                senorOwnership = App.context.getString(R.string.claimed);
                break;
            case 3:
                senorOwnership = App.context.getString(R.string.registered);
                break;
            case 4:
                senorOwnership = App.context.getString(R.string.foreign);
                break;
        }
        return senorOwnership;
    }

    /**
     * Only a stored 1 counts as a pro account; a missing row gives false.
     */
    public synchronized boolean getSensorProAccountOwnership(String macAddress) {
        boolean proAccount = false;

        Cursor cursor = openDatabase().rawQuery("SELECT  * FROM SENSOR_OWNER WHERE deviceName = ? ", new String[]{macAddress});

        if (cursor != null && cursor.moveToFirst()) {
            int account = cursor.getInt(cursor.getColumnIndex("proAccount"));
            if (account == 1) {
                proAccount = true;
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        return proAccount;
    }

    /**
     * Returns the stored position of the sensor
     *
     * @param mac the device name of the sensor
     * @return The sensor's position id
     */
    public int getSensorPosition(String mac) {
        SensorOpenSpace openSpace = getOpenSpace(mac);

        return openSpace.positionId;
    }

    public int getSensorOrientationTransformationOfX(String mac) {
        SensorOpenSpace openSpace = getOpenSpace(mac);

        return openSpace.orientationTransformationOfXId;
    }

    public int getSensorOrientationTransformationOfY(String mac) {
        SensorOpenSpace openSpace = getOpenSpace(mac);

        return openSpace.orientationTransformationOfYId;
    }

    public int getSensorOrientationTransformationOfZ(String mac) {
        SensorOpenSpace openSpace = getOpenSpace(mac);

        return openSpace.orientationTransformationOfZId;
    }

    public float getTemperatureOffset(String mac) {
        SensorOpenSpace openSpace = getOpenSpace(mac);

        return openSpace.temperatureOffset;
    }

    /**
     * A sensor counts as unconfigured when its stored position and X/Y/Z transformations are all
     * 0, which is also what getOpenSpace returns when no row exists. It also counts as
     * unconfigured when they equal the fixed combination listed for its type. Each getter call
     * re-runs getOpenSpace, so one check can query SENSOR_INFO up to eight times.
     */
    public boolean isSensorConfigured(String mac, ITTPeripheral.SensorType sensorType) {
        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal() || sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal()) {
            return !((getSensorPosition(mac) == 0 && getSensorOrientationTransformationOfX(mac) == 0 && getSensorOrientationTransformationOfY(mac) == 0 && getSensorOrientationTransformationOfZ(mac) == 0) || (getSensorPosition(mac) == 1 && getSensorOrientationTransformationOfX(mac) == 1 && getSensorOrientationTransformationOfY(mac) == 3 && getSensorOrientationTransformationOfZ(mac) == 2));
        } else if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
            return !((getSensorPosition(mac) == 0 && getSensorOrientationTransformationOfX(mac) == 0 && getSensorOrientationTransformationOfY(mac) == 0 && getSensorOrientationTransformationOfZ(mac) == 0) || (getSensorPosition(mac) == 5 && getSensorOrientationTransformationOfX(mac) == 4 && getSensorOrientationTransformationOfY(mac) == 1 && getSensorOrientationTransformationOfZ(mac) == 3));
        } else if (sensorType.ordinal() == ITTPeripheral.SensorType.PressureSensor.ordinal()) {
            PressureSensorThresholds sensorThresholds = getPressureSensorThresholds(mac);

            // A null threshold set counts as unconfigured. Otherwise the sensor counts as
            // configured as soon as any one of the four thresholds differs from its default.
            return sensorThresholds != null &&
                    !(sensorThresholds.getAlarmHigh().isDefaultHighAlarmThreshold() && sensorThresholds.getWarningHigh().isDefaultHighWarningThreshold() &&
                            sensorThresholds.getWarningLow().isDefaultLowWarningThreshold() && sensorThresholds.getAlarmLow().isDefaultLowAlarmThreshold());
        } else {
            // Types with no stored setup to check are always reported as configured.
            return true;
        }
    }

    /**
     * Any null argument makes this a silent no-op. Rows are matched on resultid and deviceName
     * only, so writing the same result and device under another routeId updates that row's routeid
     * instead of adding a second row.
     */
    public synchronized void addRouteOpenSpace(String routeId, String resultId, String deviceName, SensorOpenSpace openSpace) {
        if (routeId == null || resultId == null || deviceName == null || openSpace == null) {
            return;
        }

        SQLiteDatabase db = openDatabase();
        ContentValues values = new ContentValues();
        values.put("routeid", routeId);
        values.put("resultid", resultId);
        values.put("deviceName", deviceName);
        values.put("devicePosition", openSpace.positionId);
        values.put("device_X_ORIENTATION_TRANSFORMATION", openSpace.orientationTransformationOfXId);
        values.put("device_Y_ORIENTATION_TRANSFORMATION", openSpace.orientationTransformationOfYId);
        values.put("device_Z_ORIENTATION_TRANSFORMATION", openSpace.orientationTransformationOfZId);
        values.put("devicetemperatureOffset", openSpace.temperatureOffset);
        values.put("deviceLocked", openSpace.locked);

        // As in addOpenSpace, a null tag keeps whatever tag the matched row already has.
        if (openSpace.tag != null) {
            values.put("deviceTag", openSpace.tag);
        }

        values.put("deviceClaimed", openSpace.claimed);

        //Update the row of this result and device; update returns the number of affected rows
        int affectedRows = db.update("ROUTE_SENSOR_INFO", values, "resultid = ? AND deviceName = ?", new String[]{resultId, deviceName});

        if (affectedRows == 0) {
            //No row for this result and device yet, add a new one with the values
            db.insert("ROUTE_SENSOR_INFO", null, values);
        }

        closeDatabase();
    }

}
