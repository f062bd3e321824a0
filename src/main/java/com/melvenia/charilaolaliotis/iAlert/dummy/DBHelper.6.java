package com.melvenia.charilaolaliotis.iAlert.dummy;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ObjectBox;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.melvenia.charilaolaliotis.iAlert.Pressuregattcallbacks.PressureInitialDataCallBack;
import com.melvenia.charilaolaliotis.iAlert.charparser.ParserHelper;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.models.AssetTrain;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPressureSensor;
import com.melvenia.charilaolaliotis.iAlert.record.ITTSystemParamsRecord;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class DBHelper extends SQLiteOpenHelper {
  
  /**
   * One queued message: raw payload bytes plus topic. The ID is set only when the message is read
   * back from awsmessage, and deletion uses it to find the row.
   */
  public static class Message {
    
    private long id;
    private String topic;
    private byte[] data;
  
    Message() { }
    
    public static Message message(byte[] data, String topic) {
      Message m = new Message();
      m.setData(data);
      m.setTopic(topic);
      return m;
    }
    
    public void setId(long id) {
      this.id = id;
    }
    
    public byte[] getData() {
      return data;
    }
  
    public String getTopic() {
      return topic;
    }
  
    private void setTopic(String topic) {
      this.topic = topic;
    }
  
    private void setData(byte[] data) {
      this.data = data;
    }
  }

  /**
   * Static, so it is shared across all DBHelper instances, unlike the synchronized methods, which
   * lock on the instance.
   */
  private static final Object databaseLock = new Object();

  public synchronized void deleteIAlertInformationAfterErase(String deviceName, ITTPeripheral.SensorType sensorType){
    // A null device name returns before the database is opened.
    if(deviceName == null)
      return;
    SQLiteDatabase db = this.openDatabase();
    String[] whereArgs = new String[]{deviceName};

    // Branches compare ordinals. Any sensor type not listed deletes nothing from SQLite here,
    // though its JSON records below are still removed. The iAlert2 tables key the device under
    // different column names (DEVICE_NAME, IALERT_ID, ialertid, deviceName), all matched against
    // the same device name.
    if(sensorType.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal()) {
      db.delete("COUNTERS", "DEVICE_NAME" + " = ?", whereArgs);
      db.delete("EQUIPMENT_INFO", "IALERT_ID" + " = ?", whereArgs);
      db.delete("trendtable", "deviceName" + " = ?", whereArgs);
      db.delete("alarmtrendtable", "deviceName" + " = ?", whereArgs);
      db.delete("ffttable", "deviceName" + " = ?", whereArgs);
      db.delete("fftlongtable", "deviceName" + " = ?", whereArgs);
      db.delete("rpdcurvetable", "ialertid" + " = ?", whereArgs);
      db.delete("edquipdetails", "deviceName" + " = ?", whereArgs);
      db.delete("twftable", "deviceName" + " = ?", whereArgs);
      db.delete("fftalarmtable", "deviceName" + " = ?", whereArgs);
      db.delete("vrmstable", "deviceName" + " = ?", whereArgs);
      db.delete("reports", "deviceName" + " = ?", whereArgs);
      db.delete("SENSOR_INFO", "deviceName" + " = ?", whereArgs);
    }
    else if(sensorType.ordinal() == ITTPeripheral.SensorType.PressureSensor.ordinal()){
      db.delete("pressure_trendtable", "deviceName" + " = ?", whereArgs);
      db.delete("pressure_alarmtrendtable", "deviceName" + " = ?", whereArgs);
      db.delete("SENSOR_INFO", "deviceName" + " = ?", whereArgs);
    } else if(sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() ||
        sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()){
      // iAlert3 data lives in ObjectBox rather than SQLite, so only SENSOR_INFO is deleted through
      // db for these types.
      ObjectBox.deleteiAlert3DoTrendRecord(sensorType, deviceName);
      ObjectBox.deleteiAlert3SystemStructure(deviceName);
      // OHS sensors get every iAlert3 deletion plus their own system structure.
      if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
        ObjectBox.deleteiAlert3OHSSystemStructure(deviceName);
      }
      ObjectBox.deleteiAlert3TrendRecords(sensorType, deviceName);
      ObjectBox.deleteiAlert3FFTRecords(deviceName);
      ObjectBox.deleteiAlert3UIFFTRecords(deviceName);
      db.delete("SENSOR_INFO", "deviceName" + " = ?", whereArgs);

    }

    this.closeDatabase();
    // Runs after the database is closed, and for every sensor type.
    deleteRecordsAsJsonForIAlert(deviceName);
  }

  public String getDevAddress(String deviceName){
    String selectQuery = "SELECT  * FROM advpacket WHERE deviceName =  ?";
    SQLiteDatabase db = this.openDatabase();
    Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(deviceName)});
    String devaddress = null;
    if (cursor != null && cursor.moveToFirst()) {
      // Every matching row is visited and the last one wins. Null when no row matches.
      do {
        devaddress = cursor.getString(cursor.getColumnIndex("deviceaddress"));
      }
      while (cursor.moveToNext());
    }
    if (cursor != null) {
      cursor.close();
    }
    this.closeDatabase();
    return devaddress;
  }

  public void addAWSMessage(byte[] message, String topic) {
    SQLiteDatabase db = this.openDatabase();
    ContentValues values = new ContentValues();
    values.put("awsmessage", message);
    values.put("topic", topic);
    db.insert("awsmessage", null, values);
    this.closeDatabase();
  }
  public void getAWSMessages(ArrayList<Message> messagesFromOld) {
    // Select All Query
    String selectQuery = "SELECT * FROM awsmessage";

    SQLiteDatabase db = this.openDatabase();
    Cursor cursor = db.rawQuery(selectQuery, null);

    // looping through all rows and adding to list
    if (cursor != null && cursor.moveToFirst()) {
      do {
        // Column 0 is taken as the row ID, so it must stay the first column of awsmessage.
        long id = cursor.getLong(0);
        byte[] message = cursor.getBlob(cursor.getColumnIndex("awsmessage"));
        String topic = cursor.getString(cursor.getColumnIndex("topic"));
        Message m = Message.message(message, topic);
        m.setId(id);
        // Appends to the caller's list without clearing it, so existing entries are kept.
        messagesFromOld.add(m);
      } while (cursor.moveToNext());
    }
    if (cursor != null) {
      cursor.close();
    }
    this.closeDatabase();
  }

  public void deleteAWSMessage(Message message) {
    SQLiteDatabase db = this.openDatabase();
    db.delete("awsmessage",
        "id" + " = " + message.id, null);
    this.closeDatabase();
  }
  // Adding/Updating firmware version
  public synchronized void addFirmwareVersion(String deviceName, int firmwareVersion) {
    // Create a new database record.
    SQLiteDatabase db = this.openDatabase();
    ContentValues values = new ContentValues();
    // Puts data into values.
    values.put("deviceName", deviceName);
    values.put("firmware_version", firmwareVersion);
    // updating row
    long updateResult = db.update("running_threshold", values, "deviceName" + " = ?", new String[]{String.valueOf(deviceName)});
    if (updateResult == 0) {
      db.insert("running_threshold", null, values);
    }
    this.closeDatabase();
  }
  public synchronized int getFirmwareVersion(String deviceName) {
    String selectQuery = "SELECT  firmware_version FROM running_threshold WHERE deviceName = ?";
    SQLiteDatabase db = this.openDatabase();

    Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(deviceName)});

    int firmwareVersion = 0;

    // 0 when the device has no row.
    if (cursor != null && cursor.moveToFirst()) {
      firmwareVersion =  cursor.getInt(0);
    }
    if (cursor != null) {
      cursor.close();
    }

    return firmwareVersion;
  }
  // Adding/Updating running threshold
  public synchronized void addRunningThreshold(String deviceName, int firmwareVersion, float runningThreshold) {
    // Create a new database record.
    SQLiteDatabase db = this.openDatabase();
    ContentValues values = new ContentValues();
    // Puts data into values.
    values.put("deviceName", deviceName);
    values.put("firmware_version", firmwareVersion);
	  values.put("runningThreshold", runningThreshold);
    // updating row
    long updateResult = db.update("running_threshold", values, "deviceName" + " = ?", new String[]{String.valueOf(deviceName)});
    if (updateResult == 0) {
      db.insert("running_threshold", null, values);
    }
    this.closeDatabase();
  }
  public synchronized float getRunningThreshold(String devicename) {
    String selectQuery = "SELECT runningThreshold FROM running_threshold WHERE deviceName = ?";
    SQLiteDatabase db = this.openDatabase();

    Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(devicename)});

    float runningThreshold = 0;

    if (cursor != null && cursor.moveToFirst()) {
        // A row can exist without a threshold when it was first created by addFirmwareVersion or
        // the system-params methods. Only a REAL value is read, so a NULL or other type leaves the
        // result at 0, the same as a missing row.
        if(cursor.getType(0) == Cursor.FIELD_TYPE_FLOAT){
            runningThreshold = cursor.getFloat(0);
        }
    }
    if (cursor != null) {
      cursor.close();
    }

    return runningThreshold;
  }

  public synchronized void addITTSystemParamsRecord(String devicename, ITTSystemParamsRecord record) {
    // A null record is a no-op and nothing is opened.
    if(record == null)
      return;

    // Create a new database record.
    SQLiteDatabase db = this.openDatabase();
    ContentValues values = new ContentValues();
    // Puts data into values.
    values.put("deviceName", devicename);
    // Stored exactly as the getters return them, with no unit conversion.
    values.put("acquisition_rate", record.getAcquisitionRateIn5SecondsInterval());
    values.put("alarm_wake_up_rate", record.getAlarmCheckIntervalIn5SecondsInterval());

    // updating row
    long updateResult = db.update("running_threshold", values, "deviceName" + " = ?", new String[]{String.valueOf(devicename)});
    if (updateResult == 0) {
      db.insert("running_threshold", null, values);
    }
    this.closeDatabase();
  }
  /**
   * Update a iAlert sensor itt system params record in the SQLITE table.
   *
   * @param item {@link ExampleListItem}
   */
  public synchronized void addITTSystemParams(String devicename, ExampleListItem item) {
    
    // Create a new database record.
    SQLiteDatabase db = this.openDatabase();
    ContentValues values = new ContentValues();
    // Puts data into values.
    values.put("deviceName", devicename);
    values.put("acquisition_rate", item.getAcquisitionRate());
    values.put("alarm_wake_up_rate", item.getAlarmWakeupRate());

    // updating row
    long updateResult = db.update("running_threshold", values, "deviceName" + " = ?", new String[]{String.valueOf(devicename)});
    if (updateResult == 0) {
      db.insert("running_threshold", null, values);
    }
    this.closeDatabase();
  }

  public synchronized ArrayList<Integer> getITTSystemParamsInfo(String devicename) {

    ArrayList<Integer> listItems = new ArrayList<>();
    // Select All Query
    String selectQuery = "SELECT  * FROM running_threshold WHERE deviceName = ?";
    SQLiteDatabase db = this.openDatabase();

    Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(devicename)});

    // Empty list when the device has no row, otherwise exactly [acquisition_rate,
    // alarm_wake_up_rate] in that order.
    if (cursor != null && cursor.moveToFirst()) {
      int acquisition_rate =  cursor.getInt(cursor.getColumnIndex("acquisition_rate"));
      int alarm_wake_up_rate =  cursor.getInt(cursor.getColumnIndex("alarm_wake_up_rate"));
      listItems.add(acquisition_rate);
      listItems.add(alarm_wake_up_rate);
    }
    if (cursor != null) {
      cursor.close();
    }

    return listItems;
  }

  /**
   * Writes all four pressure columns at once. The single-field methods below upsert into the same
   * per-device row and leave the other columns intact.
   */
  public synchronized void addPressureSensorProperties(String deviceName, PressureInitialDataCallBack.PressureInitialDataCallBackResult pressureInitialDataCallBackResult) {
    // Create a new database record.
    SQLiteDatabase db = this.openDatabase();
    ContentValues values = new ContentValues();
    // Puts data into values.
    values.put("deviceName", deviceName);
    values.put("pressure_sensor_type_blob", pressureInitialDataCallBackResult.getPressureSensorType().getSensorTypeData());
    values.put("pressure_acquisition_rate_blob", pressureInitialDataCallBackResult.getAcquisitionRateBytes());
    values.put("pressure_current_timestamp", pressureInitialDataCallBackResult.getCurrent_timestamp());
    values.put("pressure_alarm_current_timestamp", pressureInitialDataCallBackResult.getAlarm_current_timestamp());
    // updating row
    long updateResult = db.update("pressure_properties", values, "deviceName" + " = ?", new String[]{String.valueOf(deviceName)});
    if (updateResult == 0) {
      db.insert("pressure_properties", null, values);
    }
    this.closeDatabase();
  }

  public synchronized void addPressureSensorType(String deviceName, ITTPressureSensor.ITTPressureSensorType pressureSensorType) {
    // Create a new database record.
    SQLiteDatabase db = this.openDatabase();
    ContentValues values = new ContentValues();
    // Puts data into values.
    values.put("deviceName", deviceName);
    values.put("pressure_sensor_type_blob", pressureSensorType.getSensorTypeData());
    // updating row
    long updateResult = db.update("pressure_properties", values, "deviceName" + " = ?", new String[]{String.valueOf(deviceName)});
    if (updateResult == 0) {
      db.insert("pressure_properties", null, values);
    }
    this.closeDatabase();
  }

  public synchronized void addPressureSensorAcquisitionRate(String deviceName, byte[] acquisitionRateBytes) {
    // Create a new database record.
    SQLiteDatabase db = this.openDatabase();
    ContentValues values = new ContentValues();
    // Puts data into values.
    values.put("deviceName", deviceName);
    values.put("pressure_acquisition_rate_blob", acquisitionRateBytes);
    // updating row
    long updateResult = db.update("pressure_properties", values, "deviceName" + " = ?", new String[]{String.valueOf(deviceName)});
    if (updateResult == 0) {
      db.insert("pressure_properties", null, values);
    }
    this.closeDatabase();
  }

  public synchronized int getPressureSensorAcquisitionRate(String deviceName) {
    // Select All Query
    String selectQuery = "SELECT  * FROM pressure_properties WHERE deviceName = ?";
    SQLiteDatabase db = this.openDatabase();

    Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(deviceName)});

    int acquisitionRate = 0;
    // 0 when the device has no pressure_properties row.
    if (cursor != null && cursor.moveToFirst()) {
      byte[] acquisitionRateBytes =  cursor.getBlob(cursor.getColumnIndex("pressure_acquisition_rate_blob"));
      acquisitionRate = ParserHelper.parseLittleEndian16BitUInt(acquisitionRateBytes);

    }
    if (cursor != null) {
      cursor.close();
    }
    this.closeDatabase();
    return acquisitionRate;
  }

  public synchronized void addPressureSensorCurrentTimestamp(String deviceName, int currentTimestamp) {
    // Create a new database record.
    SQLiteDatabase db = this.openDatabase();
    ContentValues values = new ContentValues();
    // Puts data into values.
    values.put("deviceName", deviceName);
    values.put("pressure_current_timestamp", currentTimestamp);
    // updating row
    long updateResult = db.update("pressure_properties", values, "deviceName" + " = ?", new String[]{String.valueOf(deviceName)});
    if (updateResult == 0) {
      db.insert("pressure_properties", null, values);
    }
    this.closeDatabase();
  }

  public ITTPressureSensor.ITTPressureSensorType getPressureSensorType(String deviceName) {
    // Select All Query
    SQLiteDatabase db = this.openDatabase();
    String selectQuery = "SELECT  * FROM pressure_properties WHERE deviceName = ?";
    Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(deviceName)});
    // Null when the device has no row.
    ITTPressureSensor.ITTPressureSensorType type = null;
    if (cursor != null && cursor.moveToFirst()) {
      byte[] bytesArray =  cursor.getBlob(cursor.getColumnIndex("pressure_sensor_type_blob"));
      type = ITTPressureSensor.ITTPressureSensorType.pressureSensorTypeWithData(bytesArray);
    }
    if (cursor != null) {
      cursor.close();
    }
    this.closeDatabase();
    return type;
  }

  /**
   * Reads every stored train and asset, then writes each one back with the account ID held by its
   * parsed object, filling the accountid column. It works on the caller's handle and never opens
   * or closes the database itself, so the caller owns the connection for the whole pass.
   */
  private void setAccountIDToAssetTrainsAndAssets(SQLiteDatabase db) {
    Collection<AssetTrain> assetTrains = getAllAssetTrains(db).values();
  
    Gson gson = new Gson();
    for (AssetTrain assetTrain : assetTrains) {
      String assetTrainData = gson.toJson(assetTrain.getAssetTrainData());
      String accountID = assetTrain.getAccountId();
      addAssetTrain(db, assetTrain.assetTrainId, assetTrainData, accountID);
    }
  
    ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assetsArray = new ArrayList<>();
    getAllAssets(db, assetsArray);
  
    for (ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset a : assetsArray) {
      String assetData = gson.toJson(a.getAssetData());
      addAsset(db, a.id, a.asBuilt, assetData, a.accountID, a.assetTrainId);
    }
  }

  private HashMap<String, AssetTrain> getAllAssetTrains(SQLiteDatabase db) {
    HashMap<String, AssetTrain> assetTrains = new HashMap<>();

    // Select All Query
    String selectQuery = "SELECT  * FROM ASSET_TRAIN_INFO";

    Cursor cursor = db.rawQuery(selectQuery, null);
    if (cursor != null && cursor.moveToFirst()) {
      Gson gson = new Gson();
      do {
        String assetTrainId = cursor.getString(cursor.getColumnIndex("asset_train_id"));
        String assetTrainJson = cursor.getString(cursor.getColumnIndex("ASSET_TRAIN_DATA"));
        AssetTrain assetTrain = null;
        // A NULL or unparsable ASSET_TRAIN_DATA throws inside this block, for example from the
        // field assignment on a null result, and the row is skipped rather than failing the whole
        // read. The JSON is parsed twice: once into the typed object and once as a raw JsonObject
        // kept alongside it.
        try {
          assetTrain = gson.fromJson(assetTrainJson, AssetTrain.class);
          JsonObject assetTrainData = gson.fromJson(assetTrainJson, JsonObject.class);

          // The ID comes from the column, not the JSON, so the map key always matches
          // asset_train_id.
          assetTrain.assetTrainId = assetTrainId;
          assetTrain.clearAssets();
          assetTrain.setAssetTrainData(assetTrainData);
        } catch (Exception e) {
          assetTrain = null;
        }

        if (assetTrain != null) {
          assetTrains.put(assetTrain.assetTrainId, assetTrain);
        }

      } while (cursor.moveToNext());
    }
    if (cursor != null) {
      cursor.close();
    }
    return assetTrains;
  }

  /**
   * Uses the caller's handle and does not open or close the database.
   */
  private void addAssetTrain(SQLiteDatabase db, String assetTrainId, String assetTrainData,
      String accountId) {
    // Create a new database record.
    synchronized (databaseLock) {

      ContentValues values = new ContentValues();
      // Puts data into values.
      values.put("asset_train_id", assetTrainId);
      values.put("ASSET_TRAIN_DATA", assetTrainData);
      values.put("accountid", accountId);
      // updating row
      long updateResult = db.update("ASSET_TRAIN_INFO", values, "asset_train_id" + " = ?", new String[]{String.valueOf(assetTrainId)});
      if (updateResult == 0) {
        db.insert("ASSET_TRAIN_INFO", null, values);
      }

    }
  }

  private HashMap<String, HashMap<String, ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset>> getAllAssets(SQLiteDatabase db, ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assetsArray) {
    HashMap<String, HashMap<String, ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset>>  assets = new HashMap<>();

    // Select All Query
    String selectQuery = "SELECT  * FROM ASSET_INFO";

    Cursor cursor = db.rawQuery(selectQuery, null);
    if (cursor != null && cursor.moveToFirst()) {
      Gson gson = new Gson();
      do {
        String assetId = cursor.getString(cursor.getColumnIndex("asset_id"));
        // The flag is stored as 1 or 0, so anything other than 1 reads as not as-built.
        boolean assetBuilt = ((cursor.getInt(cursor.getColumnIndex("asset_as_built")) == 1));
        String assetJson = cursor.getString(cursor.getColumnIndex("ASSET_DATA"));
        ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset = null;
        try {
          asset = gson.fromJson(assetJson, ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset.class);
          JsonObject assetData = gson.fromJson(assetJson, JsonObject.class);
          asset.setAssetData(assetData);
        } catch (Exception e) {
          asset = null;
        }

        // Column values override whatever id and asBuilt the JSON carried. Results go only into
        // assetsArray.
        if (asset != null) {
          asset.id = assetId;
          asset.asBuilt = assetBuilt;
          assetsArray.add(asset);
        }
      } while (cursor.moveToNext());
    }
    if (cursor != null) {
      cursor.close();
    }

    return assets;
  }


	private synchronized void addAsset(SQLiteDatabase db, String assetId, boolean assetBuilt,
	                                   String assetData, String accountId, String assetTrainId) {
		// Create a new database record.
		ContentValues values = new ContentValues();
		// Puts data into values.
		values.put("asset_id", assetId);
		values.put("asset_as_built", assetBuilt);
		values.put("ASSET_DATA", assetData);
		values.put("accountid", accountId);
		values.put("asset_train_id", assetTrainId);
		// updating row
		long updateResult = db.update("ASSET_INFO", values, "asset_id" + " = ?" + " AND " + "asset_as_built" + " = " + (assetBuilt ? 1 : 0), new String[]{String.valueOf(assetId)});
		if (updateResult == 0) {
			db.insert("ASSET_INFO", null, values);
		}
	}
	
	/**
	 * Same upsert as the private overload, but this one opens and closes the database itself.
	 */
	public void addAssetTrain(String assetTrainId, String assetTrainData, String accountId) {
		// Create a new database record.
		synchronized (databaseLock) {
			final SQLiteDatabase db = this.openDatabase();
			ContentValues values = new ContentValues();
			// Puts data into values.
			values.put("asset_train_id", assetTrainId);
			values.put("ASSET_TRAIN_DATA", assetTrainData);
			values.put("accountid", accountId);
			// updating row
			long updateResult = db.update("ASSET_TRAIN_INFO", values, "asset_train_id" + " = ?", new String[]{String.valueOf(assetTrainId)});
			if (updateResult == 0) {
				db.insert("ASSET_TRAIN_INFO", null, values);
			}
			this.closeDatabase();
		}
	}
	
	/**
	 * Rows whose JSON fails to parse are left out rather than failing the whole result.
	 */
	public synchronized HashMap<String, AssetTrain> getAllAssetTrains(String accountID) {
		HashMap<String, AssetTrain> assetTrains = new HashMap<>();

		final SQLiteDatabase db = this.openDatabase();

		// Select All Query
		String selectQuery = "SELECT  * FROM ASSET_TRAIN_INFO WHERE accountid" + " = ?";

		Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(accountID)});
		if (cursor != null && cursor.moveToFirst()) {
			Gson gson = new Gson();
			do {
				String assetTrainId = cursor.getString(cursor.getColumnIndex("asset_train_id"));
				String assetTrainJson = cursor.getString(cursor.getColumnIndex("ASSET_TRAIN_DATA"));
				AssetTrain assetTrain = null;
				try {
					assetTrain = gson.fromJson(assetTrainJson, AssetTrain.class);
					JsonObject assetTrainData = gson.fromJson(assetTrainJson, JsonObject.class);

					assetTrain.assetTrainId = assetTrainId;
					assetTrain.clearAssets();
					assetTrain.setAssetTrainData(assetTrainData);
				} catch (Exception e) {
					assetTrain = null;
				}

				if (assetTrain != null) {
					assetTrains.put(assetTrain.assetTrainId, assetTrain);
				}

			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
		return assetTrains;
	}

	public synchronized AssetTrain getAssetTrain(String assetTrainID) {
		AssetTrain assetTrain = null;

		// A null ID returns null without opening the database.
		if (assetTrainID == null) {
			return assetTrain;
		}

		final SQLiteDatabase db = this.openDatabase();

		// Select All Query
		String selectQuery = "SELECT  * FROM ASSET_TRAIN_INFO WHERE asset_train_id" + " = ?";

		Cursor cursor = db.rawQuery(selectQuery, new String[]{assetTrainID});
		// Only the first matching row is used. A parse failure leaves the result null.
		if (cursor != null && cursor.moveToFirst()) {
			Gson gson = new Gson();
			String assetTrainJson = cursor.getString(cursor.getColumnIndex("ASSET_TRAIN_DATA"));
			try {
				AssetTrain parsedAssetTrain = gson.fromJson(assetTrainJson, AssetTrain.class);
				JsonObject assetTrainData = gson.fromJson(assetTrainJson, JsonObject.class);

				parsedAssetTrain.assetTrainId =  assetTrainID;
				parsedAssetTrain.clearAssets();
				parsedAssetTrain.setAssetTrainData(assetTrainData);
				assetTrain = parsedAssetTrain;
			} catch (Exception e) {

			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return assetTrain;
	}

	public synchronized void deleteAssetTrains(String accountID) {
		final SQLiteDatabase db = this.openDatabase();

		// Delete all rows matching our query.
		db.delete("ASSET_TRAIN_INFO", "accountid" + " = ?", new String[]{String.valueOf(accountID)});

		this.closeDatabase();
	}
	public synchronized void deleteAssets(String accountID) {
		final SQLiteDatabase db = this.openDatabase();

		// Delete all rows matching our query.
		db.delete("ASSET_INFO", "accountid" + " = ?", new String[]{String.valueOf(accountID)});

		this.closeDatabase();
	}

	public synchronized void deleteAsset(String assetID, boolean asBuilt) {
		final SQLiteDatabase db = this.openDatabase();

		// Delete all rows matching our query.
		db.delete("ASSET_INFO", "asset_id" + " = ? AND " + "asset_as_built" + " = " + (asBuilt ? 1 : 0), new String[]{String.valueOf(assetID)});

		this.closeDatabase();
	}

	public synchronized void addAsset(String assetID, boolean asBuilt, String assetData, String accountID, String assetTrainID) {
		final SQLiteDatabase db = this.openDatabase();

		// A null train ID is stored as an empty string, not NULL.
		if (assetTrainID == null) {
			assetTrainID = "";
		}

		ContentValues values = new ContentValues();
		// Puts data into values.
		values.put("asset_id", assetID);
		values.put("asset_as_built", asBuilt);
		values.put("ASSET_DATA", assetData);
		values.put("accountid", accountID);
		values.put("asset_train_id", assetTrainID);

		// updating row
		long updateResult = db.update("ASSET_INFO", values, "asset_id" + " = ? AND " + "asset_as_built" + " = " + (asBuilt ? 1 : 0), new String[]{String.valueOf(assetID)});
		if (updateResult == 0) {
			db.insert("ASSET_INFO", null, values);
		}

		this.closeDatabase();
	}

	/**
	 * Returns an empty map when no row matches, the stored data is not a JSON object, or
	 * conversion fails.
	 */
	public synchronized HashMap<String, Object> getAsset(String asset, boolean asBuilt) {
		HashMap<String, Object> assetItem = new HashMap<>();

		final SQLiteDatabase db = this.openDatabase();

		// Select All Query
		String selectQuery = "SELECT  * FROM ASSET_INFO WHERE asset_id" + " = ? AND " + "asset_as_built" + " = " + (asBuilt ? 1 : 0);

		Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(asset)});
		if (cursor != null && cursor.moveToFirst()) {
			String assetJson = cursor.getString(cursor.getColumnIndex("ASSET_DATA"));
			Gson gson = new Gson();

			JsonParser parser = new JsonParser();
			JsonObject jsonObject = null;
			try {
				JsonElement element = parser.parse(assetJson);
				jsonObject = element.getAsJsonObject();
			} catch (Exception e) {

			}

			if (jsonObject != null) {
				// Gson maps JSON into plain maps, lists, strings, booleans and Doubles here, so
				// numeric fields come back as Double.
				Type inputType = new TypeToken<HashMap<String, Object>>() {}.getType();
				try {
					assetItem = gson.fromJson(jsonObject, inputType);
					// Added after parsing, so these keys overwrite any "id" or "asBuilt" in the
					// stored JSON.
					assetItem.put("id", asset);
					assetItem.put("asBuilt", asBuilt);
				} catch (Exception e) {

				}
			}

		}
		if (cursor != null) {
			cursor.close();
		}
		return assetItem;
	}
}
