/*
 * Keeps one process-wide ObjectBox store with a Box per entity type, and does every read, upsert
 * and delete on sensor advertising packets, trend records, FFT/TWF records, system structures and
 * route device summaries. init must run first: it sizes and opens the store and fills the static
 * Box fields that every other method uses. Rows with a null routeID are live per-device data.
 * saveIAlert3RouteDeviceSummary writes copies tagged with a routeID and resultID that the
 * isNull(routeID) queries never see. Rows split by isRecordFromBLE: true rows match on iAlertID
 * alone, false rows also on the saved accountID.
 */
package com;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.melvenia.charilaolaliotis.iAlert.MyObjectBox;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3FFTTWFRecord;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3FFTTWFRecord_;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3OHSSystemStructure;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3OHSSystemStructure_;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3OHSTrendRecord;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3OHSTrendRecord_;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3SystemStructure;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3SystemStructure_;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3TrendRecord;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3TrendRecord_;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3UIFFTTWFRecord;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3UIFFTTWFRecord_;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlertTrendRecordComparator;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.peripheral.iAlert3AdvertisingPacket;
import com.melvenia.charilaolaliotis.iAlert.peripheral.iAlert3OHSAdvertisingPacket;
import com.melvenia.charilaolaliotis.iAlert.peripheral.iAlert3OHSAdvertisingPacket_;
import com.melvenia.charilaolaliotis.iAlert.peripheral.iAlert3VibrationAdvertisingPacket;
import com.melvenia.charilaolaliotis.iAlert.peripheral.iAlert3VibrationAdvertisingPacket_;
import com.melvenia.iAlert.AWS.FFTRecordComparator;
import com.melvenia.iAlert.AWS.UIFFTRecordComparator;
import com.melvenia.iAlert.routes.iAlert3OHSRouteDeviceSummary;
import com.melvenia.iAlert.routes.iAlert3OHSRouteDeviceSummary_;
import com.melvenia.iAlert.routes.iAlert3RouteDeviceSummary;
import com.melvenia.iAlert.routes.iAlert3RouteDeviceSummary_;
import com.melvenia.userdetails.KeyStoreController;

import io.objectbox.Box;
import io.objectbox.BoxStore;
import io.objectbox.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * All state is static, so the whole process shares one store and one set of boxes; the class is
 * never meant to carry per-instance data, and every method reaches the database through the fields
 * below.
 */
public class ObjectBox {
    /**
     * Assigned only by init and replaced on each call to it; getBoxStore returns null before that.
     * The two route deletion methods use it for runInTx.
     */
    private static BoxStore boxStore;
    /**
     * Each Box field is fetched from boxStore at the end of init and stays null until then, so any
     * query method called before init throws a NullPointerException. Vibration and OHS variants of
     * the same kind of data live in separate boxes, and most methods pick one by comparing the
     * SensorType they are given with iAlert3.
     */
    private static Box<iAlert3VibrationAdvertisingPacket> iAlert3VibrationAdvertisingPacketBox;
    private static Box<iAlert3OHSAdvertisingPacket> iAlert3OHSAdvertisingPacketBox;
    private static Box<iAlert3TrendRecord> iAlert3TrendRecordBox;
    private static Box<iAlert3OHSTrendRecord> iAlert3OHSTrendRecordBox;
    private static Box<iAlert3UIFFTTWFRecord> iAlert3UIFFTTWFRecordBox;
    private static Box<iAlert3FFTTWFRecord> iAlert3FFTTWFRecordBox;
    private static Box<iAlert3SystemStructure> iAlert3SystemStructureBox;
    private static Box<iAlert3OHSSystemStructure> iAlert3OHSSystemStructureBox;
    private static Box<iAlert3RouteDeviceSummary> iAlert3RouteDeviceSummaryBox;
    private static Box<iAlert3OHSRouteDeviceSummary> iAlert3OHSRouteDeviceSummaryBox;

    /**
     * Outcome of the latest init: 1 when the store opened at the computed size, -1 when free space
     * on the data partition forced a smaller growth. Before any init it holds the int default 0.
     */
    private static int result;

    /**
     * Chooses a maximum database size in KB, caps its growth by the free space on the device,
     * opens the store with that size, persists the chosen size under the "maxSizeInKByte"
     * preference and then fetches every Box. The persisted value is the baseline for the next
     * launch, so the limit only moves by the rules below. Any later call replaces the store and
     * all Box fields.
     */
    public static void init(final Context context) {
        // Reset first so that a later successful init does not keep an earlier -1.
        result = 1;
        // Must run before the main store is built, since computeProperMaxSizeInKByte opens and
        // closes a temporary store of its own on the same database.
        long initialMaxSizeOfDatabase = computeProperMaxSizeInKByte(context);
        // Size saved by the previous init, or 1048576 KB (1 GiB) when nothing has been saved yet.
        long previousMaxSizeOfDatabaseInKBytes = KeyStoreController.getKeyStore().getLong("maxSizeInKByte", 1048576L);
        long availableInternalMemorySpaceSizeInKByte = computeAvailableInternalMemorySpaceSizeInKByte();
        // Compares the wanted growth in KB with the free KB. Example: previous 1048576, computed
        // 2097152, free 600000: growth 1048576 exceeds 600000, so the limited branch runs. A
        // computed size equal to or below the previous one gives growth of zero or less and always
        // takes the else branch.
        if (initialMaxSizeOfDatabase - previousMaxSizeOfDatabaseInKBytes > availableInternalMemorySpaceSizeInKByte) {
            // not enough free space for the wanted size: grow by half of the free space only
            long proposedMaxSizeOfDatabase = previousMaxSizeOfDatabaseInKBytes + availableInternalMemorySpaceSizeInKByte / 2;
            // For the example above the limit becomes 1048576 + 600000 / 2 = 1348576 KB. When
            // StatFs fails the free space reads as 0, so any growth lands here and the limit stays
            // at the previous value.
            boxStore = MyObjectBox.builder().androidContext(context.getApplicationContext()).
                    maxSizeInKByte(proposedMaxSizeOfDatabase).
                    build();
            // The limited size is persisted, so the next init measures growth from it rather than
            // from the older value.
            KeyStoreController.getKeyStore().setPreference("maxSizeInKByte", proposedMaxSizeOfDatabase);
            // Tells callers through getResult that the wanted size could not be granted, although
            // the store did open.
            result = -1;
        } else {
            // Growth fits into free space, so the computed size is used unchanged.
            boxStore = MyObjectBox.builder().androidContext(context.getApplicationContext()).
                    maxSizeInKByte(initialMaxSizeOfDatabase).
                    build();
            KeyStoreController.getKeyStore().setPreference("maxSizeInKByte", initialMaxSizeOfDatabase);
        }
        // Boxes are fetched only after boxStore has been assigned, so every Box belongs to the
        // store that was just built.
        iAlert3VibrationAdvertisingPacketBox = boxStore.boxFor(iAlert3VibrationAdvertisingPacket.class);
        iAlert3OHSAdvertisingPacketBox = boxStore.boxFor(iAlert3OHSAdvertisingPacket.class);
        iAlert3TrendRecordBox = boxStore.boxFor(iAlert3TrendRecord.class);
        iAlert3OHSTrendRecordBox = boxStore.boxFor(iAlert3OHSTrendRecord.class);
        iAlert3UIFFTTWFRecordBox = boxStore.boxFor(iAlert3UIFFTTWFRecord.class);
        iAlert3FFTTWFRecordBox = boxStore.boxFor(iAlert3FFTTWFRecord.class);
        iAlert3SystemStructureBox = boxStore.boxFor(iAlert3SystemStructure.class);
        iAlert3OHSSystemStructureBox = boxStore.boxFor(iAlert3OHSSystemStructure.class);
        iAlert3RouteDeviceSummaryBox = boxStore.boxFor(iAlert3RouteDeviceSummary.class);
        iAlert3OHSRouteDeviceSummaryBox = boxStore.boxFor(iAlert3OHSRouteDeviceSummary.class);
    }

    /**
     * Decides the next size limit in KB from how full the store is under the last saved limit:
     * less than 100 MiB of headroom doubles the limit, more keeps it. A failure to open the store
     * also doubles it, and a failure to read its size gives a fixed 4 GiB. init then caps the
     * answer by free space.
     */
    private static long computeProperMaxSizeInKByte(Context context) {
        // Same preference key and 1 GiB default as init, so both start from the same baseline.
        long latestMaxSizeOfDatabase = KeyStoreController.getKeyStore().getLong("maxSizeInKByte", 1048576L);
        BoxStore tempBoxStore;
        Long currentSizeOnDisk = null;
        try {
            // A temporary store is opened only to measure how much of the current limit is used.
            tempBoxStore = MyObjectBox.builder().androidContext(context.getApplicationContext()).
                    maxSizeInKByte(latestMaxSizeOfDatabase).
                    build();
        } catch (Exception exception) {
            // If even opening fails, the limit is doubled without measuring, for example 1048576
            // KB becomes 2097152 KB.
            return latestMaxSizeOfDatabase * 2;
        }
        try {
            // sizeOnDisk is in bytes, unlike the KB values around it. The store is closed at once,
            // before init builds the one it keeps, so the two are never open on the same files
            // together.
            currentSizeOnDisk = tempBoxStore.sizeOnDisk();
            tempBoxStore.close();
        } catch (Exception exception) {
            exception.printStackTrace();
            // Closes the temporary store on the error path as well; a failed build already
            // returned above, so the reference is set here.
            if (tempBoxStore != null) {
                tempBoxStore.close();
            }
        }
        long result;
        if (currentSizeOnDisk != null) {
            // The KB limit is turned into bytes before subtracting. Example: a limit of 1048576 KB
            // is 1073741824 bytes; with 996147200 bytes (950 MiB) used, 77594624 bytes remain.
            long remainingSizeOnDisk = latestMaxSizeOfDatabase * 1024 - currentSizeOnDisk;
            // The threshold is 104857600 bytes (100 MiB). The example's 74 MiB of headroom doubles
            // the limit to 2097152 KB, while 300 MiB of headroom keeps 1048576 KB.
            if (remainingSizeOnDisk < (long) (100 * 1024 * 1024)) {
                result = latestMaxSizeOfDatabase * 2;
            } else {
                result = latestMaxSizeOfDatabase;
            }
        } else {
            // The size could not be read, so a fixed 4194304 KB (4 GiB) is proposed; init still
            // limits growth to what free space allows.
            result = 4 * 1024 * 1024;
        }
        return result;
    }

    /**
     * Free bytes on the data partition as whole KB, rounded down by integer division. Returns 0 if
     * StatFs throws, which init treats as no free space.
     */
    private static long computeAvailableInternalMemorySpaceSizeInKByte() {
        long availableSpace = 0;
        try {
            StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
            availableSpace = statFs.getAvailableBytes();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return availableSpace / 1024;
    }

    /**
     * Shared store, null until init has run.
     */
    public static BoxStore getBoxStore() {
        return boxStore;
    }

    /**
     * Returns 1 or -1 as set by the latest init, or 0 if init has not run.
     */
    public static int getResult() {
        return result;
    }

    /**
     * Loads every live advertising packet of both sensor types and splits them: packets in
     * bootloader mode go into the caller's outMap, all others into the returned map. Both maps are
     * keyed by getiAlertID, so a later packet with the same ID replaces an earlier one, and OHS
     * packets, read second, win over a vibration packet with the same ID. outMap is added to, not
     * cleared, and must not be null.
     */
    public static HashMap<String, iAlert3AdvertisingPacket> getAlliAlert3AdvertisingPackets(HashMap<String, iAlert3AdvertisingPacket> outMap) {
        HashMap<String, iAlert3AdvertisingPacket> result = new HashMap<String, iAlert3AdvertisingPacket>();
        // isNull(routeID) leaves out the copies stored for route summaries.
        List<iAlert3VibrationAdvertisingPacket> tempList1 = iAlert3VibrationAdvertisingPacketBox.query().isNull(iAlert3VibrationAdvertisingPacket_.routeID).build().find();
        for (iAlert3AdvertisingPacket packet : tempList1) {
            // setPacketFromDatabase runs before the bootloader flag or the ID is read, the same
            // step the single-packet lookup takes.
            packet.setPacketFromDatabase();
            if (packet.isInBootloaderMode()) {
                outMap.put(packet.getiAlertID(), packet);
            } else {
                result.put(packet.getiAlertID(), packet);
            }
        }
        List<iAlert3OHSAdvertisingPacket> tempList2 = iAlert3OHSAdvertisingPacketBox.query().isNull(iAlert3OHSAdvertisingPacket_.routeID).build().find();
        for (iAlert3AdvertisingPacket packet : tempList2) {
            packet.setPacketFromDatabase();
            if (packet.isInBootloaderMode()) {
                outMap.put(packet.getiAlertID(), packet);
            } else {
                result.put(packet.getiAlertID(), packet);
            }
        }
        return result;
    }

    /**
     * Finds the one live packet for a device ID, matched case-insensitively, in the given
     * bootloader mode. Any sensor type other than iAlert3 is looked up in the OHS box. findUnique
     * returns null when nothing matches and throws when more than one row matches, which is why
     * the save method reuses the stored id rather than inserting. Class-level synchronization with
     * save and delete keeps each lookup-then-put sequence from interleaving with another.
     */
    public static synchronized iAlert3AdvertisingPacket getiAlert3AdvertisingPacket(ITTPeripheral.SensorType sensorType, String iAlertID, boolean isInBootloaderMode) {
        iAlert3AdvertisingPacket packet = null;
        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal()) {
            packet = iAlert3VibrationAdvertisingPacketBox.query()
                    .equal(iAlert3VibrationAdvertisingPacket_.iAlertID, iAlertID, QueryBuilder.StringOrder.CASE_INSENSITIVE)
                    .isNull(iAlert3VibrationAdvertisingPacket_.routeID)
                    .equal(iAlert3VibrationAdvertisingPacket_.isInBootloaderMode, isInBootloaderMode)
                    .build().findUnique();
        } else {
            packet = iAlert3OHSAdvertisingPacketBox.query()
                    .equal(iAlert3OHSAdvertisingPacket_.iAlertID, iAlertID, QueryBuilder.StringOrder.CASE_INSENSITIVE)
                    .isNull(iAlert3OHSAdvertisingPacket_.routeID)
                    .equal(iAlert3OHSAdvertisingPacket_.isInBootloaderMode, isInBootloaderMode)
                    .build().findUnique();
        }
        if (packet != null) {
            packet.setPacketFromDatabase();
        }
        return packet;
    }

