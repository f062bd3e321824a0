/*
 * Stores MQTT messages in a local SQLite table and serves them back through an in-memory cache
 * held in static fields. getInstance builds the single helper and resets the cache on first use.
 * saveMQTTMessage inserts rows. getMQTTMessages either copies the cache or, when the cache is
 * empty, pages through the table ten rows at a time in id order. It fills both the caller's list
 * and the cache until a page comes back short or the size estimate passes its limit.
 * deleteMQTTMessage removes a row and its cached copy and lowers the estimate; all table access
 * goes through openDatabase.
 */
package com.melvenia.iAlertAndroidSDK.ITTSensorManager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class ITTCoreDataController extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "ITT-iAlertkit-Android-IoTMessagesDatabase.db";
    private static final String ITTMQTTMESSAGE_TABLE = "ITTMQTTMessageTable";
    /**
     * 1048576 bytes is 1 MiB, the ceiling on the estimated cache size that parseCursor checks
     * before each row.
     */
    private static final long mqttMemoryLimitInBytes = 1048576L;
    /**
     * Running sum of getNumberOfBytes for cached messages: raised in parseCursor, lowered in
     * deleteMQTTMessage and reset when the singleton is built.
     */
    private static long mqttMemoryInBytes = 0L;
    private static ITTCoreDataController instance = null;
    /**
     * Cache shared by all calls; once it holds anything, getMQTTMessages returns its contents
     * without reading the table.
     */
    static private ArrayList<ITTMQTTMessage> mqttMessages;
    /**
     * Counts openDatabase calls; only the first one opens the database, and later calls reuse
     * mDatabase.
     */
    private int mOpenCounter = 0;
    private SQLiteDatabase mDatabase;

    private ITTCoreDataController(Context context) {
        // Schema version 3; onUpgrade walks from the stored version up to this one.
        super(context, DATABASE_NAME, null, 3);
    }

    /**
     * A null context throws IllegalArgumentException; otherwise the context is used only on the
     * first call, when the singleton is built.
     */
    static ITTCoreDataController getInstance(Context context) {
        if (context == null) {
            String errMsg = "ITTCoreDataController not attached to a Context";
            Log.e("ITTCoreDataController: ", errMsg);
            throw new IllegalArgumentException(errMsg);
        }
        if (instance == null) {
            instance = new ITTCoreDataController(context);
            // The cache and the size estimate start empty together with the new instance.
            mqttMessages = new ArrayList<>();
            mqttMemoryInBytes = 0;
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A fresh database gets the base table plus the three later columns, so it ends with the
        // same columns as a version 1 table upgraded to 3.
        db.execSQL("CREATE TABLE if not exists " + ITTMQTTMESSAGE_TABLE + " (id integer PRIMARY KEY, data blob, topic text, timestamp integer)");
        db.execSQL("alter table " + ITTMQTTMESSAGE_TABLE + " add column macAddress text");
        db.execSQL("alter table " + ITTMQTTMESSAGE_TABLE + " add column userID text");
        db.execSQL("alter table " + ITTMQTTMESSAGE_TABLE + " add column counter integer");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Applies each version step in order: going from 1 to 3 runs case 2 then case 3, and going
        // from 2 to 3 runs only case 3.
        for (int i = oldVersion + 1; i <= newVersion; ++i) {
            switch (i) {
                case 2:
                    // A failing ALTER, such as one for a column that already exists, is printed
                    // and skipped so the remaining steps still run.
                    try {
                        db.execSQL("alter table " + ITTMQTTMESSAGE_TABLE + " add column macAddress text");
                        db.execSQL("alter table " + ITTMQTTMESSAGE_TABLE + " add column userID text");
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    break;
                case 3:
                    try {
                        db.execSQL("alter table " + ITTMQTTMESSAGE_TABLE + " add column counter integer");
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    /**
     * Synchronized so concurrent first calls cannot both open the database; every call returns the
     * handle stored on the first call.
     */
    private synchronized SQLiteDatabase openDatabase() {
        mOpenCounter++;
        if (mOpenCounter == 1) {
            mDatabase = getWritableDatabase();
        }
        return mDatabase;
    }

    /**
     * Writes only to the table and leaves the cache untouched; the id column is filled by SQLite
     * as the integer primary key.
     */
    synchronized void saveMQTTMessage(ITTMQTTMessage message) {
        SQLiteDatabase db = openDatabase();
        ContentValues values = new ContentValues();
        values.put("data", message.getPayload());
        values.put("topic", message.getTopic());
        values.put("timestamp", message.getTimestamp().getTime());
        values.put("macAddress", message.getMacAddress());
        values.put("userID", message.getUserID());
        values.put("counter", message.getCounter());
        db.insert(ITTMQTTMESSAGE_TABLE, null, values);
    }

    synchronized void getMQTTMessages(ArrayList<ITTMQTTMessage> arrayList) {
        // A non-empty cache is copied as is, and the table is not queried even if it holds more
        // rows.
        if (!mqttMessages.isEmpty()) {
            arrayList.addAll(mqttMessages);
            return;
        } else {
            int limit = 10;
            SQLiteDatabase db = openDatabase();
            // Fetches the first page of up to 10 rows in ascending id order.
            Cursor cursor = db.rawQuery("SELECT  * FROM " + ITTMQTTMESSAGE_TABLE + " order by id asc LIMIT " + limit, null);
            long nextIndex = parseCursor(limit, cursor, arrayList);

            // nextIndex is the id of the last row of a full page, so each further query starts
            // after it; a short page or the memory limit yields 0 and ends the loop. With 23 rows,
            // pages of 10, 10 and 3 are read, and the last returns 0.
            while (nextIndex > 0) {
                cursor = db.rawQuery("SELECT  * FROM " + ITTMQTTMESSAGE_TABLE + " WHERE id > " + nextIndex + " order by id asc LIMIT " + limit, null);
                nextIndex = parseCursor(limit, cursor, arrayList);
            }
        }
    }

    /**
     * Appends each row to both the caller's list and the cache and adds its size to
     * mqttMemoryInBytes. It returns the id of the last row when exactly limit rows were read, else
     * 0; a non-null cursor is closed before returning.
     */
    private long parseCursor(int limit, Cursor cursor, List<ITTMQTTMessage> arrayList) {
        long id;
        long retval = 0;
        int messagesLoaded = 0;
        if (cursor != null && cursor.moveToFirst()) {
            do {
                // Check for memory at the same time we add records to avoid
                // looping twice.
                if (mqttMemoryInBytes > mqttMemoryLimitInBytes) {
                    // The limit is checked before a row is added, so the message that crosses it
                    // is still kept and the estimate can end above 1048576. Returning 0 here stops
                    // getMQTTMessages from reading another page.
                    retval = 0;
                    break;
                }

                // Column 0 is the id primary key, the first column in the CREATE TABLE.
                id = cursor.getLong(0);
                byte[] blob = cursor.getBlob(cursor.getColumnIndex("data"));
                String topic = cursor.getString(cursor.getColumnIndex("topic"));
                Date date = new Date(cursor.getLong(cursor.getColumnIndex("timestamp")));
                String macAddress = cursor.getString(cursor.getColumnIndex("macAddress"));
                String userID = cursor.getString(cursor.getColumnIndex("userID"));
                long counter = cursor.getLong(cursor.getColumnIndex("counter"));

                // Only the row that completes a full page sets retval; for a page of 7 rows retval
                // stays 0.
                if (++messagesLoaded == limit) {
                    retval = id;
                }

                ITTMQTTMessage mqttMessage = new ITTMQTTMessage();
                mqttMessage.setId(id);
                mqttMessage.setPayload(blob);
                mqttMessage.setTopic(topic);
                mqttMessage.setTimestamp(date);
                mqttMessage.setMacAddress(macAddress);
                mqttMessage.setUserID(userID);
                mqttMessage.setCounter(counter);
                arrayList.add(mqttMessage);
                // Each loaded message goes into the shared cache as well as the caller's list.
                mqttMessages.add(mqttMessage);
                mqttMemoryInBytes += mqttMessage.getNumberOfBytes();
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return retval;
    }

    private long getAvailableHeapSizeInBytes() {
        long heapSize = 0;
        Runtime runtime = Runtime.getRuntime();
        long usedMem = runtime.totalMemory() - runtime.freeMemory();

        heapSize = runtime.maxMemory() - usedMem;

        return heapSize;
    }

    /**
     * Deletes by the message's id. Removal from the cache uses list equality, which for this class
     * is object identity because it does not override equals.
     */
    synchronized void deleteMQTTMessage(ITTMQTTMessage message) {
        SQLiteDatabase db = openDatabase();
        db.delete(ITTMQTTMESSAGE_TABLE, "id = " + message.id, null);
        mqttMessages.remove(message);
        mqttMemoryInBytes -= message.getNumberOfBytes();
        // The clamp keeps the estimate from going negative, for example when the deleted message
        // was never loaded into the cache.
        if (mqttMemoryInBytes < 0) {
            mqttMemoryInBytes = 0;
        }
    }

    /**
     * In-memory form of one table row; its fields mirror the columns.
     */
    static class ITTMQTTMessage {
        private long id;
        private byte[] payload;
        private String topic;
        private Date timestamp;
        private String macAddress;
        private String userID;
        private long counter;

        void setId(long id) {
            this.id = id;
        }

        byte[] getPayload() {
            return payload;
        }

        void setPayload(byte[] payload) {
            this.payload = payload;
        }

        String getTopic() {
            return topic;
        }

        void setTopic(String topic) {
            this.topic = topic;
        }

        Date getTimestamp() {
            return timestamp;
        }

        void setTimestamp(Date timestamp) {
            this.timestamp = timestamp;
        }

        String getMacAddress() {
            return macAddress;
        }

        void setMacAddress(String macAddress) {
            this.macAddress = macAddress;
        }

        String getUserID() {
            return userID;
        }

        void setUserID(String userID) {
            this.userID = userID;
        }

        long getCounter() {
            return counter;
        }

        void setCounter(long counter) {
            this.counter = counter;
        }

        /**
         * Counts 8 bytes per reference or long plus the data sizes: each string counts 8 + 28 + 2
         * per char, and the timestamp counts 32. Example: a 100-byte payload, a 3-char topic, a
         * timestamp and no other strings give 108 + 42 + 32 + 8 = 190.
         */
        long getNumberOfBytes() {
            // Rough estimate of the memory taken by this message.
            long numberOfBytes = 0;

            if (payload != null) {
                numberOfBytes = 8 + payload.length;
            } else {
                numberOfBytes = 8;
            }

            if (topic != null) {
                numberOfBytes += 8 + 28 + (topic.length() * 2);
            }

            if (timestamp != null) {
                numberOfBytes += 32;
            }

            if (macAddress != null) {
                numberOfBytes += 8 + 28 + (macAddress.length()*2);
            }

            if (userID != null) {
                numberOfBytes += 8 + 28 + (userID.length()*2);
            }

            numberOfBytes += 8; // counter

            return numberOfBytes;
        }
    }
}
