/*
 * Keeps the scan screen's state for discovered sensors as static shared data: one list holding an
 * in-range section and an out-of-range section, each headed by a placeholder item, plus an
 * optional filtered copy built from a tag query. Scan results enter through addPacketToMaps and
 * updatePeripheralsList, which insert or move entries at sorted positions and report each insert,
 * move and update to registered PeripheralUpdateDelegate listeners.
 * updatePeripheralsInOutOfRangeLists later moves entries not seen for two minutes back out of
 * range. initializeLists or initializeListsWithData must run first, because they create the packet
 * maps, MQTT handle and listener list the other methods rely on, and they drop any listeners added
 * before them. The remaining methods query scanned and not-scanned sensors by asset, tag or
 * registration state, cache account data of deleted sensors for when they reappear, and set up a
 * shared HTTP client and Retrofit instance.
 */
package com.melvenia.charilaolaliotis.iAlert;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.widget.Toast;

import com.norreria.iAlert.R;
import com.melvenia.App;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.models.AssetTrain;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.ExampleListItem;
import com.melvenia.charilaolaliotis.iAlert.dummy.ScanDateComparator;
import com.melvenia.charilaolaliotis.iAlert.dummy.ScanItemNameComparator;
import com.melvenia.charilaolaliotis.iAlert.dummy.ScanStatusComparator;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.InitialDataCallBack12;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPressureSensor;
import com.melvenia.charilaolaliotis.iAlert.models.ITTiAlert3OilHealthSensor;
import com.melvenia.charilaolaliotis.iAlert.models.ITTiAlert3Sensor;
import com.melvenia.charilaolaliotis.iAlert.peripheral.AdvertisingPacket;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;
import com.melvenia.charilaolaliotis.iAlert.peripheral.PressureAdvertisingPacket;
import com.melvenia.charilaolaliotis.iAlert.peripheral.iAlert3AdvertisingPacket;
import com.melvenia.charilaolaliotis.iAlert.record.CountersRecord;
import com.melvenia.iAlert.AWS.MqttConnection;
import com.melvenia.iAlert.equipactivities.SensorOpenSpace;
import com.melvenia.userdetails.KeyStoreController;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ScanScreenHelper {
    private static ScanScreenHelper instance = null;

    // Thread pool
    private static Dispatcher dispatcher;
    /**
     * Built by generateThreadPool; getRetrofit returns null until that method has run.
     */
    private static Retrofit retrofit;

    // map of peripherals with address as key and packet as value
    private static HashMap<String, LEPacket> mPacketMap;

    /**
     * Holds only the packets received since the last initialisation, so addPacketToMaps can tell a
     * repeated packet from a changed one; unlike mPacketMap it starts empty instead of being
     * seeded from stored devices.
     */
    private static HashMap<String, LEPacket> sessionPacketMap;

    // map of locations with device address as key and location as value
    private static HashMap<String, Location> mLocationMap = new HashMap<>();
    /**
     * Latest phone location passed to setCurrentLocation(Location); while it is null,
     * addPacketToMaps records and uploads no sensor locations.
     */
    private static Location lastLocation = null;

    /**
     * Source of the stored devices and packets loaded by initializeLists.
     */
    private static DBHelper dbHelper = DBHelper.getInstance();
    /**
     * Layout: index 0 is the in-range header, sepPosition is the out-of-range header, in-range
     * sensors sit between them and out-of-range sensors follow the second header. Both headers are
     * ExampleListItems with an empty title, which refreshSepPosition relies on to find the
     * separator again.
     */
    public static List<ITTPeripheral> itemsList = new ArrayList<>();
    /**
     * Index of the out-of-range header in itemsList; the in-range section is the range 1 to
     * sepPosition - 1, so sepPosition == 1 means no sensor is in range.
     */
    private static int sepPosition;

    /**
     * Kept in step with sortingComparator by setSortingMode; the default sorts by status.
     */
    private static SortingMode sortingMode = SortingMode.Status;
    /**
     * Shared by sortList, insertPositionInSortedList and the direction setters, so every section
     * is ordered and searched with the same comparator.
     */
    private static Comparator<ITTPeripheral> sortingComparator = new ScanStatusComparator();

    /**
     * Direction of the in-range section; when false the comparator is wrapped in
     * Collections.reverseOrder for both sorting and binary-search insertion.
     */
    private static boolean mInRangeAsc = true;
    /**
     * Same as mInRangeAsc but for the out-of-range section.
     */
    private static boolean mOutOfRangeAsc = true;

    /**
     * Last query passed to setQueryText; updatePeripheralsList matches tags against it to decide
     * whether a changed sensor also enters the filtered list.
     */
    private static String queryText = null;
    /**
     * True only while the query holds a non-blank string; while true, list-change notifications
     * carry positions in filteredItemsList instead of itemsList.
     */
    private static boolean showsFilteredList = false;
    /**
     * Same two-section layout as itemsList, reusing its two header objects; null whenever
     * filtering is off.
     */
    private static List<ITTPeripheral> filteredItemsList = null;
    /**
     * Index of the out-of-range header inside filteredItemsList; reset to 0 when filtering is
     * switched off.
     */
    private static int filteredSepPosition;

    /**
     * Known sensors that are not part of the scan list; the lookup methods search it after
     * itemsList, and account changes empty it.
     */
    private static List<ITTPeripheral> notScannedItemsList = new ArrayList<>();

    /**
     * The five sales-award lists are parallel: entry i of each list belongs to the MAC address at
     * index i.
     */
    private static ArrayList<String> salesAwardsMacIDs = null;
    private static ArrayList<String> salesAwardsNames = null;
    private static ArrayList<String> salesAwardsMessages = null;
    private static ArrayList<String> salesAwardsTitles = null;
    private static ArrayList<String> salesAwardsYears = null;
    /**
     * Maps each award MAC address to a four-entry list of message, name, title and year, built
     * from the parallel lists.
     */
    private static HashMap<String, ArrayList<String>> salesAwards = null;

    /**
     * Taken from MqttConnection during list initialisation and used to upload sensor locations.
     */
    private static MqttConnection mqtt;

    /**
     * When this is set back to false, any pending ScanScreenAPIsDelegate is notified once and
     * dropped.
     */
    private static boolean accountSelectedInRegistration = false;

    //Store sensor sensorId and assetId after sensor deletion. (peripheral.getItemTitle() , [sensorId, assetId]])
    private static HashMap<String, List<String>> sensorAssetIDs = null;

    //Store sensor ownership and assetManagerAccount after sensor deletion. (peripheral.getItemTitle() , [ownership, 0/1]]) -> 0: not assetManage, 1: assetManage
    private static HashMap<String, List<Integer>> sensorOwnerships = null;

    /**
     * Cached copy of the peripheral stored in the key store; loaded lazily by getActivePeripheral.
     */
    private static ITTPeripheral activePeripheral = null;

    /**
     * One-shot listener: it fires at most once, when the registration account selection is
     * cleared, and is then set to null.
     */
    private static ScanScreenAPIsDelegate scanScreenAPIsDelegate = null;

    /**
     * All state is static; the private constructor leaves getInstance as the only way to create an
     * instance.
     */
    private ScanScreenHelper() {
    }

    /**
     * Lazily creates the single instance on the first call and returns the same object afterwards.
     */
    public static ScanScreenHelper getInstance() {
        if (instance == null)
            instance = new ScanScreenHelper();
        return instance;
    }

    /**
     * Builds one OkHttpClient and exposes its dispatcher and a Retrofit instance on top of it, so
     * closeThreadPool can cancel every call made through getRetrofit.
     */
    public static void generateThreadPool(){
        //The maximum number of available processors available to the Java virtual machine.
        int processors = Runtime.getRuntime().availableProcessors();
        // Connect, read and write each time out after 60 seconds.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS) // connect timeout
                .readTimeout(60, TimeUnit.SECONDS) // socket timeout
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
        dispatcher =  client.dispatcher();
        // Allows two concurrent requests per processor, so with 4 processors up to 8 calls run at
        // once and the rest wait in the dispatcher queue.
        dispatcher.setMaxRequests( processors * 2 );
        // The per-host limit equals the overall limit, so calls to the single backend host are not
        // held back beyond the overall cap.
        dispatcher.setMaxRequestsPerHost( processors * 2 );

        // Every service created from this Retrofit resolves relative paths against the backend URL
        // and parses JSON bodies with Gson.
        retrofit = new Retrofit.Builder()
                .baseUrl(com.melvenia.iAlert.AWS.IoTManager.BACKEND_URL)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create()).build();
    }

    public static Retrofit getRetrofit() {
        return retrofit;
    }

    /**
     * Each parallel list is filled only when it is still null, so repeated calls keep the first
     * contents; resource strings are read through App.context, which must be ready by the first
     * call.
     */
    public synchronized static void initializeSalesAwardsData() {
        if (salesAwardsMacIDs == null) {
            salesAwardsMacIDs = new ArrayList<>();
            salesAwardsMacIDs.add("69D04A489120");
            salesAwardsMacIDs.add("652CFE21F85C");
            salesAwardsMacIDs.add("683E439B36F8");
            salesAwardsMacIDs.add("B035439B36F8");
        }

        if (salesAwardsNames == null) {
            salesAwardsNames = new ArrayList<>();
            salesAwardsNames.add("Alex Carter");
            salesAwardsNames.add("Northwind Supply");
            salesAwardsNames.add("Contoso Industries");
            salesAwardsNames.add("Sam Rivera");
        }

        if (salesAwardsMessages == null) {
            salesAwardsMessages = new ArrayList<>();
            salesAwardsMessages.add(App.context.getString(R.string.sales_awards_title_2017));
            salesAwardsMessages.add(App.context.getString(R.string.sales_awards_title_2017));
            salesAwardsMessages.add(App.context.getString(R.string.sales_awards_title_2018));
            salesAwardsMessages.add(App.context.getString(R.string.sales_awards_title_2018));
        }

        if (salesAwardsTitles == null) {
            salesAwardsTitles = new ArrayList<>();
            salesAwardsTitles.add(App.context.getString(R.string.sales_awards_person));
            salesAwardsTitles.add(App.context.getString(R.string.sales_awards_distributor));
            salesAwardsTitles.add(App.context.getString(R.string.sales_awards_distributor));
            salesAwardsTitles.add(App.context.getString(R.string.sales_awards_person));
        }

        if (salesAwardsYears == null) {
            salesAwardsYears = new ArrayList<>();
            salesAwardsYears.add(App.context.getString(R.string.sales_awards_2017));
            salesAwardsYears.add(App.context.getString(R.string.sales_awards_2017));
            salesAwardsYears.add(App.context.getString(R.string.sales_awards_2018));
            salesAwardsYears.add(App.context.getString(R.string.sales_awards_2018));
        }

        // The map is created once but refilled on every call; put replaces the same keys, so
        // repeated calls leave it unchanged.
        if (salesAwards == null)
            salesAwards = new HashMap<>();

        // Index i ties a MAC address to the i-th message, name, title and year, so all five lists
        // must keep the same length and order.
        for (int i = 0; i < salesAwardsMacIDs.size(); i++) {
            String mac = salesAwardsMacIDs.get(i);
            ArrayList<String> data = new ArrayList<>();
            data.add(salesAwardsMessages.get(i));
            data.add(salesAwardsNames.get(i));
            data.add(salesAwardsTitles.get(i));
            data.add(salesAwardsYears.get(i));
            salesAwards.put(mac, data);
        }

    }

    /**
     * Listener for scan list changes; positions passed to it refer to the filtered list while a
     * query is active and to the full list otherwise.
     */
    public interface PeripheralUpdateDelegate {

        void peripheralRemoved(ITTPeripheral peripheral, int position);

        void peripheralInserted(ITTPeripheral peripheral, int position);

        void peripheralUpdated(ITTPeripheral peripheral, int position);

        void peripheralMoved(ITTPeripheral peripheral, int fromPosition, int toPosition);

        /**
         * Sent by peripheralDataDidUpdate and peripheralDataDidUpdateInAwsSync with the device
         * address, after a sensor's own data has changed.
         */
        void peripheralDataUpdated(String peripheralId);

        void listUpdated();

        void listFiltered(boolean bIsFiltered);

        /**
         * The boolean is true when updatePeripheralsList has just created the peripheral from its
         * first packet.
         */
        void checkForOwnership(String deviceAddress, boolean connect);

        void checkForOwnershipAfterDataDownloading(String deviceAddress, boolean connect);
    }

    // delegates
    private static List<PeripheralUpdateDelegate> delegates;

    /**
     * Cancels queued and running calls on the shared dispatcher; does nothing if
     * generateThreadPool has not run.
     */
    public static void closeThreadPool(){
        if(dispatcher != null)
            dispatcher.cancelAll();
    }

    /**
     * Loads stored devices from the database and rebuilds both list sections from scratch; the
     * sales-award data is set up first so later award lookups find a filled map.
     */
    public synchronized static void initializeLists() {
        initializeSalesAwardsData();

        mPacketMap = new HashMap<>();
        // The packet map is handed to the database helper, which returns the stored devices
        // grouped under the keys inRange and outOfRange.
        HashMap<String, List<ITTPeripheral>> lists = dbHelper.getAllDevicesInfo(mPacketMap);

        sessionPacketMap = new HashMap<>();
        mqtt = MqttConnection.getInstance();

        // Clearing and refilling the same list object keeps references returned earlier by
        // getItemsList pointing at current data.
        itemsList.clear();
        itemsList.add(new ExampleListItem("", true));
        itemsList.addAll(lists.get("inRange"));
        // Taken after the in-range sensors are added, so it is exactly the index at which the
        // out-of-range header is inserted next.
        sepPosition = itemsList.size();
        itemsList.add(new ExampleListItem("", false));
        itemsList.addAll(lists.get("outOfRange"));

        ScanScreenHelper.sortList(itemsList, sepPosition);
        // Replaces the listener list, so any delegate added before this call is no longer notified
        // and must register again.
        delegates = new ArrayList<>();
    }

    /**
     * Same list layout as initializeLists but with caller-supplied devices and packets;
     * sales-award data is not prepared here, and the given packet map becomes the shared
     * mPacketMap itself.
     */
    public synchronized static void initializeListsWithData(HashMap<String, List<ITTPeripheral>> lists, HashMap<String, LEPacket> packets) {
        mPacketMap = packets;

        sessionPacketMap = new HashMap<>();
        mqtt = MqttConnection.getInstance();

        itemsList.clear();
        itemsList.add(new ExampleListItem("", true));
        itemsList.addAll(lists.get("inRange"));
        sepPosition = itemsList.size();
        itemsList.add(new ExampleListItem("", false));
        itemsList.addAll(lists.get("outOfRange"));

        ScanScreenHelper.sortList(itemsList, sepPosition);
        delegates = new ArrayList<>();
    }

    /**
     * Prepares the award data on first use, so this check works even before the lists are
     * initialised.
     */
    public synchronized static boolean isSalesAward(String mac) {
        if (salesAwardsMacIDs == null)
            initializeSalesAwardsData();
        return salesAwardsMacIDs.contains(mac);
    }

    /**
     * Returns the stored four-entry list itself, in the order message, name, title, year; a MAC
     * without an award gives null.
     */
    public synchronized static ArrayList<String> getSalesAwardMessagesAsList(String mac) {
        return salesAwards.get(mac);
    }

    /**
     * Copies the award entry into a four-slot array in the order message, name, title, year.
     */
    public synchronized static String[] getSalesAwardMessages(String mac) {
        ArrayList<String> aux = salesAwards.get(mac);
        String[] msgs = new String[4];
        msgs = aux.toArray(msgs);
        return msgs;
    }

    /**
     * Records a received packet and returns true when it is the first one this session for the ID
     * or differs by equals from the previous one. As a side effect, a sensor's location is stored
     * and uploaded when the phone has a fix and either no location is stored yet for that sensor
     * or the fix is more than 50 metres away from it.
     */
    public static boolean addPacketToMaps(String ID, LEPacket leData) {

        LEPacket tmpPacket = sessionPacketMap.get(ID);
        Boolean bDataExists = false;

        if (tmpPacket != null) {
            // A null previous packet leaves bDataExists false, so a sensor's first packet in a
            // session always counts as new.
            bDataExists = tmpPacket.equals(leData);
        }
        // The session map is updated before returning so the next packet is compared against this
        // one.
        sessionPacketMap.put(ID, leData);
        mPacketMap.put(ID, leData);

        if (lastLocation != null) {
            Location oldLocation = getCurrentLocation(ID);

            // Location.distanceTo is in metres: a stored point 30 m away keeps the old location
            // with no upload, while one 60 m away replaces it and triggers an upload.
            if (oldLocation == null || lastLocation.distanceTo(oldLocation) > 50) {
                setCurrentLocation(ID, lastLocation);
                uploadLocationForSensor(ID, leData);
            }
        }

        return !bDataExists;
    }

    /**
     * Returns the location last recorded for the sensor, or null if none has been stored or it was
     * removed.
     */
    public static Location getCurrentLocation(String deviceAddress) {
        Location ret;
        ret = mLocationMap.get(deviceAddress);
        return ret;
    }

    /**
     * Stores a per-sensor location; this overload does not upload anything.
     */
    public static void setCurrentLocation(String deviceAddress, Location loc) {
        mLocationMap.put(deviceAddress, loc);
    }

    /**
     * Sets the phone's current fix that addPacketToMaps compares against; passing null turns
     * location recording off.
     */
    public static void setCurrentLocation(Location loc) {
        lastLocation = loc;
    }

    /**
     * Reverse-geocodes one result for the point and shows its address lines in a toast; a geocoder
     * exception is printed and, like an empty result, produces no toast.
     */
    private static void showCurrenLocation(Location loc) {

        Geocoder gcd = new Geocoder(App.context, Locale.getDefault());
        List<Address> addresses = null;
        try {
            addresses = gcd.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        if (addresses != null && addresses.size() >= 1) {
            StringBuilder address = new StringBuilder();

            Address _tmpAddress = addresses.get(0);

            // getMaxAddressLineIndex is the last valid index, hence the inclusive bound; the lines
            // are joined with no separator between them.
            for (int i = 0; i <= _tmpAddress.getMaxAddressLineIndex(); i++) {
                address.append(_tmpAddress.getAddressLine(i));
            }

            // The toast is posted to the main looper, so this method can run on a background
            // thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(App.context, "Location changed: \n" + address.toString(), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Reads lastLocation, so callers must ensure it is non-null; addPacketToMaps only calls this
     * inside its null check.
     */
    private static void uploadLocationForSensor(String ID, LEPacket leData) {

        double lat = lastLocation.getLatitude();
        double lon = lastLocation.getLongitude();

        // Sixteen bytes: latitude as a double at offset 0 and longitude at offset 8, in
        // ByteBuffer's default big-endian order.
        ByteBuffer mqttData = ByteBuffer.allocate(8 * 2);
        mqttData.putDouble(0, lat);
        mqttData.putDouble(8, lon);

        byte[] data = mqttData.array();

        // The sensor ID is passed next to the topic prefix, together with the packet that
        // triggered the upload.
        mqtt.mqttUpload(data, "ialert/location/", ID, 0, 0L, leData);
    }

    /**
     * Replaces the whole deleted-sensor ID cache with the given map.
     */
    public static void setSensorAssetIDs(HashMap<String, List<String>> assetIDs) {
        sensorAssetIDs = assetIDs;
    }

    /**
     * Replaces the whole deleted-sensor ownership cache with the given map.
     */
    public static void setSensorOwnerships(HashMap<String, List<Integer>> ownerships) {
        sensorOwnerships = ownerships;
    }

    /**
     * After removal, the next packet from this sensor counts as having no stored location and
     * triggers a fresh upload.
     */
    public static void removeCurrentLocation(String deviceAddress) {
        mLocationMap.remove(deviceAddress);
    }

    /**
     * Removes the packet from both maps, so the sensor's next packet counts as new in
     * addPacketToMaps and isiAlertV3 treats it as revision 0 until then.
     */
    public synchronized static void removePacketFromMaps(String ID) {
        sessionPacketMap.remove(ID);
        mPacketMap.remove(ID);
    }

    /**
     * Removes the given peripherals from the full list and from the filtered list when one is
     * shown, recomputes both separators, then caches their account data so it can be restored if
     * they are scanned again. No delegate is notified here.
     */
    public synchronized static void removeCheckedItems(List<ITTPeripheral> deleteList) {
        itemsList.removeAll(deleteList);
        if (showsFilteredList()) {
            filteredItemsList.removeAll(deleteList);
        }
        // Removal shifts the out-of-range header when any removed item was in range, so the
        // separator must be found again before the next position-based update.
        refreshSepPosition();
        cacheDeletedItems(deleteList);
    }

    /**
     * Keyed by item title; a later deletion of the same sensor overwrites its earlier cache entry.
     */
    private synchronized static void cacheDeletedItems(List<ITTPeripheral> deleteList) {

        for(ITTPeripheral peripheral: deleteList) {

            //Cache sensors' sensor and asset IDs.
            List<String> assetAndSensorIDs = new ArrayList<>();
            // Index 0 holds the sensor ID and index 1 the asset ID, which
            // setDataForCachedDeletedItem reads back in that order.
            assetAndSensorIDs.add(peripheral.getSensorID());
            assetAndSensorIDs.add(peripheral.getAssetID());

            if(sensorAssetIDs == null) {
                sensorAssetIDs = new HashMap<>();
            }
            sensorAssetIDs.put(peripheral.getItemTitle(), assetAndSensorIDs);

            //Cache all sensor ownerships and assetManagerAccount.
            List<Integer> ownershipData = new ArrayList<>();
            // Index 0 holds the ownership enum's ordinal and index 1 holds 1 for a professional
            // account or 0 otherwise.
            ownershipData.add(peripheral.getOwnership().ordinal());
            if(peripheral.isProfessionalAccount() == true) {
                ownershipData.add(1);
            } else {
                ownershipData.add(0);
            }

            if(sensorOwnerships == null) {
                sensorOwnerships = new HashMap<>();
            }
            sensorOwnerships.put(peripheral.getItemTitle(), ownershipData);
        }
    }

    /**
     * Called for a newly appeared sensor; copies back any IDs and ownership cached when it was
     * deleted. Ownership is only looked at when an ID entry also exists for the same name.
     */
    private synchronized static void setDataForCachedDeletedItem(String itemName, ITTPeripheral peripheral) {

        //Set cached sensors' asset and sensor IDs.
        List<String> assetAndSensorIDs = (sensorAssetIDs != null) ? sensorAssetIDs.get(itemName) : null;
        if(assetAndSensorIDs != null) {
            if(! assetAndSensorIDs.isEmpty()) {
                // Restores the sensor ID from index 0 and asset ID from index 1, matching the
                // order cacheDeletedItems writes.
                peripheral.setSensorID(assetAndSensorIDs.get(0)); //sensor ID.
                peripheral.setAssetID(assetAndSensorIDs.get(1)); //asset ID.
            }

            //Set cached sensors' ownerships and assetManagerAccount.
            List<Integer> ownershipData = (sensorOwnerships != null) ? sensorOwnerships.get(itemName) : null;
            if((ownershipData != null) && (! ownershipData.isEmpty())) {
                int newOwner = ownershipData.get(0);
                peripheral.setOwnership(newOwner);

                boolean assetManagerAccount = false;
                // The second entry encodes the professional flag as 1 or 0.
                if(ownershipData.get(1) == 1) {
                    assetManagerAccount = true;
                }

                // The professional flag is applied only when the restored ownership value is 4;
                // for other values it stays as the new peripheral set it.
                if(newOwner == 4) {
                    peripheral.setProfessionalAccount(assetManagerAccount);
                }
            }
        }
    }

    /**
     * Empties both deleted-sensor caches but keeps the map objects; called after an account change
     * so data from the old account is not restored.
     */
    private synchronized static void resetDataForCachedDeletedItems() {

        if(sensorAssetIDs != null) {
            sensorAssetIDs.clear();
        }

        if(sensorOwnerships != null) {
            sensorOwnerships.clear();
        }
    }

    /**
     * Starts at index 1 to skip the in-range header and takes the first empty-titled item as the
     * out-of-range header. Example: for [header, A, B, header, C] it sets 3. If no empty title is
     * found, the old value is kept.
     */
    public synchronized static void refreshSepPosition() {
        if (!itemsList.isEmpty())
            for (int i = 1; i < itemsList.size(); i++) {
                if (itemsList.get(i).getItemTitle().equals("")) {
                    sepPosition = i;
                    break;
                }
            }
        // The filtered list is rescanned the same way only when it exists and has entries.
        if (filteredItemsList != null && !filteredItemsList.isEmpty()) {
            for (int i = 1; i < filteredItemsList.size(); i++) {
                if (filteredItemsList.get(i).getItemTitle().equals("")) {
                    filteredSepPosition = i;
                    break;
                }
            }
        }
    }

    /**
     * Ignores a delegate already registered, so it is not notified twice; creates the list if no
     * initialisation has run yet.
     */
    public synchronized static void addPeripheralDelegate(PeripheralUpdateDelegate peripheralDelegate) {
        if (delegates == null) {
            delegates = new ArrayList<>();
        }
        if (!delegates.contains(peripheralDelegate)) {
            delegates.add(peripheralDelegate);
        }
    }

    /**
     * Reads the hardware/software revision from the stored packet for the address; a missing
     * packet counts as revision 0 before the comparison with the V3 limit.
     */
    public synchronized static boolean isiAlertV3(String itemTitle) {

        boolean isiAlertV3 = false;

        LEPacket p = mPacketMap.get(itemTitle);
        int hardwareRevision = 0;
        if (p != null) {
            hardwareRevision = p.getHardwareSoftwareRevision();
        }

        if (hardwareRevision >= AdvertisingPacket.getiAlertV3HwSwRevisionLimit()) {
            isiAlertV3 = true;
        }

        return isiAlertV3;
    }

    /**
     * Applies one scan result. A known out-of-range sensor is moved into the in-range section at
     * its sorted place, a known in-range sensor is updated where it is, and an unknown address
     * creates a new peripheral inserted into the in-range section. Delegates hear about full-list
     * positions only when no filter is active; otherwise the filtered list is updated and reported
     * instead.
     */
    public synchronized static void updatePeripheralsList(String address, long timestamp, boolean connectable, LEPacket packet) {

        ITTPeripheral updatedPeripheral;

        boolean tempFiltering = showsFilteredList();
        // Found by linear scan of the full list, including both headers; -1 means the address is
        // not listed.
        int position = devicePosition(address);
        boolean isNew = false;
        int newIndex;
        if (position != -1) {
            // device exists
            if (position > sepPosition) {

                // Device is out of range. Place it in range list
                updatedPeripheral = itemsList.remove(position);
                // The entry is taken out before the in-range search, so the binary search does not
                // meet the peripheral itself.
                updatedPeripheral.setLastdiscovered(timestamp);
                updatedPeripheral.setPacket(connectable, packet);

                // The search covers only in-range items (sublist 1 to sepPosition), so 1 is added
                // to turn a sublist index into a list index. Example: with [header, A, C, header,
                // B] and B sorting between A and C, the sublist index is 1 and B lands at index 2.
                newIndex = insertPositionInSortedList(itemsList.subList(1, sepPosition), updatedPeripheral, true) + 1;
                itemsList.add(newIndex, updatedPeripheral);

                // The removed item came from after the separator and the new one goes before it,
                // so the header moves one place down.
                sepPosition++;

                // The move is reported before the update so listeners apply the update at the new
                // position.
                if (!tempFiltering) {
                    // Move peripheral to range in unfiltered list
                    oldPeripheralDidMoveInRange(updatedPeripheral, position, newIndex);
                    // Update peripheral in unfiltered list
                    oldPeripheralDidUpdateInRange(updatedPeripheral, newIndex);
                }
            }
            else {

                // Device is in range. Update in range list
                updatedPeripheral = itemsList.get(position);
                updatedPeripheral.setLastdiscovered(timestamp);
                updatedPeripheral.setPacket(connectable, packet);
                // Non-connectable packets still refresh the timestamp and packet but send no
                // update to listeners.
                if (!tempFiltering && connectable) {
                    // Update peripheral in unfiltered list
                    oldPeripheralDidUpdateInRange(updatedPeripheral, position);
                }
            }
        }
        else {

            // Marks the first appearance so the ownership check can tell new sensors apart.
            isNew = true;

            // new Sensor appeared
            ITTPeripheral.SensorType type = packet.getPeripheralType();
            String tag = packet.getTag();

            // The sensor type from the advertising packet selects the model class and how the
            // packet is cast.
            if (type.equals(ITTPeripheral.SensorType.iAlert2)) {
                ExampleListItem item = new ExampleListItem(address, tag, 0L);
                item.setLastdiscovered(timestamp);
                item.setAdvertisingPacket((AdvertisingPacket) packet);
                item.setBatteryRecord(null);
                // A new iAlert2 item starts with default counters built for its address and no
                // battery record before the battery calculation runs.
                item.setCounters(InitialDataCallBack12.transformCounter1(CountersRecord.defaultRecord(address)));
                item.applyBatteryCalculation();
                updatedPeripheral = item;
            }
            else if (type.equals(ITTPeripheral.SensorType.iAlert3) || type.equals(ITTPeripheral.SensorType.iAlert3OHS)) {
                if (type.equals(ITTPeripheral.SensorType.iAlert3))
                    updatedPeripheral = new ITTiAlert3Sensor(address, tag, 0L);
                else
                    updatedPeripheral = new ITTiAlert3OilHealthSensor(address, tag, 0L);

                updatedPeripheral.setLastdiscovered(timestamp);
                // A sensor in bootloader mode stores the packet through a separate setter.
                if (!packet.isInBootloaderMode())
                    ((ITTiAlert3Sensor)updatedPeripheral).setAdvertisingPacket((iAlert3AdvertisingPacket) packet);
                else
                    ((ITTiAlert3Sensor)updatedPeripheral).setBootloaderAdvertisingPacket((iAlert3AdvertisingPacket) packet);
            }
            else {
                // Every type other than iAlert2, iAlert3 and iAlert3OHS is treated as a pressure
                // sensor and its packet cast accordingly.
                updatedPeripheral = new ITTPressureSensor(address, tag, 0L);
                updatedPeripheral.setLastdiscovered(timestamp);
                ((ITTPressureSensor)updatedPeripheral).setAdvertisingPacket((PressureAdvertisingPacket) packet);
            }

            //For a previously deleted sensor, retrieve cached data and set them.
            setDataForCachedDeletedItem(address, updatedPeripheral);

            // A new sensor always enters the in-range section; its place is found the same way as
            // for a sensor moving into range.
            newIndex = insertPositionInSortedList(itemsList.subList(1, sepPosition), updatedPeripheral, true) + 1;
            itemsList.add(newIndex, updatedPeripheral);

            sepPosition++;
            // The separator shifts by one because an item was inserted before it.
            if (!tempFiltering) {
                // Place peripheral in unfiltered list
                newPeripheralDidMoveInRange(updatedPeripheral, newIndex);
            }
        }

        // The match is case-insensitive: a query of "ab" matches the tag "Lab-1".
        if (tempFiltering && updatedPeripheral.getTag().toUpperCase().contains(queryText.toUpperCase())) {
            updateFilteredPeripheralsList(updatedPeripheral, address, connectable);
        }

        // The ownership check is only requested for connectable packets, and reports whether the
        // peripheral was just created.
        if (connectable) {
            checkPeripheralForOwnerShip(address, isNew);
        }
    }

    /**
     * Mirrors the in-range handling of updatePeripheralsList on the filtered list and always
     * notifies delegates, since it only runs while filtering is on.
     */
    private synchronized static void updateFilteredPeripheralsList(ITTPeripheral updatedPeripheral, String address, boolean connectable) {

        // A -1 here covers both a new sensor and a known sensor whose tag did not match before;
        // both are inserted as new into the filtered in-range section.
        int position = filteredDevicePosition(address);
        int newIndex;

        if (position != -1) {
            // device exists
            if (position > filteredSepPosition) {

                // Device is out of range. Place it in range list
                filteredItemsList.remove(position);

                // Same sublist search as for the full list; adding 1 skips the header at index 0.
                newIndex = insertPositionInSortedList(filteredItemsList.subList(1, filteredSepPosition), updatedPeripheral, true) + 1;
                filteredItemsList.add(newIndex, updatedPeripheral);
                filteredSepPosition++;

                // Move peripheral to range in filtered list
                oldPeripheralDidMoveInRange(updatedPeripheral, position, newIndex);
                // Update peripheral in filtered list
                oldPeripheralDidUpdateInRange(updatedPeripheral, newIndex);
            }
            else {

                // Device is in range. Update in range list
                if (connectable) {
                    // Update peripheral in filtered list
                    oldPeripheralDidUpdateInRange(updatedPeripheral, position);
                }
            }

        }
        else {
            // new Sensor appeared

            newIndex = insertPositionInSortedList(filteredItemsList.subList(1, filteredSepPosition), updatedPeripheral, true) + 1;
            // The filtered list holds the same peripheral object as the full list, so later
            // updates show in both.
            filteredItemsList.add(newIndex, updatedPeripheral);
            filteredSepPosition++;

            // Place peripheral in filtered list
            newPeripheralDidMoveInRange(updatedPeripheral, newIndex);
        }
    }

    /**
     * Moves every in-range peripheral not seen for two minutes to its sorted place in the
     * out-of-range section, then does the same for the filtered list when a filter is active.
     */
    public synchronized static void updatePeripheralsInOutOfRangeLists() {

        ITTPeripheral outOfRangePeripheral;
        boolean tempFiltering = showsFilteredList();
        int newIndex;

        // sepPosition > 1 means at least one item lies between the two headers.
        if (!itemsList.isEmpty() && sepPosition > 1) {

            // Anything last discovered at or before now minus 120000 ms, two minutes ago, counts
            // as out of range.
            long threshold = System.currentTimeMillis() - 120000;
            for (int i = 1; i < sepPosition; i++) {
                outOfRangePeripheral = itemsList.get(i);

                if (outOfRangePeripheral.getLastdiscovered() <= threshold) {
                    // Place to out of range list
                    itemsList.remove(i);
                    sepPosition--;

                    // If the out-of-range section is empty after the header, the item goes at the
                    // end; otherwise it is placed by binary search in that section. Example: with
                    // [header, A, B, header, C] and A stale, A is removed, sepPosition becomes 2,
                    // and the search in [C] returns 0 or 1, giving index 3 or 4.
                    newIndex = itemsList.size();
                    if (sepPosition < newIndex - 1) {
                        newIndex = insertPositionInSortedList(itemsList.subList(sepPosition + 1, newIndex), outOfRangePeripheral, false) + (sepPosition + 1);
                    }
                    itemsList.add(newIndex, outOfRangePeripheral);

                    if (!tempFiltering) {
                        // Move peripheral in out of range list
                        oldPeripheralDidMoveOutOfRange(outOfRangePeripheral, i, newIndex);
                        // Update peripheral in out of range list
                        oldPeripheralDidUpdateInRange(outOfRangePeripheral, newIndex);
                    }

                    // The removal shifted the next item into index i, so the index is stepped back
                    // to check it too.
                    i--;
                }
            }
        }

        if (tempFiltering) {
            updateFilteredPeripheralsInOutOfRangeLists();
        }
    }

    /**
     * Same stale-entry move as updatePeripheralsInOutOfRangeLists, applied to the filtered list
     * with its own separator; delegates are always told because the filtered list is the one
     * shown.
     */
    private synchronized static void updateFilteredPeripheralsInOutOfRangeLists() {

        ITTPeripheral outOfRangePeripheral;
        int newIndex;

        if (!filteredItemsList.isEmpty() && filteredSepPosition > 1) {

            long threshold = System.currentTimeMillis() - 120000;
            for (int i = 1; i < filteredSepPosition; i++) {
                outOfRangePeripheral = filteredItemsList.get(i);

                if (outOfRangePeripheral.getLastdiscovered() <= threshold) {
                    // Place to out of range list
                    filteredItemsList.remove(i);
                    filteredSepPosition--;

                    newIndex = filteredItemsList.size();
                    if (filteredSepPosition < newIndex - 1) {
                        newIndex = insertPositionInSortedList(filteredItemsList.subList(filteredSepPosition + 1, newIndex), outOfRangePeripheral, false) + (filteredSepPosition + 1);
                    }
                    filteredItemsList.add(newIndex, outOfRangePeripheral);

                    // Move peripheral in out of range list
                    oldPeripheralDidMoveOutOfRange(outOfRangePeripheral, i, newIndex);
                    // Update peripheral in out of range list
                    oldPeripheralDidUpdateInRange(outOfRangePeripheral, newIndex);

                    // Steps back because the removal shifted the following item into slot i.
                    i--;
                }
            }
        }
    }

    /**
     * The notifier methods below loop over the delegate list and pass the same arguments to each
     * listener in registration order; they need an initialisation or addPeripheralDelegate first
     * so the list exists.
     */
    private synchronized static void oldPeripheralDidMoveInRange(ITTPeripheral p, int oldPosition, int newPosition) {
        for (PeripheralUpdateDelegate delegate : delegates) {
            delegate.peripheralMoved(p, oldPosition, newPosition);
        }
    }

    private synchronized static void newPeripheralDidMoveInRange(ITTPeripheral p, int newPosition) {
        for (PeripheralUpdateDelegate delegate : delegates) {
            delegate.peripheralInserted(p, newPosition);
        }
    }

    private synchronized static void oldPeripheralDidUpdateInRange(ITTPeripheral p, int position) {
        for (PeripheralUpdateDelegate delegate : delegates) {
            delegate.peripheralUpdated(p, position);
        }
    }

    /**
     * Sends the same peripheralMoved callback as a move into range; listeners tell the two
     * directions apart only by the positions.
     */
    private synchronized static void oldPeripheralDidMoveOutOfRange(ITTPeripheral p, int oldPosition, int newPosition) {
        for (PeripheralUpdateDelegate delegate : delegates) {
            delegate.peripheralMoved(p, oldPosition, newPosition);
        }
    }

    private synchronized static void listDidUpdate() {
        for (PeripheralUpdateDelegate delegate : delegates) {
            delegate.listUpdated();
        }
    }

    private synchronized static void listDidFiltered(boolean bIsFiltered) {
        for (PeripheralUpdateDelegate delegate : delegates) {
            delegate.listFiltered(bIsFiltered);
        }
    }

    /**
     * Forwards each connectable scan result with the new-peripheral flag so listeners can decide
     * whether to check ownership.
     */
    private synchronized static void checkPeripheralForOwnerShip(String deviceAddress, boolean bNewPeripheral) {
        for (PeripheralUpdateDelegate delegate : delegates) {
            delegate.checkForOwnership(deviceAddress, bNewPeripheral);
        }
    }

    /**
     * Reports a data change and then asks each listener to recheck ownership without connecting.
     */
    public synchronized static void peripheralDataDidUpdate(String deviceAddress) {
        for (PeripheralUpdateDelegate delegate : delegates) {
            delegate.peripheralDataUpdated(deviceAddress);
            delegate.checkForOwnershipAfterDataDownloading(deviceAddress, false);
        }
    }

    /**
     * Reports only the data change, without the ownership recheck that peripheralDataDidUpdate
     * adds.
     */
    public static void peripheralDataDidUpdateInAwsSync(String deviceAddress) {
        for (PeripheralUpdateDelegate delegate : delegates) {
            delegate.peripheralDataUpdated(deviceAddress);
        }
    }

    public enum SortingMode {
        Status,
        Name,
        Date
    }

    /**
     * Picks the comparator for the mode, re-sorts both sections of the full list and, when
     * filtering, of the filtered list, then tells listeners the whole list changed. Any value
     * without its own case falls back to the status comparator.
     */
    public synchronized static void setSortingMode(SortingMode mode) {

        sortingMode = mode;

        switch (sortingMode) {
            case Status:
                sortingComparator = new ScanStatusComparator();
                break;
            case Name:
                sortingComparator = new ScanItemNameComparator();
                break;
            case Date:
                sortingComparator = new ScanDateComparator();
                break;
            default:
                sortingComparator = new ScanStatusComparator();
                break;
        }

        sortList(itemsList, sepPosition);
        if (showsFilteredList()) {
            sortList(filteredItemsList, filteredSepPosition);
        }

        listDidUpdate();
    }

    /**
     * Sorts the two sections separately so neither header moves. The in-range part is sorted only
     * if it holds at least one item (sep > 1), the out-of-range part only if at least one item
     * follows the header (sep < size - 1).
     */
    private synchronized static void sortList(List<ITTPeripheral> list, int sep) {
        if (sep > 1) {
            Comparator<ITTPeripheral> comparator = mInRangeAsc ? sortingComparator : Collections.reverseOrder(sortingComparator);
            Collections.sort(list.subList(1, sep), comparator);
        }
        int size = list.size();
        if (sep < size - 1) {
            Comparator<ITTPeripheral> comparator = mOutOfRangeAsc ? sortingComparator : Collections.reverseOrder(sortingComparator);
            Collections.sort(list.subList(sep + 1, size), comparator);
        }
    }

    /**
     * Returns the index at which the peripheral keeps the section sorted, using the section's
     * current direction; the caller adds the section's start offset.
     */
    private synchronized static int insertPositionInSortedList(List<ITTPeripheral> list, ITTPeripheral peripheral, boolean inRange) {
        Comparator<ITTPeripheral> comparator = (inRange ? mInRangeAsc : mOutOfRangeAsc) ? sortingComparator : Collections.reverseOrder(sortingComparator);
        int index = Collections.binarySearch(list, peripheral, comparator);

        if (index < 0) {
            // binarySearch returns -(insertion point) - 1 when no equal element is found; for
            // example -3 gives index 2. An equal element returns its own index and the new item
            // goes before it.
            index = -index - 1;
        }

        return index;
    }

    /**
     * Stores the new in-range direction and re-sorts only the in-range sections; the out-of-range
     * sections keep their order.
     */
    public synchronized static void setmInRangeAsc(boolean mInRangeAsc) {
        ScanScreenHelper.mInRangeAsc = mInRangeAsc;

        if (sepPosition > 1) {
            sortInRangeList(itemsList, sepPosition, mInRangeAsc);
        }

        if (showsFilteredList() && filteredSepPosition > 1) {
            sortInRangeList(filteredItemsList, filteredSepPosition, mInRangeAsc);
        }
        listDidUpdate();
    }

    /**
     * A true flag sorts with the comparator as is, false with its reverse; only the items between
     * the headers are touched.
     */
    private synchronized static void sortInRangeList(List<ITTPeripheral> list, int sep, boolean bCondition) {
        if (!bCondition) {
            Collections.sort(list.subList(1, sep), Collections.reverseOrder(sortingComparator));
        }
        else {
            Collections.sort(list.subList(1, sep), sortingComparator);
        }
    }

    /**
     * Stores the new out-of-range direction and re-sorts only the out-of-range sections where they
     * hold any item.
     */
    public synchronized static void setmOutOfRangeAsc(boolean mOutOfRangeAsc) {
        ScanScreenHelper.mOutOfRangeAsc = mOutOfRangeAsc;

        if (sepPosition < itemsList.size() - 1) {
            sortOutOfRangeList(itemsList, sepPosition, mOutOfRangeAsc);
        }

        if (showsFilteredList() && filteredSepPosition < filteredItemsList.size() - 1) {
            sortOutOfRangeList(filteredItemsList, filteredSepPosition, mOutOfRangeAsc);
        }
        listDidUpdate();
    }

    /**
     * Sorts only the items after the out-of-range header, ascending when the flag is true.
     */
    private synchronized static void sortOutOfRangeList(List<ITTPeripheral> list, int sep, boolean bCondition) {
        int size = list.size();
        if (!bCondition) {
            Collections.sort(list.subList(sep + 1, size), Collections.reverseOrder(sortingComparator));
        }
        else {
            Collections.sort(list.subList(sep + 1, size), sortingComparator);
        }
    }

    public synchronized static Boolean getmInRangeAsc() {
        return mInRangeAsc;
    }

    public synchronized static Boolean getmOutOfRangeAsc() {
        return mOutOfRangeAsc;
    }

    /**
     * A non-blank query rebuilds the filtered list from the full list: the same two header
     * objects, then in-range and out-of-range items whose tag contains the trimmed query ignoring
     * case. A null or blank query switches filtering off and drops the filtered list. Listeners
     * are told in both cases.
     */
    public synchronized static void setQueryText(String queryText) {

        ScanScreenHelper.queryText = queryText;

        // A query of only spaces counts as no query, so it shows the full list rather than
        // filtering on spaces.
        showsFilteredList = (queryText != null && !queryText.trim().isEmpty());
        if (showsFilteredList) {

            if (filteredItemsList == null)
                filteredItemsList = new ArrayList<>();
            filteredItemsList.clear();
            filteredItemsList.add(itemsList.get(0));

            List<ITTPeripheral> inRangeList = getInRangeList(queryText.trim());
            filteredItemsList.addAll(inRangeList);
            // Set after the in-range matches are added, so it is the index where the out-of-range
            // header goes next.
            filteredSepPosition = filteredItemsList.size();
            // Reuses the full list's out-of-range header object, found through sepPosition.
            filteredItemsList.add(itemsList.get(sepPosition));

            List<ITTPeripheral> outOfRangeList = getOutOfRangeList(queryText.trim());
            filteredItemsList.addAll(outOfRangeList);
        }
        else {
            filteredItemsList = null;
            filteredSepPosition = 0;
        }

        listDidFiltered(showsFilteredList);
    }

    public synchronized static boolean showsFilteredList() {
        return showsFilteredList;
    }

    /**
     * Returns the first index whose item title equals the address, or -1; the headers have empty
     * titles and only match an empty address.
     */
    private synchronized static int devicePosition(String address) {
        if (!itemsList.isEmpty())
            for (int i = 0; i < itemsList.size(); i++) {
                if (itemsList.get(i).getItemTitle().equals(address)) {
                    return i;
                }
            }

        return -1;
    }

    /**
     * Reads filteredItemsList without a null check, so it may only be called while filtering is
     * on.
     */
    private synchronized static int filteredDevicePosition(String address) {
        if (!filteredItemsList.isEmpty())
            for (int i = 0; i < filteredItemsList.size(); i++) {
                if (filteredItemsList.get(i).getItemTitle().equals(address)) {
                    return i;
                }
            }
        return -1;
    }

    /**
     * Returns the first scanned peripheral whose title equals the address, or null; items with a
     * null title are skipped.
     */
    public synchronized static ITTPeripheral getPeripheral(String address){
        ITTPeripheral peripheral=null;
        for(ITTPeripheral peri:itemsList){
            if(peri.getItemTitle()!=null && peri.getItemTitle().equals(address))
                return peri;
        }
        return peripheral;
    }

    /**
     * Clears account-bound data on every list item, empties the deleted-sensor caches and the
     * not-scanned list, then asks listeners to redraw, so no data from the previous account stays
     * attached to any listed sensor.
     */
    public synchronized static void resetPeripheralsAfterAccountChange() {

        int size = itemsList.size();

        for(int i = 0; i < size; i++) {
            ITTPeripheral peripheral = itemsList.get(i);

            peripheral.setDateAfterAccountChange();
            peripheral.setSensorID("");
            peripheral.setAssetID("");
            peripheral.setOwnership(0);
            peripheral.setMountingOptionTitle(null);
            peripheral.setActivation(0);
            peripheral.setProfessionalAccount(false);
            peripheral.setSyncStatus(ITTPeripheral.AwsSyncStatus.NotSynced);
        }

        resetDataForCachedDeletedItems();

        clearNotScannedItemsList();

        listDidUpdate();
    }

    /**
     * Clearing the flag completes a pending ScanScreenAPIsDelegate and discards it, so it fires
     * only once per registration.
     */
    public synchronized static void setAccountSelectedInRegistration(boolean selected) {
        accountSelectedInRegistration = selected;

        if((selected == false) && (scanScreenAPIsDelegate != null)) {
            scanScreenAPIsDelegate.scanScreenAPIsCompleted();
            scanScreenAPIsDelegate = null;
        }
    }

    public synchronized static boolean isAccountSelectedInRegistration() {
        return accountSelectedInRegistration;
    }

    /**
     * Replaces any earlier pending listener; it is only called back when the registration account
     * flag is set to false.
     */
    public synchronized static void setScanScreenAPIsDelegate(ScanScreenAPIsDelegate delegate) {
        scanScreenAPIsDelegate = delegate;
    }

    /**
     * Marks every listed item as not synced so the AWS sync treats them all as pending again.
     */
    public synchronized static void resetPeripheralsForReStartAwsSyncProcess() {

        int size = itemsList.size();

        for(int i = 0; i < size; i++) {
            ITTPeripheral peripheral = itemsList.get(i);
            peripheral.setSyncStatus(ITTPeripheral.AwsSyncStatus.NotSynced);
        }
    }

    /**
     * Returns the live shared list, not a copy; changes made through it bypass separator tracking
     * and listener notifications.
     */
    public synchronized static List<ITTPeripheral> getItemsList() {
        return itemsList;
    }

    public synchronized static int getSepPosition() {
        return sepPosition;
    }

    /**
     * Returns the live filtered list, or null while no filter is active.
     */
    public static List<ITTPeripheral> getFilteredItemsList() {
        return filteredItemsList;
    }

    public synchronized static int getFilteredSepPosition() {
        return filteredSepPosition;
    }

    /**
     * Caches the peripheral in memory and also saves it in the key store, so getActivePeripheral
     * can return it after the memory copy is lost.
     */
    public synchronized static void setActivePeripheral(ITTPeripheral peripheral) {

        activePeripheral = peripheral;

        KeyStoreController.getKeyStore().saveActivePeripheral(activePeripheral);
    }

    /**
     * Returns the cached peripheral, loading it from the key store on first use; it stays null if
     * the key store has none.
     */
    public synchronized static ITTPeripheral getActivePeripheral() {

        if(activePeripheral == null) {
            activePeripheral = KeyStoreController.getKeyStore().getActivePeripheral();
        }

        return activePeripheral;
    }

    /**
     * Checks whether the sensor whose packet carries this iAlert address was seen recently. It
     * counts as near when discovered in the last 120 s, or when discovered before the session
     * start within 120 s plus the span from session start to averageTimestamp. Example: now
     * 1000000, sessionStart 900000, averageTimestamp 930000 give a span of 30000, so a sighting at
     * 860000 lies after 850000 and counts.
     */
    public synchronized static boolean isAddressNear(String address, long sessionStart, long averageTimestamp) {
        boolean isActivePeripheral = false;

        // A peripheral counts as active if discovered within the last 120 seconds.
        final int activeThreshold = 120000;
        long current_time = System.currentTimeMillis();

        // An averageTimestamp before the session start gives a span of 0, leaving only the plain
        // 120-second window.
        long length = averageTimestamp >= sessionStart ? averageTimestamp - sessionStart : 0;

        for(ITTPeripheral peripheral: itemsList) {
            LEPacket packet = peripheral.getPacket();

            // Items without a packet, such as the headers, and packets with another address are
            // skipped.
            if(packet == null || !packet.getiAlertAddress().equals(address)) {
                continue;
            }

            long lastDiscovered =  peripheral.getLastdiscovered();
            if(lastDiscovered > (current_time - activeThreshold) || (lastDiscovered < sessionStart && lastDiscovered > current_time - activeThreshold - length)) {
                isActivePeripheral = true;
            }

            // The search stops at the first peripheral whose packet address matches, whether or
            // not it passed the time test.
            break;
        }

        return isActivePeripheral;
    }

    /**
     * In-range IDs come first, then out-of-range IDs, each in current list order; headers are not
     * included.
     */
    public synchronized static List<String> getInAndOutRangeListIDs() {
        List<String> list = new ArrayList<>();
        list.addAll(getInRangeListIDs());
        list.addAll(getOutOfRangeListIDs());

        return list;
    }

    //return the current in-Range peripheral list
    public synchronized static List<ITTPeripheral> getInRangeList() {
        // Copies the items between the two headers into a new list; an empty in-range section
        // gives an empty list.
        List<ITTPeripheral> inRangeList = new ArrayList<>();
        if (sepPosition > 1) {
            for (int i = 1; i < sepPosition; i++) {
                inRangeList.add(itemsList.get(i));
            }
        }

        return inRangeList;
    }

    /**
     * Same range as getInRangeList, returning item titles instead of peripherals.
     */
    public synchronized static List<String> getInRangeListIDs() {
        List<String> inRangeIdList = new ArrayList<>();
        if (sepPosition > 1) {
            for (int i = 1; i < sepPosition; i++) {
                inRangeIdList.add(itemsList.get(i).getItemTitle());
            }
        }

        return inRangeIdList;
    }

    //return the current outOfRange peripheral list
    public synchronized static List<ITTPeripheral> getOutOfRangeList() {
        List<ITTPeripheral> outOfRangeList = new ArrayList<>();
        // True only when at least one item follows the out-of-range header.
        if (itemsList.size() - 1 > sepPosition) {

            for (int i = sepPosition+1; i < itemsList.size(); i++) {
                outOfRangeList.add(itemsList.get(i));
            }
        }

        return outOfRangeList;
    }

    /**
     * Same range as getOutOfRangeList, returning item titles.
     */
    public synchronized static List<String> getOutOfRangeListIDs() {
        List<String> outOfRangeIdList = new ArrayList<>();
        if (itemsList.size() - 1 > sepPosition) {

            for (int i = sepPosition+1; i < itemsList.size(); i++) {
                outOfRangeIdList.add(itemsList.get(i).getItemTitle());
            }
        }

        return outOfRangeIdList;
    }

    //return the current filtered in-Range peripheral list
    public synchronized static List<ITTPeripheral> getInRangeList(String filteredString) {
        // Keeps only in-range items whose upper-cased tag contains the upper-cased filter string;
        // setQueryText passes the trimmed query here.
        List<ITTPeripheral> inRangeList = new ArrayList<>();
        if (sepPosition > 1) {

            for (int i = 1; i < sepPosition; i++) {
                ITTPeripheral peri = itemsList.get(i);
                //filter by Tag
                String name = peri.getTag().toUpperCase();
                if(name.contains(filteredString.toUpperCase())){
                    inRangeList.add(peri);
                }
            }
        }

        return inRangeList;
    }

    //return the current filtered outOfRange peripheral list
    public synchronized static List<ITTPeripheral> getOutOfRangeList(String filteredString) {
        // Same tag match as the in-range variant, applied to the items after the out-of-range
        // header.
        List<ITTPeripheral> outOfRangeList = new ArrayList<>();
        if (itemsList.size()  - 1 > sepPosition) {

            for (int i = sepPosition+1; i < itemsList.size(); i++) {
                ITTPeripheral peri = itemsList.get(i);
                //filter by Tag
                String name = peri.getTag().toUpperCase();
                if(name.contains(filteredString.toUpperCase())){
                    outOfRangeList.add(peri);
                }
            }
        }

        return outOfRangeList;
    }

    /**
     * Called by resetPeripheralsAfterAccountChange, so not-scanned sensors of an old account are
     * not returned by later lookups.
     */
    public synchronized static void clearNotScannedItemsList() {
        notScannedItemsList.clear();
    }

    /**
     * Appends without checking for an existing entry with the same title.
     */
    public synchronized static void addNotScannedPeripheral(ITTPeripheral peripheral) {
        notScannedItemsList.add(peripheral);
    }

    //return the registered peripherals of type iAlert2 or iAlert3, scanned and not scanned
    public synchronized static List<String> getAllRegisteredDevices(ITTPeripheral.SensorType type) {

        // Collects titles of registered iAlert2 and iAlert3 sensors from the scan list, then adds
        // registered ones of those types from the not-scanned list whose title is not already
        // included.
        List<String> inRangeIdList = new ArrayList<>();
        int i;

        for (i = 0; i < itemsList.size(); i++) {
            // Index 0 and sepPosition hold the headers, which are never sensors.
            if(i == 0 || i == sepPosition)
                continue;
            ITTPeripheral peri = itemsList.get(i);

            if(!peri.isSensorRegistered()) {
                continue;
            }

            if(peri.getSensorType() == ITTPeripheral.SensorType.iAlert2 || peri.getSensorType() == ITTPeripheral.SensorType.iAlert3) {
                inRangeIdList.add(peri.getItemTitle());
            }
        }

        if(!notScannedItemsList.isEmpty()) {
            for (i = 0; i < notScannedItemsList.size(); i++) {
                ITTPeripheral cachedPeri = notScannedItemsList.get(i);

                if(!cachedPeri.isSensorRegistered()) {
                    continue;
                }

                if(cachedPeri.getSensorType() != ITTPeripheral.SensorType.iAlert2 && cachedPeri.getSensorType() != ITTPeripheral.SensorType.iAlert3) {
                    continue;
                }

                if(! inRangeIdList.contains(cachedPeri.getItemTitle())) { //Make sure to not add again any sensor that is already listed.
                    inRangeIdList.add(cachedPeri.getItemTitle());
                }
            }
        }

        return inRangeIdList;
    }

    /**
     * Returns titles of registered iAlert2 sensors, scanned or not, whose trimmed tag exactly
     * equals the trimmed tagToCheck, leaving out the sensor named by itemTitle. The comparison is
     * case-sensitive, so "Pump 1 " matches "Pump 1" but not "pump 1".
     */
    public synchronized static List<String> findDuplicateTagDevices(String tagToCheck, String itemTitle) {

        List<String> duplicateTagDeviceList = new ArrayList<>();
        int i;

        for (i = 0; i < itemsList.size(); i++) {

            if (i == 0 || i == sepPosition) {
                continue;
            }

            ITTPeripheral peri = itemsList.get(i);

            String currentTagTitle = peri.getTag();

            // Both sides are trimmed so leading or trailing spaces alone do not separate two tags.
            if( !(tagToCheck.trim().equals(currentTagTitle.trim())) ) {
                continue;
            }

            if(!peri.isSensorRegistered()) {
                continue;
            }

            if(peri.getSensorType() != ITTPeripheral.SensorType.iAlert2) {
                continue;
            }

            if(peri.getItemTitle().equals(itemTitle)) {
                continue;
            }

            duplicateTagDeviceList.add(peri.getItemTitle());
        }

        if(!notScannedItemsList.isEmpty()) {

            for (i = 0; i < notScannedItemsList.size(); i++) {

                ITTPeripheral cachedPeri = notScannedItemsList.get(i);

                String cachedTagTitle = cachedPeri.getTag();

                if( !(tagToCheck.trim().equals(cachedTagTitle.trim())) ) {
                    continue;
                }

                if(!cachedPeri.isSensorRegistered()) {
                    continue;
                }

                if(cachedPeri.getSensorType() != ITTPeripheral.SensorType.iAlert2) {
                    continue;
                }

                if(cachedPeri.getItemTitle().equals(itemTitle)) {
                    continue;
                }

                if(! duplicateTagDeviceList.contains(cachedPeri.getItemTitle())) { //Make sure to not add again any sensor that is already listed.
                    duplicateTagDeviceList.add(cachedPeri.getItemTitle());
                }
            }
        }

        return duplicateTagDeviceList;
    }

    /**
     * Looks up the address in the scan list first and falls back to the not-scanned list, so a
     * sensor present in both is returned from the scan list.
     */
    public synchronized static ITTPeripheral getOldPeripheral(String deviceAddress) {

        ITTPeripheral peripheral = null;

        for(ITTPeripheral peri : itemsList) {
            if(peri.getItemTitle() != null && peri.getItemTitle().equals(deviceAddress)) {
                peripheral = peri;
                break;
            }
        }

        if(peripheral == null) {

            for(ITTPeripheral peri : notScannedItemsList) {
                if(peri.getItemTitle() != null && peri.getItemTitle().equals(deviceAddress)) {
                    peripheral = peri;
                    break;
                }
            }
        }

        return peripheral;
    }

    /**
     * Returns the known peripherals for the given addresses in the same order; unknown addresses
     * are skipped, and a null or empty input gives an empty list.
     */
    public synchronized static List<ITTPeripheral> getPeripheralsList(List<String> deviceAddresses) {

        List<ITTPeripheral> peripheralList = new ArrayList<>();

        if((deviceAddresses == null) || (deviceAddresses.isEmpty())) {
            return  peripheralList;
        }

        for(String deviceAddress : deviceAddresses) {
            ITTPeripheral peripheral = getOldPeripheral(deviceAddress);
            if(peripheral != null) {
                peripheralList.add(peripheral);
            }
        }

        return peripheralList;
    }

    /**
     * Returns two parallel lists under the keys deviceNames and tags, where entry i of each
     * describes the same sensor. Only scanned iAlert2 and iAlert3 sensors that are unregistered or
     * claimed are included.
     */
    public synchronized static HashMap<String, List<String>> getAllNotRegisteredDevicesAndTags(ITTPeripheral.SensorType type) {

        HashMap<String, List<String>> sensorAddressTagsHashMap = new HashMap<>();

        List<String> deviceAddressList = new ArrayList<>();
        List<String> sensorTagList = new ArrayList<>();

        for (int i = 0; i < itemsList.size(); i++) {

            if(i == 0 || i == sepPosition)
                continue;
            ITTPeripheral peri = itemsList.get(i);

            // A sensor passes when it is either unregistered or claimed.
            if(!peri.isSensorUnregistered() && !peri.isSensorClaimed()) {
                continue;
            }

            if(peri.getSensorType() == ITTPeripheral.SensorType.iAlert2 || peri.getSensorType() == ITTPeripheral.SensorType.iAlert3) {
                deviceAddressList.add(peri.getItemTitle());
                sensorTagList.add(peri.getTag());
            }
        }

        sensorAddressTagsHashMap.put("deviceNames" , deviceAddressList);
        sensorAddressTagsHashMap.put("tags" , sensorTagList);

        return sensorAddressTagsHashMap;
    }

    /**
     * Returns the first active iAlert2 or iAlert3 sensor on the given asset whose open-space
     * position ID matches one of the given positions, searching scanned sensors before not-scanned
     * ones; null when none matches.
     */
    public synchronized static ITTPeripheral getPeripheralOnPositionsOfAsset(String assetID, List<SensorOpenSpace.SensorPosition> sensorPositions) {

        for (int i = 0; i < itemsList.size(); i++) {

            if (i == 0 || i == sepPosition) {
                continue;
            }

            ITTPeripheral peri = itemsList.get(i);
            SensorOpenSpace openSpace = peri.getSensorOpenSpace();

            if (!(peri.getSensorType() == ITTPeripheral.SensorType.iAlert2 || peri.getSensorType() == ITTPeripheral.SensorType.iAlert3)) {
                continue;
            }
            if (!peri.getAssetID().equals(assetID)) {
                continue;
            }

            if( !(peri.isSensorActive()) ) {
                continue;
            }

            for (SensorOpenSpace.SensorPosition position : sensorPositions) {
                // Positions are compared by plain numeric equality of their position IDs.
                if (position.peripheralPositionId == openSpace.positionId) {
                    return peri;
                }
            }
        }

        // Reached only when no scanned sensor matched, so a scanned match always takes priority.
        if(!notScannedItemsList.isEmpty()) {

            for (int i = 0; i < notScannedItemsList.size(); i++) {

                ITTPeripheral cachedPeri = notScannedItemsList.get(i);
                SensorOpenSpace openSpace = cachedPeri.getSensorOpenSpace();

                if (!(cachedPeri.getSensorType() == ITTPeripheral.SensorType.iAlert2 || cachedPeri.getSensorType() == ITTPeripheral.SensorType.iAlert3)) {
                    continue;
                }
                if (!cachedPeri.getAssetID().equals(assetID)) {
                    continue;
                }

                if( !(cachedPeri.isSensorActive()) ) {
                    continue;
                }

                for (SensorOpenSpace.SensorPosition position : sensorPositions) {
                    if (position.peripheralPositionId == openSpace.positionId) {
                        return cachedPeri;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Collects active iAlert2 and iAlert3 sensors on the asset from the scan list and then from
     * the not-scanned list; results from both lists are appended in that order.
     */
    public synchronized static ArrayList<ITTPeripheral> getAlliAlertPeripheralsOfAsset(String assetID) {

        ArrayList<ITTPeripheral> peripherals = new ArrayList<>();

        for (int i = 0; i < itemsList.size(); i++) {

            if (i == 0 || i == sepPosition) {
                continue;
            }

            ITTPeripheral peri = itemsList.get(i);

            if (!(peri.getSensorType() == ITTPeripheral.SensorType.iAlert2 || peri.getSensorType() == ITTPeripheral.SensorType.iAlert3)) {
                continue;
            }
            if (!peri.getAssetID().equals(assetID)) {
                continue;
            }

            if( !(peri.isSensorActive()) ) {
                continue;
            }

            peripherals.add(peri);
        }

        if(!notScannedItemsList.isEmpty()) {

            for (int i = 0; i < notScannedItemsList.size(); i++) {

                ITTPeripheral cachedPeri = notScannedItemsList.get(i);

                if (!(cachedPeri.getSensorType() == ITTPeripheral.SensorType.iAlert2 || cachedPeri.getSensorType() == ITTPeripheral.SensorType.iAlert3)) {
                    continue;
                }
                if (!cachedPeri.getAssetID().equals(assetID)) {
                    continue;
                }

                if( !(cachedPeri.isSensorActive()) ) {
                    continue;
                }

                peripherals.add(cachedPeri);
            }
        }

        return peripherals;
    }

    /**
     * Returns every sensor of any type whose asset ID equals the given one, scanned sensors first
     * and then not-scanned ones.
     */
    public synchronized static ArrayList<ITTPeripheral> getAllPeripheralsOfAsset(String assetID) {

        ArrayList<ITTPeripheral> peripherals = new ArrayList<>();

        for (int i = 0; i < itemsList.size(); i++) {

            if (i == 0 || i == sepPosition) {
                continue;
            }

            ITTPeripheral peri = itemsList.get(i);

            if (!(peri.getAssetID().equals(assetID))) {
                continue;
            }

            peripherals.add(peri);
        }

        if(!notScannedItemsList.isEmpty()) {

            for (int i = 0; i < notScannedItemsList.size(); i++) {

                ITTPeripheral cachedPeri = notScannedItemsList.get(i);

                if (!(cachedPeri.getAssetID().equals(assetID))) {
                    continue;
                }

                peripherals.add(cachedPeri);
            }
        }

        return peripherals;
    }

    /**
     * Same as the single-argument variant but also requires the sensor type to equal the given
     * type.
     */
    public synchronized static ArrayList<ITTPeripheral> getAllPeripheralsOfAsset(String assetID, ITTPeripheral.SensorType sensorType) {

        ArrayList<ITTPeripheral> peripherals = new ArrayList<>();

        for (int i = 0; i < itemsList.size(); i++) {

            if (i == 0 || i == sepPosition) {
                continue;
            }

            ITTPeripheral peri = itemsList.get(i);

            if (!(peri.getAssetID().equals(assetID))) {
                continue;
            }

            if (!(peri.getSensorType().equals(sensorType))) {
                continue;
            }

            peripherals.add(peri);
        }

        if(!notScannedItemsList.isEmpty()) {

            for (int i = 0; i < notScannedItemsList.size(); i++) {

                ITTPeripheral cachedPeri = notScannedItemsList.get(i);

                if (!(cachedPeri.getAssetID().equals(assetID))) {
                    continue;
                }

                if (!(cachedPeri.getSensorType().equals(sensorType))) {
                    continue;
                }

                peripherals.add(cachedPeri);
            }
        }

        return peripherals;
    }

    /**
     * Scans only the scan list for registered iAlert2, iAlert3 and iAlert3OHS sensors whose asset
     * train has the given ID; not-scanned sensors are not included.
     */
    public synchronized static ArrayList<ITTPeripheral> getAllPeripheralsOfAssetTrain(String assetTrainID) {

        ArrayList<ITTPeripheral> peripherals = new ArrayList<>();

        for (int i = 0; i < itemsList.size(); i++) {

            if (i == 0 || i == sepPosition) {
                continue;
            }

            ITTPeripheral peri = itemsList.get(i);
            AssetTrain train = peri.getAssetTrain();

            if (!(peri.getSensorType() == ITTPeripheral.SensorType.iAlert2 || peri.getSensorType() == ITTPeripheral.SensorType.iAlert3 || peri.getSensorType() == ITTPeripheral.SensorType.iAlert3OHS)) {
                continue;
            }

            if( !(peri.isSensorRegistered()) ) {
                continue;
            }

            // Sensors without an asset train are skipped rather than compared.
            if( !(train != null && train.assetTrainId.equals(assetTrainID)) ) {
                continue;
            }

            peripherals.add(peri);
        }

        return peripherals;
    }

    /**
     * Plain holder for the scan settings: the service UUIDs to filter on and the scan restart
     * interval.
     */
    public static class ITTSensorManagerConfiguration {
        public long scanRestartInterval;
        public List<ParcelUuid> scanUUIDs;

        public static final String ITT_IALERT_UUID = "0000fea3-0000-1000-8000-00805f9b34fb";
        public static final String ITT_IALERT_ALTERNATE_UUID = "0000fe2b-0000-1000-8000-00805f9b34fb";

        /**
         * The default configuration filters on both listed UUIDs and uses a restart interval of
         * 10.
         */
        public static ITTSensorManagerConfiguration defaultConfiguration(){
            List<ParcelUuid> UUIDs= new ArrayList<>();
            UUIDs.add(ParcelUuid.fromString(ITT_IALERT_UUID));
            UUIDs.add(ParcelUuid.fromString(ITT_IALERT_ALTERNATE_UUID));

            return configurationWithScanUUIDs(UUIDs, 10);
        }

        /**
         * Creates a new configuration holding the given list itself rather than a copy.
         */
        private static ITTSensorManagerConfiguration configurationWithScanUUIDs(List<ParcelUuid> UUIDs, long scanRestartInterval){
            ITTSensorManagerConfiguration configuration = new ITTSensorManagerConfiguration();
            configuration.scanUUIDs = UUIDs;
            configuration.scanRestartInterval = scanRestartInterval;

            return configuration;
        }
    }

    /**
     * One-shot callback stored by setScanScreenAPIsDelegate and fired when the registration
     * account selection is cleared.
     */
    public interface ScanScreenAPIsDelegate {

        void scanScreenAPIsCompleted();
    }
}