    /**
     * Upserts the live packet of one device and one bootloader mode. Route-tagged packets are
     * ignored here; saveIAlert3RouteDeviceSummary writes those. The packet's runtime class must
     * match getPeripheralType, a vibration packet for iAlert3 and an OHS packet otherwise, or the
     * casts below throw ClassCastException.
     */
    public static synchronized void saveiAlert3AdvertisingPacket(iAlert3AdvertisingPacket packet, boolean isInBootloaderMode) {
        if (packet.getRouteID() != null) return;
        ITTPeripheral.SensorType sensorType = packet.getPeripheralType();
        // The bootloader mode comes from the argument, not the packet, so it decides which of the
        // device's two rows gets replaced.
        iAlert3AdvertisingPacket storedPacket = ObjectBox.getiAlert3AdvertisingPacket(sensorType, packet.getiAlertID(), isInBootloaderMode);
        if (storedPacket != null) {
            // Copying the stored id makes put overwrite that row; a packet whose id is still 0
            // would be inserted as a second row and make later findUnique lookups fail.
            if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal())
                ((iAlert3VibrationAdvertisingPacket) packet).id = ((iAlert3VibrationAdvertisingPacket) storedPacket).id;
            else
                ((iAlert3OHSAdvertisingPacket) packet).id = ((iAlert3OHSAdvertisingPacket) storedPacket).id;
        }
        // Both box choices repeat the same ordinal test as the lookup, so the read and the write
        // always hit the same box.
        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal())
            iAlert3VibrationAdvertisingPacketBox.put((iAlert3VibrationAdvertisingPacket) packet);
        else
            iAlert3OHSAdvertisingPacketBox.put((iAlert3OHSAdvertisingPacket) packet);
    }

    /**
     * Removes the live packet for the device in both bootloader modes, either of which may be
     * absent. Route-tagged packets stay, because the lookups filter on a null routeID.
     */
    public static synchronized void deleteiAlert3AdvertisingPacket(ITTPeripheral.SensorType sensorType, String iAlertID) {
        iAlert3AdvertisingPacket packet = ObjectBox.getiAlert3AdvertisingPacket(sensorType, iAlertID, false);
        if (packet != null) {
            if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal())
                iAlert3VibrationAdvertisingPacketBox.remove((iAlert3VibrationAdvertisingPacket) packet);
            else
                iAlert3OHSAdvertisingPacketBox.remove((iAlert3OHSAdvertisingPacket) packet);
        }
        packet = ObjectBox.getiAlert3AdvertisingPacket(sensorType, iAlertID, true);
        if (packet != null) {
            if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal())
                iAlert3VibrationAdvertisingPacketBox.remove((iAlert3VibrationAdvertisingPacket) packet);
            else
                iAlert3OHSAdvertisingPacketBox.remove((iAlert3OHSAdvertisingPacket) packet);
        }
    }

    /**
     * Collects the live Do trend records, those with isDoTrendRecord and isRecordFromBLE both
     * true, of both sensor types into one map keyed by device ID. An OHS record replaces a
     * vibration record with the same ID because it is added second. Each record is prepared with
     * setRecordFromDatabase before its ID is read.
     */
    public static HashMap<String, iAlert3TrendRecord> getAlliAlert3DoTrendRecords() {
        HashMap<String, iAlert3TrendRecord> result = new HashMap<String, iAlert3TrendRecord>();
        List<iAlert3TrendRecord> tempList = iAlert3TrendRecordBox.query().
                equal(iAlert3TrendRecord_.isDoTrendRecord, true).
                isNull(iAlert3TrendRecord_.routeID).
                equal(iAlert3TrendRecord_.isRecordFromBLE, true).
                build().
                find();
        for (iAlert3TrendRecord trendRecord : tempList) {
            trendRecord.setRecordFromDatabase();
            result.put(trendRecord.getiAlertID(), trendRecord);
        }
        List<iAlert3OHSTrendRecord> tempList2 = iAlert3OHSTrendRecordBox.query().
                equal(iAlert3OHSTrendRecord_.isDoTrendRecord, true).
                isNull(iAlert3OHSTrendRecord_.routeID).
                equal(iAlert3OHSTrendRecord_.isRecordFromBLE, true).
                build().
                find();
        for (iAlert3TrendRecord trendRecord : tempList2) {
            trendRecord.setRecordFromDatabase();
            result.put(trendRecord.getiAlertID(), trendRecord);
        }
        return result;
    }

    /**
     * Returns the single live Do trend record of a device, or null. saveiAlert3DoTrendRecord and
     * saveiAlert3TrendRecords depend on there being at most one such row per device in each box,
     * since findUnique throws otherwise.
     */
    public static synchronized iAlert3TrendRecord getiAlert3DoTrendRecord(ITTPeripheral.SensorType sensorType, String iAlertID) {
        iAlert3TrendRecord record = null;
        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal()) {
            record = iAlert3TrendRecordBox.query().
                    equal(iAlert3TrendRecord_.iAlertID, iAlertID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                    equal(iAlert3TrendRecord_.isDoTrendRecord, true).
                    isNull(iAlert3TrendRecord_.routeID).
                    equal(iAlert3TrendRecord_.isRecordFromBLE, true).
                    build().
                    findUnique();
        } else {
            record = iAlert3OHSTrendRecordBox.query().
                    equal(iAlert3OHSTrendRecord_.iAlertID, iAlertID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                    equal(iAlert3OHSTrendRecord_.isDoTrendRecord, true).
                    isNull(iAlert3OHSTrendRecord_.routeID).
                    equal(iAlert3OHSTrendRecord_.isRecordFromBLE, true).
                    build().
                    findUnique();
        }
        if (record != null) record.setRecordFromDatabase();
        return record;
    }

    /**
     * Upserts the Do trend record of a device in the box chosen by sensorType, reusing the id of
     * the stored one so the device keeps a single row. The record must be an iAlert3OHSTrendRecord
     * whenever sensorType is not iAlert3, or the cast throws.
     */
    public static synchronized void saveiAlert3DoTrendRecord(ITTPeripheral.SensorType sensorType, iAlert3TrendRecord record) {
        iAlert3TrendRecord storedRecord = ObjectBox.getiAlert3DoTrendRecord(sensorType, record.getiAlertID());
        if (storedRecord != null) {
            record.id = storedRecord.id;
        }
        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal())
            iAlert3TrendRecordBox.put(record);
        else
            iAlert3OHSTrendRecordBox.put((iAlert3OHSTrendRecord) record);
    }

    /**
     * Removes the device's live Do trend record if there is one; other trend rows are left alone.
     */
    public static synchronized void deleteiAlert3DoTrendRecord(ITTPeripheral.SensorType sensorType, String iAlertID) {
        iAlert3TrendRecord record = ObjectBox.getiAlert3DoTrendRecord(sensorType, iAlertID);
        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal()) {
            if (record != null) iAlert3TrendRecordBox.remove(record);
        } else {
            if (record != null) iAlert3OHSTrendRecordBox.remove((iAlert3OHSTrendRecord) record);
        }
    }

    /**
     * Returns the tail of the merged trend list whose getRecordDate is strictly after timestamp,
     * in milliseconds as Date.getTime gives them, keeping the list's order. It walks backwards and
     * stops at the first record that is not newer, so it assumes the comparator puts later dates
     * at the end of the list.
     */
    public static List<iAlert3TrendRecord> getiAlert3TrendRecords(ITTPeripheral.SensorType sensorType, String iAlertID, long timestamp) {
        List<iAlert3TrendRecord> arrayListTrendRecords = new ArrayList<iAlert3TrendRecord>();
        List<iAlert3TrendRecord> trendRecords = getiAlert3TrendRecords(sensorType, iAlertID);
        int size = trendRecords.size();
        if (size > 0) {
            for (int i = size - 1; i >= 0; i--) {
                iAlert3TrendRecord record = trendRecords.get(i);
                if (record.getRecordDate().getTime() > timestamp) {
                    // Inserting at index 0 while walking backwards rebuilds the forward order.
                    // Example: dates 10, 20, 30, 40 and timestamp 25: 40 then 30 are taken, 20
                    // stops the loop, and the result is 30, 40.
                    arrayListTrendRecords.add(0, record);
                } else
                    break;
            }
        }

        return arrayListTrendRecords;
    }

    /**
     * Merges the device's live BLE trend records with its records for the saved account into one
     * list ordered by iAlertTrendRecordComparator. BLE records go in first; a record from the
     * other set is added only when the comparator finds no equal one already present, so on a tie
     * the BLE record is kept.
     */
    public static List<iAlert3TrendRecord> getiAlert3TrendRecords(ITTPeripheral.SensorType sensorType, String iAlertID) {
        List<iAlert3TrendRecord> arrayListTrendRecords = new ArrayList<iAlert3TrendRecord>();
        List<? extends iAlert3TrendRecord> trendRecordsFromBLE = getiAlert3TrendRecordsFromBLE(sensorType, iAlertID);
        arrayListTrendRecords.addAll(trendRecordsFromBLE);
        iAlertTrendRecordComparator customComparator = new iAlertTrendRecordComparator();
        // Sorting first is needed: binarySearch below only gives correct positions on a list
        // sorted by the same comparator.
        Collections.sort(arrayListTrendRecords, customComparator);
        // Account ID comes from the saved preferences; the second set holds only rows stored under
        // that account.
        String accountID = KeyStoreController.getKeyStore().getString("accountID", "");
        List<? extends iAlert3TrendRecord> trendRecordsFromAWS = getiAlert3TrendRecordsFromAWS(sensorType, iAlertID, accountID);
        int size = trendRecordsFromAWS.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                iAlert3TrendRecord trendRecord = trendRecordsFromAWS.get(i);
                // binarySearch returns the index of an equal element, or minus the insertion point
                // minus one. Example: a list with times 10 and 30 and a record at 20 gives -2, so
                // index becomes 1 and the record goes between them, keeping the list sorted for
                // the next search.
                int index = Collections.binarySearch(arrayListTrendRecords, trendRecord, customComparator);
                if (index < 0) {
                    index = -index - 1;
                    arrayListTrendRecords.add(index, trendRecord);
                }
            }
        }
        return arrayListTrendRecords;
    }

    /**
     * Reads the device's live records that came in directly from the device, Do records included,
     * and prepares each with setRecordFromDatabase. The list is returned in query order; the
     * caller sorts it.
     */
    private static List<? extends iAlert3TrendRecord> getiAlert3TrendRecordsFromBLE(ITTPeripheral.SensorType sensorType, String iAlertID) {
        List<? extends iAlert3TrendRecord> trendRecords = null;
        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal()) {
            trendRecords = iAlert3TrendRecordBox.query().
                    equal(iAlert3TrendRecord_.iAlertID, iAlertID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                    isNull(iAlert3TrendRecord_.routeID).
                    equal(iAlert3TrendRecord_.isRecordFromBLE, true).
                    build().
                    find();
        } else {
            trendRecords = iAlert3OHSTrendRecordBox.query().
                    equal(iAlert3OHSTrendRecord_.iAlertID, iAlertID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                    isNull(iAlert3OHSTrendRecord_.routeID).
                    equal(iAlert3OHSTrendRecord_.isRecordFromBLE, true).
                    build().
                    find();
        }
        // find gives an empty list when nothing matches; the null check is only a guard so the
        // loop below always has a list.
        if (trendRecords == null) trendRecords = new ArrayList<iAlert3TrendRecord>();
        for (iAlert3TrendRecord trendRecord : trendRecords) {
            trendRecord.setRecordFromDatabase();
        }
        return trendRecords;
    }

    /**
     * Reads the device's live records with isRecordFromBLE false for the given account. Unlike the
     * BLE variant, these records are returned without setRecordFromDatabase being called on them.
     */
    private static List<? extends iAlert3TrendRecord> getiAlert3TrendRecordsFromAWS(ITTPeripheral.SensorType sensorType, String iAlertID, String accountID) {
        List<? extends iAlert3TrendRecord> trendRecords = null;
        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal()) {
            trendRecords = iAlert3TrendRecordBox.query().
                    equal(iAlert3TrendRecord_.iAlertID, iAlertID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                    isNull(iAlert3TrendRecord_.routeID).
                    equal(iAlert3TrendRecord_.isRecordFromBLE, false).
                    equal(iAlert3TrendRecord_.accountID, accountID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                    build().
                    find();
        } else {
            trendRecords = iAlert3OHSTrendRecordBox.query().
                    equal(iAlert3OHSTrendRecord_.iAlertID, iAlertID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                    isNull(iAlert3OHSTrendRecord_.routeID).
                    equal(iAlert3OHSTrendRecord_.isRecordFromBLE, false).
                    equal(iAlert3OHSTrendRecord_.accountID, accountID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                    build().
                    find();
        }
        if (trendRecords == null) trendRecords = new ArrayList<iAlert3TrendRecord>();
        return trendRecords;
    }

    /**
     * Stores the given trend records for a device, keeping only those newer than the latest non-Do
     * BLE record already stored and different in time from the Do record. Records are put in a
     * single batch call. The loop reads the timestamp of every record, so none may be null, and
     * for OHS each element must be an iAlert3OHSTrendRecord at runtime, as the double cast only
     * changes the compile-time type.
     */
    public static synchronized void saveiAlert3TrendRecords(ITTPeripheral.SensorType sensorType, List<iAlert3TrendRecord> trendRecords, String iAlertID) {
        List<iAlert3TrendRecord> records = new ArrayList<iAlert3TrendRecord>();
        iAlert3TrendRecord oneDoTrendRecord = getiAlert3DoTrendRecord(sensorType, iAlertID);
        long lastTimestamp = getLastTimeStampFromBLE(sensorType, iAlertID);
        for (iAlert3TrendRecord trendRecord : trendRecords) {
            // Example: latest stored time 1000 and a Do record at 1500; incoming times 900, 1200
            // and 1500 leave only 1200 to save. Without a Do record only the first test applies.
            if (trendRecord.getTimestamp() > lastTimestamp && (oneDoTrendRecord == null || !trendRecord.getTimestamp().equals(oneDoTrendRecord.getTimestamp()))) {
                records.add(trendRecord);
            }
        }
        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal())
            iAlert3TrendRecordBox.put(records);
        else
            iAlert3OHSTrendRecordBox.put((List<iAlert3OHSTrendRecord>) (List<?>) records);
    }

    /**
     * Latest trend timestamp known for a device from either source, each source giving 0 when it
     * has no rows, so the result is 0 only when both are empty.
     */
    public static long getLastTimeStamp(ITTPeripheral.SensorType sensorType, String iAlertID) {
        long timestampFromBLE = 0, timestampFromAWS = 0;
        timestampFromBLE = getLastTimeStampFromBLE(sensorType, iAlertID);
        String accountID = KeyStoreController.getKeyStore().getString("accountID", "");
        timestampFromAWS = getLastTimeStampFromAWS(sensorType, iAlertID, accountID);
        return Math.max(timestampFromBLE, timestampFromAWS);
    }

    /**
     * Latest timestamp among the device's live BLE trend records, with Do records excluded so the
     * Do record's time cannot move it forward. The code takes Long.MIN_VALUE as the no-match
     * result of max and turns it into 0.
     */
    private static long getLastTimeStampFromBLE(ITTPeripheral.SensorType sensorType, String iAlertID) {
        Long latestMaxTimestamp = null;
        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal()) {
            latestMaxTimestamp = iAlert3TrendRecordBox.query().
                    equal(iAlert3TrendRecord_.iAlertID, iAlertID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                    isNull(iAlert3TrendRecord_.routeID).
                    equal(iAlert3TrendRecord_.isDoTrendRecord, false).
                    equal(iAlert3TrendRecord_.isRecordFromBLE, true).
                    build().property(iAlert3TrendRecord_.timestamp).max();
        } else {
            latestMaxTimestamp = iAlert3OHSTrendRecordBox.query().
                    equal(iAlert3OHSTrendRecord_.iAlertID, iAlertID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                    isNull(iAlert3OHSTrendRecord_.routeID).
                    equal(iAlert3OHSTrendRecord_.isDoTrendRecord, false).
                    equal(iAlert3OHSTrendRecord_.isRecordFromBLE, true).
                    build().property(iAlert3OHSTrendRecord_.timestamp).max();
        }
        // Comparing the Long with Long.MIN_VALUE unboxes it, so this is a numeric comparison, not
        // an identity test.
        if (latestMaxTimestamp == Long.MIN_VALUE) latestMaxTimestamp = 0L;
        return latestMaxTimestamp;
    }

    /**
     * Same as the BLE variant for rows with isRecordFromBLE false under one account; this query
     * does not filter on isDoTrendRecord.
     */
    private static long getLastTimeStampFromAWS(ITTPeripheral.SensorType sensorType, String iAlertID, String accountID) {
        Long latestMaxTimestamp = null;
        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal()) {
            latestMaxTimestamp = iAlert3TrendRecordBox.query().
                    equal(iAlert3TrendRecord_.iAlertID, iAlertID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                    isNull(iAlert3TrendRecord_.routeID).
                    equal(iAlert3TrendRecord_.isRecordFromBLE, false).
                    equal(iAlert3TrendRecord_.accountID, accountID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                    build().property(iAlert3TrendRecord_.timestamp).max();
        } else {
            latestMaxTimestamp = iAlert3OHSTrendRecordBox.query().
                    equal(iAlert3OHSTrendRecord_.iAlertID, iAlertID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                    isNull(iAlert3OHSTrendRecord_.routeID).
                    equal(iAlert3OHSTrendRecord_.isRecordFromBLE, false).
                    equal(iAlert3OHSTrendRecord_.accountID, accountID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                    build().property(iAlert3OHSTrendRecord_.timestamp).max();
        }
        if (latestMaxTimestamp == Long.MIN_VALUE) latestMaxTimestamp = 0L;
        return latestMaxTimestamp;
    }

    /**
     * Puts the given records as they are: no stored ids are looked up and no timestamp filter is
     * applied, so each record keeps whatever id it carries. The raw list is cast by sensor type,
     * so its elements must be iAlert3TrendRecord or iAlert3OHSTrendRecord to match. A null list
     * does nothing.
     */
    public static synchronized void saveiAlert3TrendRecordsFromAWS(ITTPeripheral.SensorType sensorType, List records, String iAlertID, String accountID) {
        if (records == null) return;
        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal())
            iAlert3TrendRecordBox.put((List<iAlert3TrendRecord>) records);
        else
            iAlert3OHSTrendRecordBox.put((List<iAlert3OHSTrendRecord>) records);
    }

    /**
     * Removes all of the device's live trend rows in the chosen box: BLE and non-BLE, Do and
     * regular, for every account. Route-tagged copies stay.
     */
    public static synchronized void deleteiAlert3TrendRecords(ITTPeripheral.SensorType sensorType, String iAlertID) {
        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal()) {
            List<iAlert3TrendRecord> records = iAlert3TrendRecordBox.query().
                    equal(iAlert3TrendRecord_.iAlertID, iAlertID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                    isNull(iAlert3TrendRecord_.routeID).
                    build().find();
            if (records != null) iAlert3TrendRecordBox.remove(records);
        } else {
            List<iAlert3OHSTrendRecord> records = iAlert3OHSTrendRecordBox.query().
                    equal(iAlert3OHSTrendRecord_.iAlertID, iAlertID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                    isNull(iAlert3OHSTrendRecord_.routeID).
                    build().find();
            if (records != null) iAlert3OHSTrendRecordBox.remove(records);
        }
    }

    /**
     * Empties both trend boxes completely, including the route-tagged copies written by the route
     * summary methods.
     */
    public static synchronized void deleteiAlert3TrendRecords() {
        iAlert3TrendRecordBox.removeAll();
        iAlert3OHSTrendRecordBox.removeAll();
    }

    /**
     * Builds two views of the latest iAlertRuntimeDate per device. For live BLE trend rows the
     * result goes into outBLEDeviceIDs as device ID to date. For the other rows the returned map
     * nests device ID, then account ID, then date. Devices with no usable date are left out of
     * both maps. outBLEDeviceIDs is added to, not cleared.
     */
    public static HashMap<String, HashMap<String, Long>> getAllLastTrendDates(HashMap<String, Long> outBLEDeviceIDs) {
        HashMap<String, HashMap<String, Long>> dates = new HashMap<String, HashMap<String, Long>>();

        // Distinct device IDs of the live BLE rows; each is then queried again for its maximum
        // date.
        String[] tempList1 = iAlert3TrendRecordBox.query().equal(iAlert3TrendRecord_.isRecordFromBLE, true).
                isNull(iAlert3TrendRecord_.routeID).build().
                property(iAlert3TrendRecord_.iAlertID).distinct().findStrings();
        if (tempList1 != null && tempList1.length > 0) {
            for (String iAlertID : tempList1) {
                Long latestMaxDate = iAlert3TrendRecordBox.query().
                        equal(iAlert3TrendRecord_.iAlertID, iAlertID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                        equal(iAlert3TrendRecord_.isRecordFromBLE, true).
                        isNull(iAlert3TrendRecord_.routeID).
                        build().property(iAlert3TrendRecord_.iAlertRuntimeDate).max();
                // Long.MIN_VALUE means the max query matched nothing, so the device is skipped.
                if (latestMaxDate != Long.MIN_VALUE) {
                    outBLEDeviceIDs.put(iAlertID, latestMaxDate);
                }
            }
        }
        // OHS IDs are written into the same outBLEDeviceIDs map after the vibration ones, so an
        // OHS device with the same ID overwrites the vibration entry.
        String[] tempList2 = iAlert3OHSTrendRecordBox.query().equal(iAlert3OHSTrendRecord_.isRecordFromBLE, true).
                isNull(iAlert3OHSTrendRecord_.routeID).build().
                property(iAlert3OHSTrendRecord_.iAlertID).distinct().findStrings();
        if (tempList2 != null && tempList2.length > 0) {
            for (String iAlertID : tempList2) {
                Long latestMaxDate = iAlert3OHSTrendRecordBox.query().
                        equal(iAlert3OHSTrendRecord_.iAlertID, iAlertID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                        equal(iAlert3OHSTrendRecord_.isRecordFromBLE, true).
                        isNull(iAlert3OHSTrendRecord_.routeID).
                        build().property(iAlert3OHSTrendRecord_.iAlertRuntimeDate).max();
                if (latestMaxDate != Long.MIN_VALUE) {
                    outBLEDeviceIDs.put(iAlertID, latestMaxDate);
                }
            }
        }

        // Rows that are not from BLE are grouped first by device and then by account, one query
        // for the maximum date per pair.
        String[] tempList3 = iAlert3TrendRecordBox.query().equal(iAlert3TrendRecord_.isRecordFromBLE, false).
                isNull(iAlert3TrendRecord_.routeID).
                build().property(iAlert3TrendRecord_.iAlertID).distinct().findStrings();
        if (tempList3 != null && tempList3.length > 0) {
            for (String iAlertID : tempList3) {
                String[] accountIDs = iAlert3TrendRecordBox.query().
                        equal(iAlert3TrendRecord_.iAlertID, iAlertID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                        equal(iAlert3TrendRecord_.isRecordFromBLE, false).
                        isNull(iAlert3TrendRecord_.routeID).
                        build().property(iAlert3TrendRecord_.accountID).distinct().findStrings();
                if (accountIDs != null && accountIDs.length > 0) {
                    for (String accountID : accountIDs) {
                        Long latestMaxDate = iAlert3TrendRecordBox.query().
                                equal(iAlert3TrendRecord_.iAlertID, iAlertID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                                equal(iAlert3TrendRecord_.isRecordFromBLE, false).
                                isNull(iAlert3TrendRecord_.routeID).
                                equal(iAlert3TrendRecord_.accountID, accountID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                                build().property(iAlert3TrendRecord_.iAlertRuntimeDate).max();
                        if (latestMaxDate != Long.MIN_VALUE) {
                            // The inner map is fetched or created, filled and put back; the put is
                            // what stores a newly created inner map. Example: rows for device D
                            // under accounts a1 (max 500) and a2 (max 900) yield {D: {a1: 500, a2:
                            // 900}}.
                            HashMap<String, Long> aDevice = dates.get(iAlertID);
                            if (aDevice == null) {
                                aDevice = new HashMap<String, Long>();
                            }
                            aDevice.put(accountID, latestMaxDate);
                            dates.put(iAlertID, aDevice);
                        }
                    }
                }
            }
        }
        // OHS rows are merged into the same nested map, so an OHS device sharing an ID with a
        // vibration device adds its accounts to that entry and overwrites the date of any shared
        // account.
        String[] tempList4 = iAlert3OHSTrendRecordBox.query().equal(iAlert3OHSTrendRecord_.isRecordFromBLE, false).
                isNull(iAlert3OHSTrendRecord_.routeID).
                build().property(iAlert3OHSTrendRecord_.iAlertID).distinct().findStrings();
        if (tempList4 != null && tempList4.length > 0) {
            for (String iAlertID : tempList4) {
                String[] accountIDs = iAlert3OHSTrendRecordBox.query().
                        equal(iAlert3OHSTrendRecord_.iAlertID, iAlertID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                        equal(iAlert3OHSTrendRecord_.isRecordFromBLE, false).
                        isNull(iAlert3OHSTrendRecord_.routeID).
                        build().property(iAlert3OHSTrendRecord_.accountID).distinct().findStrings();
                if (accountIDs != null && accountIDs.length > 0) {
                    for (String accountID : accountIDs) {
                        Long latestMaxDate = iAlert3OHSTrendRecordBox.query().
                                equal(iAlert3OHSTrendRecord_.iAlertID, iAlertID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                                equal(iAlert3OHSTrendRecord_.isRecordFromBLE, false).
                                isNull(iAlert3OHSTrendRecord_.routeID).
                                equal(iAlert3OHSTrendRecord_.accountID, accountID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                                build().property(iAlert3OHSTrendRecord_.iAlertRuntimeDate).max();
                        if (latestMaxDate != Long.MIN_VALUE) {
                            HashMap<String, Long> aDevice = dates.get(iAlertID);
                            if (aDevice == null) {
                                aDevice = new HashMap<String, Long>();
                            }
                            aDevice.put(accountID, latestMaxDate);
                            dates.put(iAlertID, aDevice);
                        }
                    }
                }
            }
        }
        return dates;
    }

    /**
     * Latest iAlertRuntimeDate among the device's live BLE trend rows in the chosen box, Do
     * records included, or 0 when there are none.
     */
    public static long getLastTrendDateFromBLE(ITTPeripheral.SensorType sensorType, String iAlertID) {
        // The starting 0 is always replaced by the query result and only matters as the declared
        // type.
        Long latestMaxDate = 0L;
        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal()) {
            latestMaxDate = iAlert3TrendRecordBox.query().
                    equal(iAlert3TrendRecord_.iAlertID, iAlertID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                    equal(iAlert3TrendRecord_.isRecordFromBLE, true).
                    isNull(iAlert3TrendRecord_.routeID).
                    build().property(iAlert3TrendRecord_.iAlertRuntimeDate).max();
        } else {
            latestMaxDate = iAlert3OHSTrendRecordBox.query().
                    equal(iAlert3OHSTrendRecord_.iAlertID, iAlertID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                    equal(iAlert3OHSTrendRecord_.isRecordFromBLE, true).
                    isNull(iAlert3OHSTrendRecord_.routeID).
                    build().property(iAlert3OHSTrendRecord_.iAlertRuntimeDate).max();
        }
        if (latestMaxDate == Long.MIN_VALUE) {
            latestMaxDate = 0L;
        }
        return latestMaxDate;
    }

    /**
     * Same as the BLE variant for rows not from BLE under one account, giving 0 when none match.
     */
    public static long getLastTrendDateFromAWS(ITTPeripheral.SensorType sensorType, String iAlertID, String accountID) {
        Long latestMaxDate = 0L;
        if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal()) {
            latestMaxDate = iAlert3TrendRecordBox.query().
                    equal(iAlert3TrendRecord_.iAlertID, iAlertID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                    equal(iAlert3TrendRecord_.isRecordFromBLE, false).
                    isNull(iAlert3TrendRecord_.routeID).
                    equal(iAlert3TrendRecord_.accountID, accountID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                    build().property(iAlert3TrendRecord_.iAlertRuntimeDate).max();
        } else {
            latestMaxDate = iAlert3OHSTrendRecordBox.query().
                    equal(iAlert3OHSTrendRecord_.iAlertID, iAlertID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                    equal(iAlert3OHSTrendRecord_.isRecordFromBLE, false).
                    isNull(iAlert3OHSTrendRecord_.routeID).
                    equal(iAlert3OHSTrendRecord_.accountID, accountID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                    build().property(iAlert3OHSTrendRecord_.iAlertRuntimeDate).max();
        }
        if (latestMaxDate == Long.MIN_VALUE) {
            latestMaxDate = 0L;
        }
        return latestMaxDate;
    }

    /**
     * Merges the device's live BLE UI FFT records with its records for the saved account, sorts
     * them with UIFFTRecordComparator and then drops records whose timestamp equals that of the
     * record just before them. The BLE list is copied into a new ArrayList so the query result
     * itself is not modified.
     */
    public static List<iAlert3UIFFTTWFRecord> getAlliAlert3UIFFTRecords(String iAlertID) {
        List<iAlert3UIFFTTWFRecord> arrayListFFTRecordsFromBLE = new ArrayList<iAlert3UIFFTTWFRecord>(getAlliAlert3UIFFTRecordsFromBLE(iAlertID));
        List<iAlert3UIFFTTWFRecord> arrayListFFTRecordsFromAWS = getAlliAlert3UIFFTRecordsFromAWS(iAlertID, KeyStoreController.getKeyStore().getString("accountID", ""));
        arrayListFFTRecordsFromBLE.addAll(arrayListFFTRecordsFromAWS);

        // The sort must come before the duplicate pass, which only compares neighbours; it relies
        // on the comparator placing equal timestamps next to each other.
        Collections.sort(arrayListFFTRecordsFromBLE, new UIFFTRecordComparator());
        //remove possible duplicate with the same timestamp
        int size = arrayListFFTRecordsFromBLE.size();
        // Collections.sort is stable, so when the comparator treats two records as equal the BLE
        // one, added first, stays in front and is the one kept.
        if (size > 1) {
            for (int i = 0; i < size - 1; i++) {
                iAlert3UIFFTTWFRecord record1 = arrayListFFTRecordsFromBLE.get(i);
                iAlert3UIFFTTWFRecord record2 = arrayListFFTRecordsFromBLE.get(i + 1);
                if (record1.getTimestamp().equals(record2.getTimestamp())) {
                    arrayListFFTRecordsFromBLE.remove(i + 1);
                    // Stepping i back and shrinking size makes the loop compare the same record
                    // with its new neighbour. Example: timestamps 5, 5, 5, 7 lose index 1 twice
                    // and end as 5, 7.
                    i--;
                    size--;
                }
            }
        }
        return arrayListFFTRecordsFromBLE;
    }

    /**
     * Live UI FFT records taken straight from the device for one ID; they are returned without any
     * setRecordFromDatabase step.
     */
    private static List<iAlert3UIFFTTWFRecord> getAlliAlert3UIFFTRecordsFromBLE(String iAlertID) {
        List<iAlert3UIFFTTWFRecord> records = iAlert3UIFFTTWFRecordBox.query().
                equal(iAlert3UIFFTTWFRecord_.iAlertID, iAlertID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                isNull(iAlert3UIFFTTWFRecord_.routeID).
                equal(iAlert3UIFFTTWFRecord_.isRecordFromBLE, true).
                build().find();
        if (records == null) records = new ArrayList<iAlert3UIFFTTWFRecord>();
        return records;
    }

    /**
     * Live UI FFT records not from BLE for one ID under the given account.
     */
    private static List<iAlert3UIFFTTWFRecord> getAlliAlert3UIFFTRecordsFromAWS(String iAlertID, String accountID) {
        List<iAlert3UIFFTTWFRecord> records = iAlert3UIFFTTWFRecordBox.query().
                equal(iAlert3UIFFTTWFRecord_.iAlertID, iAlertID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                isNull(iAlert3UIFFTTWFRecord_.routeID).
                equal(iAlert3UIFFTTWFRecord_.isRecordFromBLE, false).
                equal(iAlert3UIFFTTWFRecord_.accountID, accountID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                build().find();
        if (records == null) records = new ArrayList<iAlert3UIFFTTWFRecord>();
        return records;
    }

    /**
     * Upserts a UI FFT record keyed by device ID, timestamp and alarm flag among live BLE rows,
     * reusing the stored id so one key keeps one row. Only the BLE lookup is used, so the record
     * is expected to be a BLE record.
     */
    public static void saveiAlert3UIFFTRecord(iAlert3UIFFTTWFRecord record, boolean isAlarm) {
        iAlert3UIFFTTWFRecord storedRecord = getiAlert3UIFFTRecordFromBLE(record.getiAlertID(), record.getTimestamp(), isAlarm);
        if (storedRecord != null) {
            record.id = storedRecord.id;
        }
        iAlert3UIFFTTWFRecordBox.put(record);
    }

    /**
     * Single live BLE UI FFT record for an exact timestamp and alarm flag, or null; findUnique
     * throws if two rows share that key.
     */
    public static iAlert3UIFFTTWFRecord getiAlert3UIFFTRecordFromBLE(String iAlertID, long timestamp, boolean isAlarm) {
        iAlert3UIFFTTWFRecord record = iAlert3UIFFTTWFRecordBox.query().
                equal(iAlert3UIFFTTWFRecord_.iAlertID, iAlertID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                isNull(iAlert3UIFFTTWFRecord_.routeID).
                equal(iAlert3UIFFTTWFRecord_.timestamp, timestamp).
                equal(iAlert3UIFFTTWFRecord_.isAlarm, isAlarm).
                equal(iAlert3UIFFTTWFRecord_.isRecordFromBLE, true).
                build().
                findUnique();
        return record;
    }

    /**
     * Stores a UI FFT record that did not come over BLE. When a BLE row with the same device,
     * timestamp and alarm flag exists, only its assetID is updated and the incoming record is
     * dropped, so the BLE copy stays the one kept. Otherwise the record is upserted among the
     * account's rows.
     */
    public static void saveiAlert3UIFFTRecordFromAWS(iAlert3UIFFTTWFRecord record, boolean isAlarm, String accountID) {
        String iAlertID = record.getiAlertID();
        iAlert3UIFFTTWFRecord storedRecord = getiAlert3UIFFTRecordFromBLE(iAlertID, record.getTimestamp(), isAlarm);
        if (storedRecord != null) {
            storedRecord.setAssetID(record.getAssetID());
            iAlert3UIFFTTWFRecordBox.put(storedRecord);
            return;
        }
        // No BLE copy exists, so the id of an earlier copy under this account is reused to avoid a
        // second row.
        storedRecord = getiAlert3UIFFTRecordFromAWS(iAlertID, record.getTimestamp(), isAlarm, accountID);
        if (storedRecord != null) {
            record.id = storedRecord.id;
        }
        iAlert3UIFFTTWFRecordBox.put(record);
    }

    /**
     * Single live UI FFT row not from BLE for an exact timestamp, alarm flag and account, or null.
     */
    public static iAlert3UIFFTTWFRecord getiAlert3UIFFTRecordFromAWS(String iAlertID, long timestamp, boolean isAlarm, String accountID) {
        iAlert3UIFFTTWFRecord record = iAlert3UIFFTTWFRecordBox.query().
                equal(iAlert3UIFFTTWFRecord_.iAlertID, iAlertID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                isNull(iAlert3UIFFTTWFRecord_.routeID).
                equal(iAlert3UIFFTTWFRecord_.timestamp, timestamp).
                equal(iAlert3UIFFTTWFRecord_.isAlarm, isAlarm).
                equal(iAlert3UIFFTTWFRecord_.isRecordFromBLE, false).
                equal(iAlert3UIFFTTWFRecord_.accountID, accountID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                build().
                findUnique();
        return record;
    }

    /**
     * Merges the device's first-in-group FFT records, those with ordering 1, from BLE and from the
     * saved account, sorts them with FFTRecordComparator and removes neighbours with equal
     * timestamps, in the same way as the UI variant. minTimestamp and maxTimestamp are passed on
     * to both queries' find calls.
     */
    public static List<iAlert3FFTTWFRecord> getAlliAlert3FFTRecords(String iAlertID, long minTimestamp, long maxTimestamp) {
        List<iAlert3FFTTWFRecord> arrayListFFTRecordsFromBLE = new ArrayList<iAlert3FFTTWFRecord>(getAlliAlert3FFTRecordsFromBLE(iAlertID, minTimestamp, maxTimestamp));
        List<iAlert3FFTTWFRecord> arrayListFFTRecordsFromAWS = getAlliAlert3FFTRecordsFromAWS(iAlertID, KeyStoreController.getKeyStore().getString("accountID", ""), minTimestamp, maxTimestamp);
        arrayListFFTRecordsFromBLE.addAll(arrayListFFTRecordsFromAWS);

        Collections.sort(arrayListFFTRecordsFromBLE, new FFTRecordComparator());
        //remove possible duplicate with the same timestamp
        int size = arrayListFFTRecordsFromBLE.size();
        if (size > 1) {
            for (int i = 0; i < size - 1; i++) {
                iAlert3FFTTWFRecord record1 = arrayListFFTRecordsFromBLE.get(i);
                iAlert3FFTTWFRecord record2 = arrayListFFTRecordsFromBLE.get(i + 1);
                if (record1.getTimestamp().equals(record2.getTimestamp())) {
                    arrayListFFTRecordsFromBLE.remove(i + 1);
                    i--;
                    size--;
                }
            }
        }
        return arrayListFFTRecordsFromBLE;
    }

    /**
     * Rows come back ordered by timestamp, newest first, before the caller re-sorts the merged
     * list; each BLE record is prepared with setRecordFromDatabase.
     */
    private static List<iAlert3FFTTWFRecord> getAlliAlert3FFTRecordsFromBLE(String iAlertID, long minTimestamp, long maxTimestamp) {
        List<iAlert3FFTTWFRecord> records = iAlert3FFTTWFRecordBox.query().
                equal(iAlert3FFTTWFRecord_.iAlertID, iAlertID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                isNull(iAlert3FFTTWFRecord_.routeID).
                equal(iAlert3FFTTWFRecord_.ordering, 1).
                equal(iAlert3FFTTWFRecord_.isRecordFromBLE, true).
                orderDesc(iAlert3FFTTWFRecord_.timestamp).
                build().find(minTimestamp, maxTimestamp);
        if (records == null) records = new ArrayList<iAlert3FFTTWFRecord>();
        for (iAlert3FFTTWFRecord fftRecord : records) {
            fftRecord.setRecordFromDatabase();
        }
        return records;
    }

    /**
     * Same filters for the account's rows that are not from BLE; no setRecordFromDatabase step
     * here.
     */
    private static List<iAlert3FFTTWFRecord> getAlliAlert3FFTRecordsFromAWS(String iAlertID, String accountID, long minTimestamp, long maxTimestamp) {
        List<iAlert3FFTTWFRecord> records = iAlert3FFTTWFRecordBox.query().
                equal(iAlert3FFTTWFRecord_.iAlertID, iAlertID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                isNull(iAlert3FFTTWFRecord_.routeID).
                equal(iAlert3FFTTWFRecord_.ordering, 1).
                equal(iAlert3FFTTWFRecord_.isRecordFromBLE, false).
                equal(iAlert3FFTTWFRecord_.accountID, accountID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                orderDesc(iAlert3FFTTWFRecord_.timestamp).
                build().find(minTimestamp, maxTimestamp);
        if (records == null) records = new ArrayList<iAlert3FFTTWFRecord>();
        return records;
    }

    /**
     * Returns the raw timestamp property of the matching FFT rows as a long array.
     */
    public static long[] getAlliAlert3FFTTimeStamps(String iAlertID) {
        String accountID = KeyStoreController.getKeyStore().getString("accountID", "");
        long[] timestamps = iAlert3FFTTWFRecordBox.query().
                equal(iAlert3FFTTWFRecord_.iAlertID, iAlertID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                isNull(iAlert3FFTTWFRecord_.routeID).
                equal(iAlert3FFTTWFRecord_.ordering, 1).
                equal(iAlert3FFTTWFRecord_.isRecordFromBLE, true).
                or().equal(iAlert3FFTTWFRecord_.accountID, accountID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                build().property(iAlert3FFTTWFRecord_.timestamp).findLongs();
        return timestamps;
    }

    /**
     * Same merge and duplicate removal as the bounded variant, over all of the device's ordering-1
     * records with no limits passed to find.
     */
    public static List<iAlert3FFTTWFRecord> getAlliAlert3FFTRecords(String iAlertID) {
        List<iAlert3FFTTWFRecord> arrayListFFTRecordsFromBLE = new ArrayList<iAlert3FFTTWFRecord>(getAlliAlert3FFTRecordsFromBLE(iAlertID));
        List<iAlert3FFTTWFRecord> arrayListFFTRecordsFromAWS = getAlliAlert3FFTRecordsFromAWS(iAlertID, KeyStoreController.getKeyStore().getString("accountID", ""));
        arrayListFFTRecordsFromBLE.addAll(arrayListFFTRecordsFromAWS);

        Collections.sort(arrayListFFTRecordsFromBLE, new FFTRecordComparator());
        //remove possible duplicate with the same timestamp
        int size = arrayListFFTRecordsFromBLE.size();
        if (size > 1) {
            for (int i = 0; i < size - 1; i++) {
                iAlert3FFTTWFRecord record1 = arrayListFFTRecordsFromBLE.get(i);
                iAlert3FFTTWFRecord record2 = arrayListFFTRecordsFromBLE.get(i + 1);
                if (record1.getTimestamp().equals(record2.getTimestamp())) {
                    arrayListFFTRecordsFromBLE.remove(i + 1);
                    i--;
                    size--;
                }
            }
        }
        return arrayListFFTRecordsFromBLE;
    }

    /**
     * All live BLE ordering-1 FFT records of the device in query order, each prepared with
     * setRecordFromDatabase.
     */
    private static List<iAlert3FFTTWFRecord> getAlliAlert3FFTRecordsFromBLE(String iAlertID) {
        List<iAlert3FFTTWFRecord> records = iAlert3FFTTWFRecordBox.query().
                equal(iAlert3FFTTWFRecord_.iAlertID, iAlertID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                isNull(iAlert3FFTTWFRecord_.routeID).
                equal(iAlert3FFTTWFRecord_.ordering, 1).
                equal(iAlert3FFTTWFRecord_.isRecordFromBLE, true).
                build().find();
        if (records == null) records = new ArrayList<iAlert3FFTTWFRecord>();
        for (iAlert3FFTTWFRecord fftRecord : records) {
            fftRecord.setRecordFromDatabase();
        }
        return records;
    }

    /**
     * All live ordering-1 FFT records of the device that are not from BLE, for the given account.
     */
    private static List<iAlert3FFTTWFRecord> getAlliAlert3FFTRecordsFromAWS(String iAlertID, String accountID) {
        List<iAlert3FFTTWFRecord> records = iAlert3FFTTWFRecordBox.query().
                equal(iAlert3FFTTWFRecord_.iAlertID, iAlertID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                isNull(iAlert3FFTTWFRecord_.routeID).
                equal(iAlert3FFTTWFRecord_.ordering, 1).
                equal(iAlert3FFTTWFRecord_.isRecordFromBLE, false).
                equal(iAlert3FFTTWFRecord_.accountID, accountID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                build().find();
        if (records == null) records = new ArrayList<iAlert3FFTTWFRecord>();
        return records;
    }

    /**
     * Upserts a non-alarm FFT record received over BLE, reusing the id of the stored row with the
     * same device, timestamp and alarm flag false, and also stores its UI form. The UI record is
     * built from the record before it is put; the UI save then applies its own lookup with isAlarm
     * false.
     */
    public static synchronized void saveiAlert3FFTRecord(iAlert3FFTTWFRecord record) {
        iAlert3FFTTWFRecord storedRecord = getiAlert3FFTRecordFromBLE(record.getiAlertID(), record.getTimestamp(), false);
        if (storedRecord != null) {
            record.id = storedRecord.id;
        }
        //save UIFFT record also
        iAlert3UIFFTTWFRecord uiFFTRecord = iAlert3UIFFTTWFRecord.generateUIFFTTWFRecord(record);
        // The full record is written first, then the UI copy, so both exist for the same timestamp
        // after the call.
        iAlert3FFTTWFRecordBox.put(record);
        saveiAlert3UIFFTRecord(uiFFTRecord, false);
    }

    /**
     * Looks up one FFT record by device, timestamp and alarm flag in either source. Only the BLE
     * branch prepares the record with setRecordFromDatabase; the other branch matches the saved
     * accountID and returns the row as loaded.
     */
    public static iAlert3FFTTWFRecord getiAlert3FFTRecord(String iAlertID, long timestamp, boolean isAlarm, boolean fromBLE) {
        iAlert3FFTTWFRecord fftRecord = null;
        if (fromBLE) {
            fftRecord = iAlert3FFTTWFRecordBox.query().
                    equal(iAlert3FFTTWFRecord_.iAlertID, iAlertID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                    isNull(iAlert3FFTTWFRecord_.routeID).
                    equal(iAlert3FFTTWFRecord_.timestamp, timestamp).
                    equal(iAlert3FFTTWFRecord_.isAlarm, isAlarm).
                    equal(iAlert3FFTTWFRecord_.isRecordFromBLE, true).
                    build().
                    findUnique();
            if (fftRecord != null) {
                fftRecord.setRecordFromDatabase();
            }
        } else {
            String accountID = KeyStoreController.getKeyStore().getString("accountID", "");
            fftRecord = iAlert3FFTTWFRecordBox.query().
                    equal(iAlert3FFTTWFRecord_.iAlertID, iAlertID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                    isNull(iAlert3FFTTWFRecord_.routeID).
                    equal(iAlert3FFTTWFRecord_.timestamp, timestamp).
                    equal(iAlert3FFTTWFRecord_.isAlarm, isAlarm).
                    equal(iAlert3FFTTWFRecord_.isRecordFromBLE, false).
                    equal(iAlert3FFTTWFRecord_.accountID, accountID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                    build().
                    findUnique();
        }
        return fftRecord;
    }

    /**
     * Single live BLE FFT record for an exact key, or null, prepared with setRecordFromDatabase.
     * Used by the save methods to find the row to update.
     */
    public static synchronized iAlert3FFTTWFRecord getiAlert3FFTRecordFromBLE(String iAlertID, long timestamp, boolean isAlarm) {
        iAlert3FFTTWFRecord fftRecord = iAlert3FFTTWFRecordBox.query().
                equal(iAlert3FFTTWFRecord_.iAlertID, iAlertID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                isNull(iAlert3FFTTWFRecord_.routeID).
                equal(iAlert3FFTTWFRecord_.timestamp, timestamp).
                equal(iAlert3FFTTWFRecord_.isAlarm, isAlarm).
                equal(iAlert3FFTTWFRecord_.isRecordFromBLE, true).
                build().
                findUnique();
        if (fftRecord != null) {
            fftRecord.setRecordFromDatabase();
        }
        return fftRecord;
    }

    /**
     * Finds the first record of a group, the one with ordering 1, among the device's live BLE rows
     * that share fftRelationship and alarm flag. Used to pass an assetID on to that first record
     * when a companion is updated.
     */
    private static synchronized iAlert3FFTTWFRecord getFirstIAlert3FFTRecordFromBLE(String iAlertID, String fftRelationship, boolean isAlarm) {
        iAlert3FFTTWFRecord fftRecord = iAlert3FFTTWFRecordBox.query().
                equal(iAlert3FFTTWFRecord_.iAlertID, iAlertID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                isNull(iAlert3FFTTWFRecord_.routeID).
                equal(iAlert3FFTTWFRecord_.fftRelationship, fftRelationship, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                equal(iAlert3FFTTWFRecord_.isAlarm, isAlarm).
                equal(iAlert3FFTTWFRecord_.ordering, 1).
                equal(iAlert3FFTTWFRecord_.isRecordFromBLE, true).
                build().
                findUnique();
        if (fftRecord != null) {
            fftRecord.setRecordFromDatabase();
        }
        return fftRecord;
    }

    /**
     * Same as the BLE variant for rows of one account that are not from BLE; the record is
     * returned without setRecordFromDatabase.
     */
    private static synchronized iAlert3FFTTWFRecord getFirstIAlert3FFTRecordFromAWS(String iAlertID, String fftRelationship, boolean isAlarm, String accountID) {
        iAlert3FFTTWFRecord fftRecord = iAlert3FFTTWFRecordBox.query().
                equal(iAlert3FFTTWFRecord_.iAlertID, iAlertID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                isNull(iAlert3FFTTWFRecord_.routeID).
                equal(iAlert3FFTTWFRecord_.fftRelationship, fftRelationship, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                equal(iAlert3FFTTWFRecord_.isAlarm, isAlarm).
                equal(iAlert3FFTTWFRecord_.ordering, 1).
                equal(iAlert3FFTTWFRecord_.isRecordFromBLE, false).
                equal(iAlert3FFTTWFRecord_.accountID, accountID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                build().
                findUnique();
        return fftRecord;
    }

    /**
     * Stores an FFT record not received over BLE, keeping each group's first record (ordering 1)
     * linked to its companions (ordering above 1) whichever arrives first. A BLE row with the same
     * key only has its assetID updated. Otherwise the record is upserted for the account, and then
     * a companion is attached to its stored first record, or a first record collects the
     * companions already stored.
     */
    public static synchronized void saveiAlert3FFTRecordFromAWS(iAlert3FFTTWFRecord record, boolean isAlarm, String accountID) {
        String iAlertID = record.getiAlertID();
        iAlert3FFTTWFRecord storedRecord = getiAlert3FFTRecordFromBLE(iAlertID, record.getTimestamp(), isAlarm);
        // A BLE copy exists: it takes the incoming assetID and the incoming record is not stored.
        if (storedRecord != null) {
            storedRecord.setAssetID(record.getAssetID());
            iAlert3FFTTWFRecordBox.put(storedRecord);

            //find first FFT
            if (storedRecord.getOrdering() > 1) {
                // The BLE companion's first record in the group gets the same assetID, so both
                // report the same asset when synced.
                storedRecord = getFirstIAlert3FFTRecordFromBLE(iAlertID, record.getFftRelationship(), isAlarm);
                if (storedRecord != null) {
                    storedRecord.setAssetID(record.getAssetID());
                    iAlert3FFTTWFRecordBox.put(storedRecord);
                }
            }
            return;
        }

        // Reuses the id of an earlier copy under the account, so re-saving the same record updates
        // it.
        storedRecord = getiAlert3FFTRecordFromAWS(iAlertID, record.getTimestamp(), isAlarm, accountID);
        if (storedRecord != null) {
            record.id = storedRecord.id;
        }
        // Stored before linking, so the record already has its id when passed to addCompanionFft
        // below.
        iAlert3FFTTWFRecordBox.put(record);

        //find first FFT
        if (record.getOrdering() > 1) {
            // This record is a companion: the group's first record takes it through
            // addCompanionFft and its assetID, and is stored again. If the first record has not
            // arrived yet, the link is made later, when it arrives and runs the else branch.
            storedRecord = getFirstIAlert3FFTRecordFromAWS(iAlertID, record.getFftRelationship(), isAlarm, accountID);
            if (storedRecord != null) {
                storedRecord.addCompanionFft(record);
                storedRecord.setAssetID(record.getAssetID());
                iAlert3FFTTWFRecordBox.put(storedRecord);
            }
        } else {
            //find possible companion FFTs
            List<iAlert3FFTTWFRecord> companionFfts = iAlert3FFTTWFRecordBox.query().
                    equal(iAlert3FFTTWFRecord_.iAlertID, iAlertID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                    isNull(iAlert3FFTTWFRecord_.routeID).
                    equal(iAlert3FFTTWFRecord_.fftRelationship, record.getFftRelationship(), QueryBuilder.StringOrder.CASE_INSENSITIVE).
                    equal(iAlert3FFTTWFRecord_.isAlarm, isAlarm).
                    equal(iAlert3FFTTWFRecord_.isRecordFromBLE, false).
                    equal(iAlert3FFTTWFRecord_.accountID, accountID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                    build().find();
            // This record is the first of its group: companions stored earlier under the same
            // relationship, alarm flag and account are given its assetID and attached to it. The
            // query also returns the record itself, which the ordering test skips.
            if (companionFfts != null && !companionFfts.isEmpty()) {
                for (iAlert3FFTTWFRecord companionFft : companionFfts) {
                    if (companionFft.getOrdering() > 1) { // ignore first FFT
                        companionFft.setAssetID(record.getAssetID());
                        iAlert3FFTTWFRecordBox.put(companionFft);

                        record.addCompanionFft(companionFft);
                    }
                }
                record.setAssetID(record.getAssetID());
                // Stored again so the companion links added above are kept; this put only runs
                // when the query found rows.
                iAlert3FFTTWFRecordBox.put(record);
            }
        }
    }

    /**
     * Single live FFT row not from BLE for an exact timestamp, alarm flag and account, or null.
     */
    public static synchronized iAlert3FFTTWFRecord getiAlert3FFTRecordFromAWS(String iAlertID, long timestamp, boolean isAlarm, String accountID) {
        iAlert3FFTTWFRecord fftRecord = iAlert3FFTTWFRecordBox.query().
                equal(iAlert3FFTTWFRecord_.iAlertID, iAlertID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                isNull(iAlert3FFTTWFRecord_.routeID).
                equal(iAlert3FFTTWFRecord_.timestamp, timestamp).
                equal(iAlert3FFTTWFRecord_.isAlarm, isAlarm).
                equal(iAlert3FFTTWFRecord_.isRecordFromBLE, false).
                equal(iAlert3FFTTWFRecord_.accountID, accountID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                build().
                findUnique();
        return fftRecord;
    }

    /**
     * Alarm counterpart of saveiAlert3FFTRecord: upserts a BLE FFT record keyed with alarm flag
     * true and stores its UI form with isAlarm true.
     */
    public static void saveiAlert3AlarmFFTRecord(iAlert3FFTTWFRecord record) {
        iAlert3FFTTWFRecord storedRecord = getiAlert3FFTRecordFromBLE(record.getiAlertID(), record.getTimestamp(), true);
        if (storedRecord != null) {
            record.id = storedRecord.id;
        }
        //save UIFFT record also
        iAlert3UIFFTTWFRecord uiFFTRecord = iAlert3UIFFTTWFRecord.generateUIFFTTWFRecord(record);

        iAlert3FFTTWFRecordBox.put(record);
        saveiAlert3UIFFTRecord(uiFFTRecord, true);
    }

    /**
     * Returns the latest non-alarm first-in-group FFT record of the device from whichever source
     * has the later timestamp. On a tie the BLE record is chosen. With no rows in either source
     * both timestamps are 0, and the BLE lookup for timestamp 0 then returns null unless a row has
     * that timestamp.
     */
    public static iAlert3FFTTWFRecord getLastShortFFT(String iAlertID) {
        //find latest FFT from BLE
        long timestampFromBLE = getLastShortFFTTimeStampFromBLE(iAlertID);
        String accountID = KeyStoreController.getKeyStore().getString("accountID", "");
        long timestampFromAWS = getLastShortFFTTimeStampFromAWS(iAlertID, accountID);
        if (timestampFromBLE >= timestampFromAWS) {
            return getiAlert3FFTRecordFromBLE(iAlertID, timestampFromBLE, false);
        } else {
            return getiAlert3FFTRecordFromAWS(iAlertID, timestampFromAWS, false, accountID);
        }
    }

    /**
     * Latest timestamp of the device's live non-alarm ordering-1 BLE FFT rows, or 0 when there are
     * none.
     */
    public static long getLastShortFFTTimeStampFromBLE(String iAlertID) {
        //find latest FFT from BLE
        Long timestampFromBLE = iAlert3FFTTWFRecordBox.query().
                equal(iAlert3FFTTWFRecord_.iAlertID, iAlertID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                isNull(iAlert3FFTTWFRecord_.routeID).
                equal(iAlert3FFTTWFRecord_.isAlarm, false).
                equal(iAlert3FFTTWFRecord_.ordering, 1).
                equal(iAlert3FFTTWFRecord_.isRecordFromBLE, true).
                build().property(iAlert3FFTTWFRecord_.timestamp).max();
        if (timestampFromBLE == Long.MIN_VALUE) {
            timestampFromBLE = 0L;
        }
        return timestampFromBLE;
    }

    /**
     * Same as the BLE variant for one account's rows that are not from BLE.
     */
    public static long getLastShortFFTTimeStampFromAWS(String iAlertID, String accountID) {
        //find latest FFT from AWS
        Long timestampFromAWS = iAlert3FFTTWFRecordBox.query().
                equal(iAlert3FFTTWFRecord_.iAlertID, iAlertID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                isNull(iAlert3FFTTWFRecord_.routeID).
                equal(iAlert3FFTTWFRecord_.isAlarm, false).
                equal(iAlert3FFTTWFRecord_.ordering, 1).
                equal(iAlert3FFTTWFRecord_.isRecordFromBLE, false).
                equal(iAlert3FFTTWFRecord_.accountID, accountID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                build().property(iAlert3FFTTWFRecord_.timestamp).max();
        if (timestampFromAWS == Long.MIN_VALUE) {
            timestampFromAWS = 0L;
        }
        return timestampFromAWS;
    }

    /**
     * Alarm counterpart of getLastShortFFT, with the same tie rule favouring the BLE record.
     */
    public static iAlert3FFTTWFRecord getLastAlarmFFT(String iAlertID) {
        //find latest FFT from BLE
        long timestampFromBLE = getLastAlarmFFTTimeStampFromBLE(iAlertID);
        String accountID = KeyStoreController.getKeyStore().getString("accountID", "");
        long timestampFromAWS = getLastAlarmFFTTimeStampFromAWS(iAlertID, accountID);
        if (timestampFromBLE >= timestampFromAWS) {
            return getiAlert3FFTRecordFromBLE(iAlertID, timestampFromBLE, true);
        } else {
            return getiAlert3FFTRecordFromAWS(iAlertID, timestampFromAWS, true, accountID);
        }
    }

    /**
     * Latest alarm FFT timestamp from either source, or 0 when both are empty.
     */
    public static long getLastAlarmFFTTimeStamp(String iAlertID) {
        //find latest FFT from BLE and AWS
        long timestampFromBLE = getLastAlarmFFTTimeStampFromBLE(iAlertID);
        String accountID = KeyStoreController.getKeyStore().getString("accountID", "");
        long timestampFromAWS = getLastAlarmFFTTimeStampFromAWS(iAlertID, accountID);
        return Math.max(timestampFromBLE, timestampFromAWS);
    }

    /**
     * Latest timestamp of the device's live alarm ordering-1 BLE FFT rows, or 0 when none match.
     */
    public static long getLastAlarmFFTTimeStampFromBLE(String iAlertID) {
        Long timestampFromBLE = 0L;
        timestampFromBLE = iAlert3FFTTWFRecordBox.query().
                equal(iAlert3FFTTWFRecord_.iAlertID, iAlertID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                isNull(iAlert3FFTTWFRecord_.routeID).
                equal(iAlert3FFTTWFRecord_.isAlarm, true).
                equal(iAlert3FFTTWFRecord_.ordering, 1).
                equal(iAlert3FFTTWFRecord_.isRecordFromBLE, true).
                build().property(iAlert3FFTTWFRecord_.timestamp).max();
        if (timestampFromBLE == Long.MIN_VALUE) {
            timestampFromBLE = 0L;
        }
        return timestampFromBLE;
    }

    /**
     * Same as the BLE variant for one account's rows that are not from BLE, giving 0 when none
     * match.
     */
    public static long getLastAlarmFFTTimeStampFromAWS(String iAlertID, String accountID) {
        Long timestampFromAWS = 0L;
        timestampFromAWS = iAlert3FFTTWFRecordBox.query().
                equal(iAlert3FFTTWFRecord_.iAlertID, iAlertID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                isNull(iAlert3FFTTWFRecord_.routeID).
                equal(iAlert3FFTTWFRecord_.isAlarm, true).
                equal(iAlert3FFTTWFRecord_.ordering, 1).
                equal(iAlert3FFTTWFRecord_.isRecordFromBLE, false).
                equal(iAlert3FFTTWFRecord_.accountID, accountID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                build().property(iAlert3FFTTWFRecord_.timestamp).max();
        if (timestampFromAWS == Long.MIN_VALUE) {
            timestampFromAWS = 0L;
        }
        return timestampFromAWS;
    }

    /**
     * Earliest iAlertRecordDate of the device's first-in-group FFT rows from either source, alarm
     * and non-alarm alike. A value of 0 means a source has no rows and is ignored rather than
     * taken as the minimum. Example: BLE 0 and the other source 500 give 500; 300 and 500 give
     * 300; both 0 give 0.
     */
    public static long getFirstFFTTimeStamp(String iAlertID) {
        //find earliest FFT from BLE and AWS
        long timestampFromBLE = getFirstFFTTimeStampFromBLE(iAlertID);
        String accountID = KeyStoreController.getKeyStore().getString("accountID", "");
        long timestampFromAWS = getFirstFFTTimeStampFromAWS(iAlertID, accountID);
        if (timestampFromBLE == 0 || timestampFromAWS == 0) {
            if (timestampFromBLE == 0 && timestampFromAWS == 0)
                return 0;
            else if (timestampFromBLE == 0)
                return timestampFromAWS;
            else
                return timestampFromBLE;
        } else {
            return Math.min(timestampFromBLE, timestampFromAWS);
        }
    }

    /**
     * Earliest iAlertRecordDate among live BLE ordering-1 rows. The code takes Long.MAX_VALUE as
     * the no-match result of min and turns it into 0.
     */
    public static long getFirstFFTTimeStampFromBLE(String iAlertID) {
        Long timestampFromBLE = 0L;
        timestampFromBLE = iAlert3FFTTWFRecordBox.query().
                equal(iAlert3FFTTWFRecord_.iAlertID, iAlertID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                isNull(iAlert3FFTTWFRecord_.routeID).
                equal(iAlert3FFTTWFRecord_.ordering, 1).
                equal(iAlert3FFTTWFRecord_.isRecordFromBLE, true).
                build().property(iAlert3FFTTWFRecord_.iAlertRecordDate).min();
        if (timestampFromBLE == Long.MAX_VALUE) {
            timestampFromBLE = 0L;
        }
        return timestampFromBLE;
    }

    /**
     * Same as the BLE variant for one account's rows that are not from BLE, also mapping
     * Long.MAX_VALUE to 0.
     */
    public static long getFirstFFTTimeStampFromAWS(String iAlertID, String accountID) {
        Long timestampFromAWS = 0L;
        timestampFromAWS = iAlert3FFTTWFRecordBox.query().
                equal(iAlert3FFTTWFRecord_.iAlertID, iAlertID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                isNull(iAlert3FFTTWFRecord_.routeID).
                equal(iAlert3FFTTWFRecord_.ordering, 1).
                equal(iAlert3FFTTWFRecord_.isRecordFromBLE, false).
                equal(iAlert3FFTTWFRecord_.accountID, accountID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                build().property(iAlert3FFTTWFRecord_.iAlertRecordDate).min();
        if (timestampFromAWS == Long.MAX_VALUE) {
            timestampFromAWS = 0L;
        }
        return timestampFromAWS;
    }

    /**
     * All alarm timestamps of the device's first-in-group FFT rows from both sources, sorted
     * newest first. No duplicates are removed, so a timestamp stored in both sources appears
     * twice.
     */
    public static ArrayList<Long> getAllAlarmFFTTimeStamps(String iAlertID) {
        //find all FFTs from BLE and AWS
        ArrayList<Long> timestampsFromBLE = getAllFFTTimeStampsFromBLE(iAlertID, true);
        String accountID = KeyStoreController.getKeyStore().getString("accountID", "");
        ArrayList<Long> timestampsFromAWS = getAllFFTTimeStampsFromAWS(iAlertID, true, accountID);

        timestampsFromBLE.addAll(timestampsFromAWS);
        // Sorts in descending order; the BLE list has already absorbed the other list at this
        // point, so the returned list is that same object.
        Collections.sort(timestampsFromBLE, Collections.reverseOrder());
        return timestampsFromBLE;
    }

    /**
     * Timestamps of live ordering-1 BLE FFT rows with the given alarm flag, boxed into a new list
     * that is never null.
     */
    private static ArrayList<Long> getAllFFTTimeStampsFromBLE(String iAlertID, boolean isAlarm) {
        long[] timestamps = iAlert3FFTTWFRecordBox.query().
                equal(iAlert3FFTTWFRecord_.iAlertID, iAlertID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                isNull(iAlert3FFTTWFRecord_.routeID).
                equal(iAlert3FFTTWFRecord_.isAlarm, isAlarm).
                equal(iAlert3FFTTWFRecord_.ordering, 1).
                equal(iAlert3FFTTWFRecord_.isRecordFromBLE, true).
                build().property(iAlert3FFTTWFRecord_.timestamp).findLongs();
        ArrayList<Long> timestampsFromBLE = new ArrayList<Long>();
        if (timestamps != null) {
            for (long timestamp : timestamps) {
                timestampsFromBLE.add(timestamp);
            }
        }
        return timestampsFromBLE;
    }

    /**
     * Same for one account's rows that are not from BLE, again returned as a non-null list.
     */
    private static ArrayList<Long> getAllFFTTimeStampsFromAWS(String iAlertID, boolean isAlarm, String accountID) {
        long[] timestamps = iAlert3FFTTWFRecordBox.query().
                equal(iAlert3FFTTWFRecord_.iAlertID, iAlertID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                isNull(iAlert3FFTTWFRecord_.routeID).
                equal(iAlert3FFTTWFRecord_.isAlarm, isAlarm).
                equal(iAlert3FFTTWFRecord_.ordering, 1).
                equal(iAlert3FFTTWFRecord_.isRecordFromBLE, false).
                equal(iAlert3FFTTWFRecord_.accountID, accountID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                build().property(iAlert3FFTTWFRecord_.timestamp).findLongs();
        ArrayList<Long> timestampsFromAWS = new ArrayList<Long>();
        if (timestamps != null) {
            for (long timestamp : timestamps) {
                timestampsFromAWS.add(timestamp);
            }
        }
        return timestampsFromAWS;

    }

    /**
     * Returns the assetID stored for an FFT row with the given device, alarm flag and timestamp,
     * trying the live BLE row first and the saved account's row only when that gives null.
     * Ordering is not filtered, so companion rows can match as well.
     */
    public static synchronized String getFFTAssetIDForSyncing(String iAlertID, boolean isAlarm, long timestamp) {
        String assetID = iAlert3FFTTWFRecordBox.query().
                equal(iAlert3FFTTWFRecord_.iAlertID, iAlertID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                isNull(iAlert3FFTTWFRecord_.routeID).
                equal(iAlert3FFTTWFRecord_.isAlarm, isAlarm).
                equal(iAlert3FFTTWFRecord_.timestamp, timestamp).
                equal(iAlert3FFTTWFRecord_.isRecordFromBLE, true).
                build().property(iAlert3FFTTWFRecord_.assetID).findString();
        // A null here means no BLE row has that key, or the row's assetID is itself null; both
        // cases fall back to the account's row.
        if (assetID == null) {
            String accountID = KeyStoreController.getKeyStore().getString("accountID", "");
            assetID = iAlert3FFTTWFRecordBox.query().
                    equal(iAlert3FFTTWFRecord_.iAlertID, iAlertID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                    isNull(iAlert3FFTTWFRecord_.routeID).
                    equal(iAlert3FFTTWFRecord_.isAlarm, isAlarm).
                    equal(iAlert3FFTTWFRecord_.timestamp, timestamp).
                    equal(iAlert3FFTTWFRecord_.isRecordFromBLE, false).
                    equal(iAlert3FFTTWFRecord_.accountID, accountID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                    build().property(iAlert3FFTTWFRecord_.assetID).findString();
        }
        return assetID;
    }

    /**
     * Maps timestamp to assetID for every non-alarm first-in-group FFT record returned by the
     * merged list, plus each of its companions. Entries sharing a timestamp keep the last assetID
     * put.
     */
    public static HashMap<Long, String> getAllShortFFTTimeStampsForSyncing(String iAlertID) {
        HashMap<Long, String> timestampsFromBLE = new HashMap<Long, String>();
        List<iAlert3FFTTWFRecord> ffts = getAlliAlert3FFTRecords(iAlertID);
        for (iAlert3FFTTWFRecord fft : ffts) {
            if (fft.isAlarm() == false) {
                timestampsFromBLE.put(fft.getTimestamp(), fft.getAssetID());
                List<iAlert3FFTTWFRecord> companionFfts = fft.getCompanionFfts();
                if (companionFfts != null && !companionFfts.isEmpty()) {
                    for (iAlert3FFTTWFRecord companionFft : companionFfts) {
                        timestampsFromBLE.put(companionFft.getTimestamp(), companionFft.getAssetID());
                    }
                }
            }
        }
        return timestampsFromBLE;
    }

    /**
     * Same as the non-alarm variant, keeping only alarm records and their companions.
     */
    public static HashMap<Long, String> getAllAlarmFFTTimeStampsForSyncing(String iAlertID) {
        HashMap<Long, String> timestampsFromBLE = new HashMap<Long, String>();
        List<iAlert3FFTTWFRecord> ffts = getAlliAlert3FFTRecords(iAlertID);
        for (iAlert3FFTTWFRecord fft : ffts) {
            if (fft.isAlarm()) {
                timestampsFromBLE.put(fft.getTimestamp(), fft.getAssetID());
                List<iAlert3FFTTWFRecord> companionFfts = fft.getCompanionFfts();
                if (companionFfts != null && !companionFfts.isEmpty()) {
                    for (iAlert3FFTTWFRecord companionFft : companionFfts) {
                        timestampsFromBLE.put(companionFft.getTimestamp(), companionFft.getAssetID());
                    }
                }
            }
        }
        return timestampsFromBLE;
    }

    /**
     * Removes all of the device's live FFT rows, from both sources and of every ordering.
     * Route-tagged copies and UI FFT rows remain.
     */
    public static synchronized void deleteiAlert3FFTRecords(String iAlertID) {
        List<iAlert3FFTTWFRecord> records = iAlert3FFTTWFRecordBox.query().
                equal(iAlert3FFTTWFRecord_.iAlertID, iAlertID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                isNull(iAlert3FFTTWFRecord_.routeID).
                build().find();
        if (records != null) iAlert3FFTTWFRecordBox.remove(records);
    }

    /**
     * Removes all of the device's live UI FFT rows; the matching FFT rows are handled by
     * deleteiAlert3FFTRecords.
     */
    public static synchronized void deleteiAlert3UIFFTRecords(String iAlertID) {
        List<iAlert3UIFFTTWFRecord> records = iAlert3UIFFTTWFRecordBox.query().
                equal(iAlert3UIFFTTWFRecord_.iAlertID, iAlertID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                isNull(iAlert3UIFFTTWFRecord_.routeID).
                build().find();
        if (records != null) iAlert3UIFFTTWFRecordBox.remove(records);
    }

    /**
     * Empties the FFT box, including route-tagged copies; the UI FFT box is not touched.
     */
    public static synchronized void deleteiAlert3FFTRecords() {
        iAlert3FFTTWFRecordBox.removeAll();
    }

    /**
     * All live system structures keyed by device ID, each prepared with setRecordFromDatabase
     * before its ID is read. find returns an empty list when nothing matches, so the loop needs no
     * null test.
     */
    public static HashMap<String, iAlert3SystemStructure> getAlliAlert3SystemStructures() {
        HashMap<String, iAlert3SystemStructure> result = new HashMap<String, iAlert3SystemStructure>();

        List<iAlert3SystemStructure> records = iAlert3SystemStructureBox.query().isNull(iAlert3SystemStructure_.routeID).build().find();
        for (iAlert3SystemStructure record : records) {
            record.setRecordFromDatabase();
            result.put(record.getiAlertID(), record);
        }
        return result;
    }

    /**
     * The device's single live system structure, or null; findUnique throws if two live rows share
     * the ID.
     */
    public static iAlert3SystemStructure getiAlert3SystemStructure(String iAlertID) {
        iAlert3SystemStructure record = iAlert3SystemStructureBox.query().
                equal(iAlert3SystemStructure_.iAlertID, iAlertID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                isNull(iAlert3SystemStructure_.routeID).
                build().
                findUnique();
        if (record != null) record.setRecordFromDatabase();
        return record;
    }

    /**
     * Upserts the live system structure of a device, reusing the stored id so there is one row per
     * device.
     */
    public static void saveiAlert3SystemStructure(iAlert3SystemStructure record) {
        iAlert3SystemStructure storedRecord = getiAlert3SystemStructure(record.getiAlertID());
        if (storedRecord != null) {
            record.id = storedRecord.id;
        }
        iAlert3SystemStructureBox.put(record);
    }

    /**
     * Removes the device's live system structure if present; route-tagged copies stay.
     */
    public static void deleteiAlert3SystemStructure(String iAlertID) {
        iAlert3SystemStructure record = getiAlert3SystemStructure(iAlertID);
        if (record != null) iAlert3SystemStructureBox.remove(record);
    }

    /**
     * Empties the system structure box, route-tagged copies included.
     */
    public static void deleteiAlert3SystemStructures() {
        iAlert3SystemStructureBox.removeAll();
    }

    /**
     * All live OHS system structures keyed by device ID, each prepared with setRecordFromDatabase.
     */
    public static HashMap<String, iAlert3OHSSystemStructure> getAlliAlert3OHSSystemStructures() {
        HashMap<String, iAlert3OHSSystemStructure> result = new HashMap<String, iAlert3OHSSystemStructure>();

        List<iAlert3OHSSystemStructure> records = iAlert3OHSSystemStructureBox.query().isNull(iAlert3OHSSystemStructure_.routeID).build().find();
        for (iAlert3OHSSystemStructure record : records) {
            record.setRecordFromDatabase();
            result.put(record.getiAlertID(), record);
        }
        return result;
    }

    /**
     * The device's single live OHS system structure, or null.
     */
    public static iAlert3OHSSystemStructure getiAlert3OHSSystemStructure(String iAlertID) {
        iAlert3OHSSystemStructure record = iAlert3OHSSystemStructureBox.query().
                equal(iAlert3OHSSystemStructure_.iAlertID, iAlertID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                isNull(iAlert3OHSSystemStructure_.routeID).
                build().
                findUnique();
        if (record != null) record.setRecordFromDatabase();
        return record;
    }

    /**
     * Upserts the live OHS system structure of a device, reusing the stored id.
     */
    public static void saveiAlert3OHSSystemStructure(iAlert3OHSSystemStructure record) {
        iAlert3OHSSystemStructure storedRecord = getiAlert3OHSSystemStructure(record.getiAlertID());
        if (storedRecord != null) {
            record.id = storedRecord.id;
        }
        iAlert3OHSSystemStructureBox.put(record);
    }

    /**
     * Removes the device's live OHS system structure if present; route-tagged copies stay.
     */
    public static void deleteiAlert3OHSSystemStructure(String iAlertID) {
        iAlert3OHSSystemStructure record = getiAlert3OHSSystemStructure(iAlertID);
        if (record != null) iAlert3OHSSystemStructureBox.remove(record);
    }

    /**
     * Empties the OHS system structure box, route-tagged copies included.
     */
    public static void deleteiAlert3OHSSystemStructures() {
        iAlert3OHSSystemStructureBox.removeAll();
    }

    /**
     * All vibration route summaries stored under one resultID, across every route and device, each
     * prepared with setRecordFromDatabase.
     */
    public static List<iAlert3RouteDeviceSummary> getIAlert3RouteDeviceSummaries(String resultID) {
        List<iAlert3RouteDeviceSummary> summaries;
        summaries = iAlert3RouteDeviceSummaryBox.query().
                equal(iAlert3RouteDeviceSummary_.resultID, resultID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                build().
                find();
        if (summaries == null) summaries = new ArrayList<iAlert3RouteDeviceSummary>();
        for (iAlert3RouteDeviceSummary summary : summaries) {
            summary.setRecordFromDatabase();
        }
        return summaries;
    }

    /**
     * All OHS route summaries stored under one resultID, each prepared with setRecordFromDatabase.
     */
    public static List<iAlert3OHSRouteDeviceSummary> getIAlert3OHSRouteDeviceSummaries(String resultID) {
        List<iAlert3OHSRouteDeviceSummary> summaries;
        summaries = iAlert3OHSRouteDeviceSummaryBox.query().
                equal(iAlert3OHSRouteDeviceSummary_.resultID, resultID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                build().
                find();
        if (summaries == null) summaries = new ArrayList<iAlert3OHSRouteDeviceSummary>();
        for (iAlert3OHSRouteDeviceSummary summary : summaries) {
            summary.setRecordFromDatabase();
        }
        return summaries;
    }

    /**
     * Single vibration summary for a route, result and device, or null; findUnique throws if two
     * match.
     */
    public static iAlert3RouteDeviceSummary getIAlert3RouteDeviceSummary(String routeID, String resultID, String iAlertID) {
        iAlert3RouteDeviceSummary summary = iAlert3RouteDeviceSummaryBox.query().
                equal(iAlert3RouteDeviceSummary_.routeID, routeID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                equal(iAlert3RouteDeviceSummary_.resultID, resultID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                equal(iAlert3RouteDeviceSummary_.iAlertID, iAlertID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                build().
                findUnique();
        if (summary != null) summary.setRecordFromDatabase();
        return summary;
    }

    /**
     * Single OHS summary for a route, result and device, or null.
     */
    public static iAlert3OHSRouteDeviceSummary getIAlert3OHSRouteDeviceSummary(String routeID, String resultID, String iAlertID) {
        iAlert3OHSRouteDeviceSummary summary = iAlert3OHSRouteDeviceSummaryBox.query().
                equal(iAlert3OHSRouteDeviceSummary_.routeID, routeID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                equal(iAlert3OHSRouteDeviceSummary_.resultID, resultID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                equal(iAlert3OHSRouteDeviceSummary_.iAlertID, iAlertID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                build().
                findUnique();
        if (summary != null) summary.setRecordFromDatabase();
        return summary;
    }

    /**
     * Saves a vibration summary together with its packet, system structure, trend records and FFT
     * record as copies tagged with routeID and resultID. For each kind the rows already stored
     * under that device, route and result are deleted and the new child is inserted fresh, so
     * re-saving replaces the set instead of adding to it. The summary object's children are
     * replaced by the stored instances. The steps are not wrapped in one transaction.
     */
    public static void saveIAlert3RouteDeviceSummary(String routeID, String resultID, iAlert3RouteDeviceSummary summary) {
        // Any null argument makes the call do nothing, so route and result are always set on every
        // row written below.
        if (routeID == null || resultID == null || summary == null) return;

        String iAlertID = summary.getiAlertID();
        // Tags are set on the summary before its children are saved; the lookup at the end matches
        // on the same values.
        summary.setRouteID(routeID);
        summary.setResultID(resultID);

        iAlert3AdvertisingPacket advertisingPacket = null;
        iAlert3VibrationAdvertisingPacket storedPacket = null;
        // Stored packets for this route and result are removed in both bootloader modes before the
        // summary's packet is written, so one packet remains per device, route and result.
        storedPacket = iAlert3VibrationAdvertisingPacketBox.query().
                equal(iAlert3VibrationAdvertisingPacket_.iAlertID, iAlertID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                equal(iAlert3VibrationAdvertisingPacket_.routeID, routeID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                equal(iAlert3VibrationAdvertisingPacket_.resultID, resultID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                equal(iAlert3VibrationAdvertisingPacket_.isInBootloaderMode, false).
                build().
                findUnique();
        if (storedPacket != null) {
            iAlert3VibrationAdvertisingPacketBox.remove(storedPacket);
        }
        storedPacket = iAlert3VibrationAdvertisingPacketBox.query().
                equal(iAlert3VibrationAdvertisingPacket_.iAlertID, iAlertID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                equal(iAlert3VibrationAdvertisingPacket_.routeID, routeID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                equal(iAlert3VibrationAdvertisingPacket_.resultID, resultID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                equal(iAlert3VibrationAdvertisingPacket_.isInBootloaderMode, true).
                build().
                findUnique();
        if (storedPacket != null) {
            iAlert3VibrationAdvertisingPacketBox.remove(storedPacket);
        }
        advertisingPacket = summary.getIAlert3AdvertisingPacket();
        if (advertisingPacket != null) {
            // The summary's packet must be a vibration packet here, or the cast throws.
            iAlert3VibrationAdvertisingPacket advertisingPacket2 = (iAlert3VibrationAdvertisingPacket) advertisingPacket;
            // Resetting id to 0 makes put insert a new row, so a packet that was loaded from the
            // live rows is copied rather than overwritten with a route tag.
            advertisingPacket2.id = 0;
            advertisingPacket2.setRouteID(routeID);
            advertisingPacket2.setResultID(resultID);
            iAlert3VibrationAdvertisingPacketBox.put(advertisingPacket2);
            // The summary keeps a reference to the stored packet, which now carries its new id.
            summary.setIAlert3AdvertisingPacket(advertisingPacket2);
        }

        iAlert3SystemStructure systemStructure = null;
        // Same replace step for the system structure: the stored route copy is removed, then the
        // summary's structure is inserted as a new row.
        systemStructure = iAlert3SystemStructureBox.query().
                equal(iAlert3SystemStructure_.iAlertID, iAlertID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                equal(iAlert3SystemStructure_.routeID, routeID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                equal(iAlert3SystemStructure_.resultID, resultID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                build().
                findUnique();
        if (systemStructure != null) {
            iAlert3SystemStructureBox.remove(systemStructure);
        }
        systemStructure = summary.getSystemStructure();
        if (systemStructure != null) {
            // Without the id reset, a structure loaded from the live rows would be moved onto the
            // route instead of copied.
            systemStructure.id = 0;
            systemStructure.setRouteID(routeID);
            systemStructure.setResultID(resultID);
            iAlert3SystemStructureBox.put(systemStructure);
            summary.setSystemStructure(systemStructure);
        }

        List<iAlert3TrendRecord> trendRecords = null;
        // Every trend row stored for this device, route and result is removed before the new set
        // is inserted.
        trendRecords = iAlert3TrendRecordBox.query().
                equal(iAlert3TrendRecord_.iAlertID, iAlertID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                equal(iAlert3TrendRecord_.routeID, routeID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                equal(iAlert3TrendRecord_.resultID, resultID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                build().
                find();
        if (trendRecords == null) trendRecords = new ArrayList<iAlert3TrendRecord>();
        iAlert3TrendRecordBox.remove(trendRecords);
        ArrayList<iAlert3TrendRecord> trendRecords2 = summary.getTrends();
        // getTrends must not return null, since the loop reads it directly. Each record gets id 0
        // and the route tags, so the batch put inserts them all as new rows.
        for (iAlert3TrendRecord trendRecord : trendRecords2) {
            trendRecord.id = 0;
            trendRecord.setRouteID(routeID);
            trendRecord.setResultID(resultID);
        }
        iAlert3TrendRecordBox.put(trendRecords2);
        summary.setTrends(trendRecords2);

        List<iAlert3FFTTWFRecord> fftRecords = null;
        // Stored FFT rows for this device, route and result are removed, companions included,
        // because they carry the same tags.
        fftRecords = iAlert3FFTTWFRecordBox.query().
                equal(iAlert3FFTTWFRecord_.iAlertID, iAlertID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                equal(iAlert3FFTTWFRecord_.routeID, routeID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                equal(iAlert3FFTTWFRecord_.resultID, resultID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                build().
                find();
        if (fftRecords == null) fftRecords = new ArrayList<iAlert3FFTTWFRecord>();
        iAlert3FFTTWFRecordBox.remove(fftRecords);
        iAlert3FFTTWFRecord fftRecord = summary.getFftRecord();
        if (fftRecord != null) {
            fftRecord.id = 0;
            List<iAlert3FFTTWFRecord> companionFfts = new ArrayList<iAlert3FFTTWFRecord>();
            // Each companion is tagged, inserted as a new row and collected, so the first record's
            // companion list refers to the stored copies with their new ids.
            if (fftRecord.companionFfts != null && !fftRecord.companionFfts.isEmpty()) {
                for (iAlert3FFTTWFRecord companionFft : fftRecord.companionFfts) {
                    companionFft.id = 0;
                    companionFft.setRouteID(routeID);
                    companionFft.setResultID(resultID);
                    iAlert3FFTTWFRecordBox.put(companionFft);
                    companionFfts.add(companionFft);
                }
            }
            fftRecord.setRouteID(routeID);
            fftRecord.setResultID(resultID);
            // The first record is stored after its companions, so it is written with companions
            // that already have ids.
            fftRecord.setCompanionFfts(companionFfts);
            iAlert3FFTTWFRecordBox.put(fftRecord);
            summary.setFftRecord(fftRecord);
            // The same stored record serves as both the FFT and the TWF record of the summary.
            summary.setTwfRecord(fftRecord);
        }

        // The summary itself is upserted on route, result and device ID, unlike its children,
        // which are deleted and inserted again.
        iAlert3RouteDeviceSummary storedSummary = getIAlert3RouteDeviceSummary(routeID, resultID, iAlertID);
        if (storedSummary != null) {
            summary.id = storedSummary.id;
        }
        iAlert3RouteDeviceSummaryBox.put(summary);
    }

    /**
     * OHS counterpart of saveIAlert3RouteDeviceSummary with the same replace-then-insert steps,
     * using the OHS packet and trend boxes and also writing an OHS system structure next to the
     * plain one. Packets must be OHS packets and trend records OHS trend records, or the casts
     * throw.
     */
    public static void saveIAlert3OHSRouteDeviceSummary(String routeID, String resultID, iAlert3OHSRouteDeviceSummary summary) {
        if (routeID == null || resultID == null || summary == null) return;

        String iAlertID = summary.getiAlertID();
        summary.setRouteID(routeID);
        summary.setResultID(resultID);

        iAlert3AdvertisingPacket advertisingPacket = null;
        iAlert3OHSAdvertisingPacket storedPacket = null;
        storedPacket = iAlert3OHSAdvertisingPacketBox.query().
                equal(iAlert3OHSAdvertisingPacket_.iAlertID, iAlertID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                equal(iAlert3OHSAdvertisingPacket_.routeID, routeID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                equal(iAlert3OHSAdvertisingPacket_.resultID, resultID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                equal(iAlert3OHSAdvertisingPacket_.isInBootloaderMode, false).
                build().
                findUnique();
        if (storedPacket != null) {
            iAlert3OHSAdvertisingPacketBox.remove(storedPacket);
        }
        storedPacket = iAlert3OHSAdvertisingPacketBox.query().
                equal(iAlert3OHSAdvertisingPacket_.iAlertID, iAlertID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                equal(iAlert3OHSAdvertisingPacket_.routeID, routeID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                equal(iAlert3OHSAdvertisingPacket_.resultID, resultID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                equal(iAlert3OHSAdvertisingPacket_.isInBootloaderMode, true).
                build().
                findUnique();
        if (storedPacket != null) {
            iAlert3OHSAdvertisingPacketBox.remove(storedPacket);
        }
        advertisingPacket = summary.getIAlert3AdvertisingPacket();
        if (advertisingPacket != null) {
            iAlert3OHSAdvertisingPacket advertisingPacket2 = (iAlert3OHSAdvertisingPacket) advertisingPacket;
            advertisingPacket2.id = 0;
            advertisingPacket2.setRouteID(routeID);
            advertisingPacket2.setResultID(resultID);
            iAlert3OHSAdvertisingPacketBox.put(advertisingPacket2);
            summary.setIAlert3AdvertisingPacket(advertisingPacket2);
        }

        // An OHS summary also carries a plain iAlert3SystemStructure, which is replaced in the
        // shared system structure box.
        iAlert3SystemStructure systemStructure = null;
        systemStructure = iAlert3SystemStructureBox.query().
                equal(iAlert3SystemStructure_.iAlertID, iAlertID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                equal(iAlert3SystemStructure_.routeID, routeID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                equal(iAlert3SystemStructure_.resultID, resultID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                build().
                findUnique();
        if (systemStructure != null) {
            iAlert3SystemStructureBox.remove(systemStructure);
        }
        systemStructure = summary.getSystemStructure();
        if (systemStructure != null) {
            systemStructure.id = 0;
            systemStructure.setRouteID(routeID);
            systemStructure.setResultID(resultID);
            iAlert3SystemStructureBox.put(systemStructure);
            summary.setSystemStructure(systemStructure);
        }

        // Then the OHS system structure is replaced in its own box in the same way.
        iAlert3OHSSystemStructure systemStructure2 = null;
        systemStructure2 = iAlert3OHSSystemStructureBox.query().
                equal(iAlert3OHSSystemStructure_.iAlertID, iAlertID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                equal(iAlert3OHSSystemStructure_.routeID, routeID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                equal(iAlert3OHSSystemStructure_.resultID, resultID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                build().
                findUnique();
        if (systemStructure2 != null) {
            iAlert3OHSSystemStructureBox.remove(systemStructure2);
        }
        systemStructure2 = summary.getOhsSystemStructure();
        if (systemStructure2 != null) {
            systemStructure2.id = 0;
            systemStructure2.setRouteID(routeID);
            systemStructure2.setResultID(resultID);
            iAlert3OHSSystemStructureBox.put(systemStructure2);
            summary.setOhsSystemStructure(systemStructure2);
        }

        List<iAlert3OHSTrendRecord> trendRecords = null;
        trendRecords = iAlert3OHSTrendRecordBox.query().
                equal(iAlert3OHSTrendRecord_.iAlertID, iAlertID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                equal(iAlert3OHSTrendRecord_.routeID, routeID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                equal(iAlert3OHSTrendRecord_.resultID, resultID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                build().
                find();
        if (trendRecords == null) trendRecords = new ArrayList<iAlert3OHSTrendRecord>();
        iAlert3OHSTrendRecordBox.remove(trendRecords);
        // Each trend record is cast to the OHS type, given id 0 and the route tags, and collected
        // into a typed list so the OHS box can put the batch.
        ArrayList<iAlert3TrendRecord> trendRecords2 = summary.getTrends();
        ArrayList<iAlert3OHSTrendRecord> trendRecords3 = new ArrayList<iAlert3OHSTrendRecord>();
        for (iAlert3TrendRecord trendRecord : trendRecords2) {
            iAlert3OHSTrendRecord trendRecord2 = (iAlert3OHSTrendRecord) trendRecord;
            trendRecord2.id = 0;
            trendRecord2.setRouteID(routeID);
            trendRecord2.setResultID(resultID);
            trendRecords3.add(trendRecord2);
        }
        iAlert3OHSTrendRecordBox.put(trendRecords3);
        // The summary's trend list is replaced by the typed list of stored copies.
        summary.setTrends(trendRecords3);

        List<iAlert3FFTTWFRecord> fftRecords = null;
        fftRecords = iAlert3FFTTWFRecordBox.query().
                equal(iAlert3FFTTWFRecord_.iAlertID, iAlertID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                equal(iAlert3FFTTWFRecord_.routeID, routeID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                equal(iAlert3FFTTWFRecord_.resultID, resultID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                build().
                find();
        if (fftRecords == null) fftRecords = new ArrayList<iAlert3FFTTWFRecord>();
        iAlert3FFTTWFRecordBox.remove(fftRecords);
        // FFT rows share one box for both sensor types, so this step matches the vibration method.
        iAlert3FFTTWFRecord fftRecord = summary.getFftRecord();
        if (fftRecord != null) {
            fftRecord.id = 0;
            List<iAlert3FFTTWFRecord> companionFfts = new ArrayList<iAlert3FFTTWFRecord>();
            if (fftRecord.companionFfts != null && !fftRecord.companionFfts.isEmpty()) {
                for (iAlert3FFTTWFRecord companionFft : fftRecord.companionFfts) {
                    companionFft.id = 0;
                    companionFft.setRouteID(routeID);
                    companionFft.setResultID(resultID);
                    iAlert3FFTTWFRecordBox.put(companionFft);
                    companionFfts.add(companionFft);
                }
            }
            fftRecord.setRouteID(routeID);
            fftRecord.setResultID(resultID);
            fftRecord.setCompanionFfts(companionFfts);
            iAlert3FFTTWFRecordBox.put(fftRecord);
            summary.setFftRecord(fftRecord);
            summary.setTwfRecord(fftRecord);
        }

        // The OHS summary is upserted on route, result and device ID.
        iAlert3OHSRouteDeviceSummary storedSummary = getIAlert3OHSRouteDeviceSummary(routeID, resultID, iAlertID);
        if (storedSummary != null) {
            summary.id = storedSummary.id;
        }
        iAlert3OHSRouteDeviceSummaryBox.put(summary);
    }

    /**
     * Removes, in one transaction, the route-tagged packets of one device in every bootloader mode
     * and its summary for the given route and result. deviceName is matched against iAlertID. The
     * device's route-tagged structures, trends and FFT rows are not removed here;
     * deleteIAlert3RouteDeviceSummaries removes those by route.
     */
    public static void deleteIAlert3RouteDeviceSummary(final String routeID, final String resultID, final ITTPeripheral.SensorType sensorType, final String deviceName) {
        // runInTx commits every removal below together, or none of them if run throws.
        boxStore.runInTx(new Runnable() {
            @Override
            public void run() {
                if (sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal()) {
                    List<iAlert3VibrationAdvertisingPacket> storedPackets = iAlert3VibrationAdvertisingPacketBox.query().
                            equal(iAlert3VibrationAdvertisingPacket_.iAlertID, deviceName, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                            equal(iAlert3VibrationAdvertisingPacket_.routeID, routeID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                            equal(iAlert3VibrationAdvertisingPacket_.resultID, resultID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                            build().
                            find();
                    if (storedPackets != null) {
                        iAlert3VibrationAdvertisingPacketBox.remove(storedPackets);
                    }

                    // The summary lookup runs inside the same transaction, so the removal sees the
                    // state as it is after the packets were deleted.
                    iAlert3RouteDeviceSummary storedSummary = getIAlert3RouteDeviceSummary(routeID, resultID, deviceName);
                    if (storedSummary != null) {
                        iAlert3RouteDeviceSummaryBox.remove(storedSummary);
                    }
                } else {
                    List<iAlert3OHSAdvertisingPacket> storedPackets = iAlert3OHSAdvertisingPacketBox.query().
                            equal(iAlert3OHSAdvertisingPacket_.iAlertID, deviceName, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                            equal(iAlert3OHSAdvertisingPacket_.routeID, routeID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                            equal(iAlert3OHSAdvertisingPacket_.resultID, resultID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                            build().
                            find();
                    if (storedPackets != null) {
                        iAlert3OHSAdvertisingPacketBox.remove(storedPackets);
                    }

                    iAlert3OHSRouteDeviceSummary storedSummary = getIAlert3OHSRouteDeviceSummary(routeID, resultID, deviceName);
                    if (storedSummary != null) {
                        iAlert3OHSRouteDeviceSummaryBox.remove(storedSummary);
                    }
                }
            }
        });

    }

    /**
     * Removes every row tagged with the given routeID, whatever its resultID or device, from all
     * route-tagged boxes used by the summary saves. UI FFT rows are not touched here. All removals
     * run in one transaction, so a failure leaves the route's data complete.
     */
    public static void deleteIAlert3RouteDeviceSummaries(final String routeID) {
        // Children are removed before the summaries, all inside the same transaction, so no reader
        // outside it sees a summary without its children.
        boxStore.runInTx(new Runnable() {
            @Override
            public void run() {
                List<iAlert3VibrationAdvertisingPacket> packets1 = null;
                packets1 = iAlert3VibrationAdvertisingPacketBox.query().
                        equal(iAlert3VibrationAdvertisingPacket_.routeID, routeID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                        build().
                        find();
                if (packets1 != null) {
                    iAlert3VibrationAdvertisingPacketBox.remove(packets1);
                }

                List<iAlert3OHSAdvertisingPacket> packets2 = null;
                packets2 = iAlert3OHSAdvertisingPacketBox.query().
                        equal(iAlert3OHSAdvertisingPacket_.routeID, routeID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                        build().
                        find();
                if (packets2 != null) {
                    iAlert3OHSAdvertisingPacketBox.remove(packets2);
                }

                List<iAlert3SystemStructure> systemStructures = null;
                systemStructures = iAlert3SystemStructureBox.query().
                        equal(iAlert3SystemStructure_.routeID, routeID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                        build().
                        find();
                if (systemStructures != null) {
                    iAlert3SystemStructureBox.remove(systemStructures);
                }

                List<iAlert3OHSSystemStructure> systemStructures2 = null;
                systemStructures2 = iAlert3OHSSystemStructureBox.query().
                        equal(iAlert3OHSSystemStructure_.routeID, routeID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                        build().
                        find();
                if (systemStructures2 != null) {
                    iAlert3OHSSystemStructureBox.remove(systemStructures2);
                }

                List<iAlert3TrendRecord> trendRecords = null;
                trendRecords = iAlert3TrendRecordBox.query().
                        equal(iAlert3TrendRecord_.routeID, routeID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                        build().
                        find();
                if (trendRecords != null) {
                    iAlert3TrendRecordBox.remove(trendRecords);
                }

                List<iAlert3OHSTrendRecord> trendRecords2 = null;
                trendRecords2 = iAlert3OHSTrendRecordBox.query().
                        equal(iAlert3OHSTrendRecord_.routeID, routeID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                        build().
                        find();
                if (trendRecords2 != null) {
                    iAlert3OHSTrendRecordBox.remove(trendRecords2);
                }

                // Companion FFT rows carry the route tag too, so they go in this same pass.
                List<iAlert3FFTTWFRecord> fftRecords = null;
                fftRecords = iAlert3FFTTWFRecordBox.query().
                        equal(iAlert3FFTTWFRecord_.routeID, routeID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                        build().
                        find();
                if (fftRecords != null) {
                    iAlert3FFTTWFRecordBox.remove(fftRecords);
                }

                // Summaries of both sensor types are removed last, inside the same transaction as
                // their children.
                List<iAlert3RouteDeviceSummary> summaries = null;
                summaries = iAlert3RouteDeviceSummaryBox.query().
                        equal(iAlert3RouteDeviceSummary_.routeID, routeID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                        build().
                        find();
                if (summaries != null) {
                    iAlert3RouteDeviceSummaryBox.remove(summaries);
                }

                List<iAlert3OHSRouteDeviceSummary> summaries2 = null;
                summaries2 = iAlert3OHSRouteDeviceSummaryBox.query().
                        equal(iAlert3OHSRouteDeviceSummary_.routeID, routeID, QueryBuilder.StringOrder.CASE_INSENSITIVE).
                        build().
                        find();
                if (summaries2 != null) {
                    iAlert3OHSRouteDeviceSummaryBox.remove(summaries2);
                }
            }
        });
    }
}
