/*
 * Keeps routes stored on the device in step with a remote routes API while letting the app edit
 * routes offline. Public calls such as createNewRoute, updateRoute, createRouteStatus and
 * deleteRoute run on a save thread. That thread writes the route and a pending request to the
 * local database, then hands the request to an upload thread. Every 5 seconds the upload thread
 * replays queued creates, then updates, status reports and deletes through blocking Retrofit
 * calls, and drops each request the server settles. A third thread fetches all routes, merges them
 * with stored ones, adjusts calendar reminders and passes the visible routes to a callback.
 * getInstance must run first, since it builds the threads, handlers and HTTP client that every
 * other method uses.
 */
package com.melvenia.iAlert.routes;

import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.provider.CalendarContract;

import androidx.core.content.ContextCompat;

import com.ObjectBox;
import com.auth0.android.jwt.JWT;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norreria.iAlert.R;
import com.melvenia.App;
import com.melvenia.charilaolaliotis.iAlert.MainActivity;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.ExampleListItem;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData.APIResponse;
import com.melvenia.iAlert.uploadManager.getiAlertData.handlers.OnGetRouteReportCompletionHandler;
import com.melvenia.userdetails.KeyStoreController;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Dispatcher;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * All state is static, so the single instance from getInstance only makes sure setup runs once;
 * callers use the static methods directly once it has run.
 */
public class RoutesManager {
    /** Base URL of the routes API; the start and the tests point it at the local cloud. */
    public static String ROUTES_URL = "https://www.routes.example/";
    /**
     * Null until getInstance runs and again after closeRoutesThreads, which makes the next
     * getInstance rebuild every thread, handler and client.
     */
    private static RoutesManager instance = null;
    /**
     * Local database helper holding routes, results and the four kinds of pending request, so
     * queued work survives a restart.
     */
    private static DBHelper db;
    private static OkHttpClient okHttpClient;
    /**
     * The client's dispatcher, kept so closeRoutesThreads can cancel all calls in flight.
     */
    private static Dispatcher dispatcher;
    /**
     * Built once from ROUTES_URL at setup, so changing ROUTES_URL later only takes effect after
     * closeRoutesThreads and a new getInstance.
     */
    private static Retrofit retrofit;
    private static Context context;

    /**
     * Runs uploadRunnable and every change to the in-memory request lists, so those lists are only
     * touched from this one thread.
     */
    private static HandlerThread routesThread;
    private static Handler routesHandler;
    /**
     * Self-rescheduling upload pass; it posts itself again 5 seconds after each run, whether or
     * not the network was reachable.
     */
    private static Runnable uploadRunnable;
    /**
     * Each queue is paired with a Done list: the sync calls add settled requests to the Done list
     * during iteration, and the pass removes them afterwards, because removing from a list inside
     * its own for-each loop would throw ConcurrentModificationException.
     */
    private static ArrayList<CreateRouteRequest> createRouteRequests;
    private static ArrayList<CreateRouteRequest> createRouteRequestsDone;
    private static ArrayList<UpdateRouteRequest> updateRouteRequests;
    private static ArrayList<UpdateRouteRequest> updateRouteRequestsDone;
    private static ArrayList<CreateRouteStatusRequest> createRouteStatusRequests;
    private static ArrayList<CreateRouteStatusRequest> createRouteStatusRequestsDone;
    private static ArrayList<DeleteRouteRequest> deleteRouteRequests;
    private static ArrayList<DeleteRouteRequest> deleteRouteRequestsDone;

    /**
     * Thread for database writes and for building request bodies, which keeps that work off the
     * caller's thread.
     */
    private static HandlerThread routesSaveThread;
    private static Handler routesSaveHandler;

    /**
     * Thread that fetches remote routes and merges them with stored ones in getAllRoutesCall.
     */
    private static HandlerThread getRoutesThread;
    private static Handler getRoutesHandler;

    /**
     * Once a fetch succeeds this stays true, so getAllRoutesSyncCall skips the network until
     * setAllRoutesCall(false) clears it.
     */
    private static boolean allRoutesCall;
    /**
     * Last list given to setAllRoutes; null until that is first called.
     */
    private static ArrayList<Route> allRoutes;

    /**
     * Unit IDs across all merged routes, written on the fetch thread and read by
     * getUnDetectedList, so both sides lock on RoutesManager.class.
     */
    private static LinkedHashSet<String> allRoutesUnitIDs;
    /**
     * Accounts whose requests may be uploaded; read and written under accountsLock.
     */
    private static MainActivity.Accounts[] accounts;
    private static final Object accountsLock = new Object();


    private RoutesManager() {
    }

    /**
     * The null check is not synchronized, so getInstance is expected to be first called from one
     * thread before others use the manager.
     */
    public static RoutesManager getInstance() {
        if (instance == null) {
            instance = new RoutesManager();
            db = DBHelper.getInstance();
            context = App.context;
            allRoutesCall = false;
            allRoutesUnitIDs = new LinkedHashSet<>();
            // Threads must exist before loadCachedRouteRequests, which posts its work to
            // routesHandler.
            setUpRoutesThreads();
            generateRoutesThreadPool();
            // The queues are filled on the upload thread, so they are still null until that posted
            // work runs; later adds are posted to the same handler and queue behind it.
            loadCachedRouteRequests();
        }
        return instance;
    }

    //
    // -------- THREADS MANAGEMENT ----------
    //

    private static void setUpRoutesThreads() {
        // THREAD_PRIORITY_BACKGROUND keeps the network and disk work below the UI thread in
        // scheduling.
        routesThread = new HandlerThread("RoutesThread",
                Process.THREAD_PRIORITY_BACKGROUND);
        routesThread.start();
        Looper routesLooper = routesThread.getLooper();
        routesHandler = new Handler(routesLooper);
        uploadRunnable = new Runnable() {
            @Override
            public void run() {
                // With no active connected network the whole pass is skipped and only the
                // reschedule below happens.
                if (isNetworkReachable()) {
                    // Creates go first so that a route exists on the server before any update,
                    // status or delete for it is sent.
                    if (!createRouteRequests.isEmpty()) {
                        for (CreateRouteRequest r : createRouteRequests) {
                            // Requests whose account is not among the current accounts are left
                            // queued untouched and tried again on a later pass.
                            if (isRequestAccountInSessionId(r)) {
                                createRouteSyncCall(r);
                            }
                        }
                        if (!createRouteRequestsDone.isEmpty()) {
                            createRouteRequests.removeAll(createRouteRequestsDone);
                            createRouteRequestsDone.clear();
                        }
                    }

                    // Taken after the create pass, so it lists only creates that are still
                    // pending. For example, if the create for route A fails with an IOException, A
                    // stays in this list and the update, status and delete passes below skip A
                    // until a later pass succeeds.
                    List<String> createRouteRequestIDs = pendingCreateRouteRequestIDs();

                    if (!updateRouteRequests.isEmpty()) {
                        for (UpdateRouteRequest r : updateRouteRequests) {
                            // An update for a route whose create is still pending waits, since the
                            // server has no such route yet.
                            if (!createRouteRequestIDs.contains(r.routeID)) {
                                if (isRequestAccountInSessionId(r)) {
                                    updateRouteSyncCall(r);
                                }
                            }
                        }
                        if (!updateRouteRequestsDone.isEmpty()) {
                            updateRouteRequests.removeAll(updateRouteRequestsDone);
                            updateRouteRequestsDone.clear();
                        }
                    }

                    // Status reports follow the same gating by pending creates and by account as
                    // updates.
                    if (!createRouteStatusRequests.isEmpty()) {
                        for (CreateRouteStatusRequest r : createRouteStatusRequests) {
                            if (!createRouteRequestIDs.contains(r.routeID)) {
                                if (isRequestAccountInSessionId(r)) {
                                    createRouteStatusSyncCall(r);
                                }
                            }
                        }
                        if (!createRouteStatusRequestsDone.isEmpty()) {
                            createRouteStatusRequests.removeAll(createRouteStatusRequestsDone);
                            createRouteStatusRequestsDone.clear();
                        }
                    }

                    // Deletes run last in a pass, after any update or status report for the same
                    // route in the same pass.
                    if (!deleteRouteRequests.isEmpty()) {
                        for (DeleteRouteRequest r : deleteRouteRequests) {
                            if (!createRouteRequestIDs.contains(r.routeID)) {
                                if (isRequestAccountInSessionId(r)) {
                                    deleteRouteSyncCall(r);
                                }
                            }
                        }
                        if (!deleteRouteRequestsDone.isEmpty()) {
                            deleteRouteRequests.removeAll(deleteRouteRequestsDone);
                            deleteRouteRequestsDone.clear();
                        }
                    }

                    // Rescheduling from inside the runnable keeps a single loop alive; it ends
                    // only when routesThread quits.
                    routesHandler.postDelayed(uploadRunnable, 5000);
                } else {
                    routesHandler.postDelayed(uploadRunnable, 5000);
                }
            }
        };
        // Separate looper for database writes, so slow saves do not delay an upload pass and the
        // reverse.
        routesSaveThread = new HandlerThread("RoutesSaveLocallyThread",
                Process.THREAD_PRIORITY_BACKGROUND);
        routesSaveThread.start();
        Looper routesSaveLooper = routesSaveThread.getLooper();
        routesSaveHandler = new Handler(routesSaveLooper);

        // A third looper for fetch and merge work, so a long fetch with 180-second timeouts does
        // not hold up saves or uploads.
        getRoutesThread = new HandlerThread("GetRoutesThreadFromBEAndMerge",
                Process.THREAD_PRIORITY_BACKGROUND);
        getRoutesThread.start();
        Looper getRoutesLooper = getRoutesThread.getLooper();
        getRoutesHandler = new Handler(getRoutesLooper);
    }

    /**
     * Sets up the shared HTTP client and Retrofit; the dispatcher limits cap enqueued calls such
     * as the report request at one at a time, while the execute() calls run on the handler
     * threads.
     */
    private static void generateRoutesThreadPool() {
        // Long 180-second timeouts let blocking calls on the handler threads wait out slow
        // responses instead of failing early.
        okHttpClient = new OkHttpClient.Builder().connectTimeout(180, TimeUnit.SECONDS)
                .readTimeout(180, TimeUnit.SECONDS)
                .writeTimeout(180, TimeUnit.SECONDS).build();
        dispatcher = okHttpClient.dispatcher();
        dispatcher.setMaxRequests(1);
        dispatcher.setMaxRequestsPerHost(1);
        // Gson converts the request body classes below to JSON by their field names and parses
        // responses into the response classes.
        retrofit =
                new Retrofit.Builder().baseUrl(ROUTES_URL).client(okHttpClient).addConverterFactory(GsonConverterFactory.create()).build();
    }

    /**
     * Reloads every pending request from the database on the upload thread, then starts the upload
     * loop there, so queued work from an earlier run is retried.
     */
    private static void loadCachedRouteRequests() {
        routesHandler.post(new Runnable() {
            @Override
            public void run() {
                createRouteRequests = db.getAllCreateRouteRequests();
                // Done lists start empty because they only hold requests settled during the
                // current pass.
                createRouteRequestsDone = new ArrayList<>();
                updateRouteRequests = db.getAllUpdateRouteRequests();
                updateRouteRequestsDone = new ArrayList<>();
                createRouteStatusRequests = db.getAllCreateRouteStatusRequests();
                createRouteStatusRequestsDone = new ArrayList<>();
                deleteRouteRequests = db.getAllDeleteRouteRequests();
                deleteRouteRequestsDone = new ArrayList<>();
                // Starting the loop only after the lists are filled means uploadRunnable never
                // sees a null queue.
                uploadCachedRouteRequests();
            }
        });
    }

    private static void uploadCachedRouteRequests() {
        routesHandler.postDelayed(uploadRunnable, 5000);
    }

    /**
     * Reads the in-memory create queue, so it must run on routesHandler like the other queue
     * users; an empty queue gives an empty list.
     */
    private static List<String> pendingCreateRouteRequestIDs() {
        List<String> ids = new ArrayList<>();
        if (!createRouteRequests.isEmpty()) {
            for (CreateRouteRequest r : createRouteRequests) {
                ids.add(r.routeID);
            }
        }
        return ids;
    }

    /**
     * Reads pending creates from the database instead of the in-memory queue, so it can be called
     * from the fetch thread without touching lists owned by routesHandler.
     */
    private static List<String> findPendingCreateRouteRequestIDs() {
        List<CreateRouteRequest> requests = db.getAllCreateRouteRequests();
        List<String> ids = new ArrayList<>();
        if (!requests.isEmpty()) {
            for (CreateRouteRequest r : requests) {
                ids.add(r.routeID);
            }
        }
        return ids;
    }

    /**
     * Database-backed list of route IDs with a pending update, used by the merge to keep local
     * edits that have not been uploaded.
     */
    private static List<String> findPendingUpdateRouteRequestIDs() {
        List<UpdateRouteRequest> requests = db.getAllUpdateRouteRequests();
        List<String> ids = new ArrayList<>();
        if (!requests.isEmpty()) {
            for (UpdateRouteRequest r : requests) {
                ids.add(r.routeID);
            }
        }
        return ids;
    }

    /**
     * Removes only the first database request matching routeID, then posts the matching in-memory
     * removal to routesHandler so the queue is changed on its owning thread.
     */
    private static void deletePendingUpdateRouteRequest(String routeID) {
        List<UpdateRouteRequest> allRequests = db.getAllUpdateRouteRequests();
        if (!allRequests.isEmpty()) {
            for (UpdateRouteRequest updateRouteRequest : allRequests) {
                if (updateRouteRequest.routeID.equals(routeID)) {
                    db.deleteUpdateRouteRequest(updateRouteRequest);
                    // The list removal relies on equals, which these request classes do not
                    // override, so it removes the same object only if the in-memory queue holds
                    // that very instance.
                    routesHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateRouteRequests.remove(updateRouteRequest);
                        }
                    });
                    return;
                }
            }
        }
    }

    /**
     * Unlike the update variant, this removes every status request for the route, collecting them
     * so a single posted removeAll updates the in-memory queue.
     */
    private static void deletePendingCreateRouteStatusRequests(String routeID) {
        List<CreateRouteStatusRequest> allRequests = db.getAllCreateRouteStatusRequests();
        if (!allRequests.isEmpty()) {
            List<CreateRouteStatusRequest> requestsToDelete = new ArrayList<>();
            for (CreateRouteStatusRequest createRouteStatusRequest : allRequests) {
                if (createRouteStatusRequest.routeID.equals(routeID)) {
                    db.deleteCreateRouteStatusRequest(createRouteStatusRequest);
                    requestsToDelete.add(createRouteStatusRequest);
                }
            }
            // Skips posting when nothing matched, leaving the queue alone.
            if (!requestsToDelete.isEmpty()) {
                routesHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        createRouteStatusRequests.removeAll(requestsToDelete);
                    }
                });
            }
        }
    }

    /**
     * Database-backed list of route IDs with a pending delete, used by the merge so a route the
     * user deleted is not brought back by the fetch.
     */
    private static List<String> findPendingDeleteRouteRequestIDs() {
        List<DeleteRouteRequest> requests = db.getAllDeleteRouteRequests();
        List<String> ids = new ArrayList<>();
        if (!requests.isEmpty()) {
            for (DeleteRouteRequest r : requests) {
                ids.add(r.routeID);
            }
        }
        return ids;
    }

    /**
     * Removes the first pending delete for routeID from the database and posts the matching
     * in-memory removal to the upload thread.
     */
    private static void deletePendingDeleteRouteRequest(String routeID) {
        List<DeleteRouteRequest> allRequests = db.getAllDeleteRouteRequests();
        if (!allRequests.isEmpty()) {
            for (DeleteRouteRequest deleteRouteRequest : allRequests) {
                if (deleteRouteRequest.routeID.equals(routeID)) {
                    db.deleteDeleteRouteRequest(deleteRouteRequest);
                    routesHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            deleteRouteRequests.remove(deleteRouteRequest);
                        }
                    });
                    return;
                }
            }
        }
    }

    /**
     * quitSafely lets messages already due run but drops delayed ones, so the next scheduled
     * upload pass never runs; pending requests stay in the database for the next getInstance.
     */
    public static void closeRoutesThreads() {
        instance = null;
        // A null dispatcher means setup never ran, so there are no threads to stop either.
        if (dispatcher != null) {
            dispatcher.cancelAll();
            routesThread.quitSafely();
            routesSaveThread.quitSafely();
            getRoutesThread.quitSafely();
        }
    }

//
////////// RETROFIT ////////
//

    public static class DeleteRouteRequest {
        /**
         * timestamp is System.currentTimeMillis() when the delete was queued; deleteRouteSyncCall
         * sends it as the deletion time, even if upload happens much later.
         */
        public String accountID;
        public String routeID;
        public long timestamp;
    }

    /**
     * routeID and accountID are copied out beside the body so the upload pass can gate and route
     * the call without reading the private body fields.
     */
    public static class CreateRouteStatusRequest {
        public CreateRouteStatusResponse.CreateRouteStatusBody routeStatusInfo;
        public String accountID;
        public String routeID;
        public long timestamp;
    }

    /**
     * Queued copy of a route edit; routeID is sent as the path of the PUT and checked against
     * pending creates.
     */
    public static class UpdateRouteRequest {
        public UpdateRouteResponse.UpdateRouteBody routeInfo;
        public String accountID;
        public String routeID;
        public long timestamp;
    }

    /**
     * routeID duplicates the ID inside routeInfo so pending-create checks can read it directly.
     */
    public static class CreateRouteRequest {
        public CreateRouteResponse.CreateRouteBody routeInfo;
        public String accountID;
        public String routeID;
        public long timestamp;
    }

    /**
     * data is typed Object, so Gson keeps whatever JSON the server returns as a generic tree of
     * maps and lists.
     */
    public static class DeleteRouteResponse extends APIResponse {
        public Object data;
        public DeleteRouteResponse(String status, String reason, String message, Object data) {
            super(status, reason, message);
            this.data = data;
        }
    }

    public static class CreateRouteStatusResponse extends APIResponse {
        public Object data;

        public CreateRouteStatusResponse(String status, String reason, String message,
                                         Object data) {
            super(status, reason, message);
            this.data = data;
        }

        /**
         * Field names are the JSON keys Gson writes, so renaming one changes what the server
         * receives.
         */
        public static class CreateRouteStatusBody {
            private String routeSessionId;
            private String deviceTimestamp;
            private String routeAction;
            private int sensorsChecked;
            private int sensorsSkipped;
            private int sensorsUnchecked;

            private CreateRouteStatusBody() {
            }

            /**
             * Builds the body from the route's last result, which must not be null. The timestamp
             * is taken when the body is built, which is when createRouteStatus queues it, not when
             * it is uploaded.
             */
            public static CreateRouteStatusBody generateCreateRouteStatusBodyFromRoute(Route route) {
                CreateRouteStatusBody createRouteStatusBody = new CreateRouteStatusBody();
                RouteResult result = route.getLastResult();
                createRouteStatusBody.routeSessionId = result.getResultID();
                // Formatted in the device's default time zone; Locale.US keeps the digits ASCII
                // whatever the user's language is.
                createRouteStatusBody.deviceTimestamp =
                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
                createRouteStatusBody.routeAction = route.getStatusAsString();
                // Each count is the size of the matching device list of the last result; for
                // example 5 checked, 2 unchecked and 1 skipped devices give 5, 2 and 1.
                createRouteStatusBody.sensorsChecked = result.checkedDevices().size();
                createRouteStatusBody.sensorsUnchecked = result.uncheckedDevices().size();
                createRouteStatusBody.sensorsSkipped = result.skippedDevices().size();
                return createRouteStatusBody;
            }
        }
    }

    /**
     * Response of the update call; only the HTTP status is used by updateRouteSyncCall.
     */
    public static class UpdateRouteResponse extends APIResponse {
        public Object data;

        public UpdateRouteResponse(String status, String reason, String message, Object data) {
            super(status, reason, message);
            this.data = data;
        }

        /**
         * Unlike the create body it carries no route ID, creator or dates, because the route ID
         * goes in the URL path.
         */
        public static class UpdateRouteBody {
            private String name;
            private int type;
            private int reportType;
            private String frequency;
            private int interval;
            private boolean sendReport;
            private boolean remind;
            private JsonArray sensors;
            private JsonArray users;
            private JsonArray reportRecipients;

            private UpdateRouteBody() {
                sensors = new JsonArray();
                users = new JsonArray();
                reportRecipients = new JsonArray();
            }

            /**
             * Builds the update body; sensors and recipients become arrays of objects with one
             * "id" key each, and users always holds exactly one entry, the username from the key
             * store.
             */
            public static UpdateRouteBody generateUpdateRouteBodyFromRoute(Route route) {
                UpdateRouteBody createRouteBody = new UpdateRouteBody();
                createRouteBody.name = route.getName();
                createRouteBody.type = route.getRouteTypeAsInt();
                createRouteBody.reportType = route.getReportType();
                RecurrenceFrequency frequency = route.getFrequency();
                createRouteBody.interval = frequency.getInterval();
                createRouteBody.frequency = frequency.getFrequencyAsString();
                createRouteBody.sendReport = route.getSendReportWhenComplete();
                createRouteBody.remind = route.getRemind();
                // Each unit ID becomes {"id": unitID}; an empty list leaves the sensors array
                // empty but still present.
                ArrayList<String> unitIDs = route.getUnitIDs();
                if (!unitIDs.isEmpty()) {
                    for (String s : unitIDs) {
                        JsonObject arrayItem = new JsonObject();
                        arrayItem.addProperty("id", s);
                        createRouteBody.sensors.add(arrayItem);
                    }
                }
                // An empty string is sent as the user ID when no username is stored.
                JsonObject arrayItem = new JsonObject();
                arrayItem.addProperty("id", KeyStoreController.getKeyStore().getString("username",
                        ""));
                createRouteBody.users.add(arrayItem);
                ArrayList<String> reportRecipients = route.getReportRecipients();
                if (!reportRecipients.isEmpty()) {
                    for (String s : reportRecipients) {
                        JsonObject arrayItem2 = new JsonObject();
                        arrayItem2.addProperty("id", s);
                        createRouteBody.reportRecipients.add(arrayItem2);
                    }
                }
                return createRouteBody;
            }
        }
    }

    /**
     * Its nested body class serves both as the create request body and as the shape each route in
     * the list response is parsed into.
     */
    public static class CreateRouteResponse extends APIResponse {
        public Object data;

        public CreateRouteResponse(String status, String reason, String message, Object data) {
            super(status, reason, message);
            this.data = data;
        }

        /**
         * Used both ways: serialized when creating a route and deserialized from each item of the
         * all-routes response.
         */
        public static class CreateRouteBody {
            private String routeID;
            private String name;
            private String creatorAccountId;
            private String creatorUserId;
            private int type;
            private int reportType;
            private String created;
            private String startDateTime;
            private String frequency;
            private int interval;
            private boolean sendReport;
            private boolean remind;
            private JsonArray sensors;
            private JsonArray users;
            private JsonArray reportRecipients;


            private CreateRouteBody() {
                sensors = new JsonArray();
                users = new JsonArray();
                reportRecipients = new JsonArray();
            }

            /**
             * Same mapping as the update body, plus the route ID, created and start dates, and the
             * creator account and user, with accountID supplied by the caller.
             */
            public static CreateRouteBody generateCreateRouteBodyFromRoute(Route route,
                                                                           String accountID) {

                CreateRouteBody createRouteBody = new CreateRouteBody();
                createRouteBody.routeID = route.getRouteID();
                createRouteBody.name = route.getName();
                createRouteBody.type = route.getRouteTypeAsInt();
                createRouteBody.reportType = route.getReportType();
                createRouteBody.created = route.getCreatedDateAsString();
                createRouteBody.startDateTime = route.getStartDateAsString();
                RecurrenceFrequency frequency = route.getFrequency();
                createRouteBody.interval = frequency.getInterval();
                createRouteBody.frequency = frequency.getFrequencyAsString();
                createRouteBody.sendReport = route.getSendReportWhenComplete();
                createRouteBody.remind = route.getRemind();
                createRouteBody.creatorAccountId = accountID;
                // The creator user and the single users entry both come from the stored username.
                createRouteBody.creatorUserId = KeyStoreController.getKeyStore().getString(
                        "username", "");
                ArrayList<String> unitIDs = route.getUnitIDs();
                if (!unitIDs.isEmpty()) {
                    for (String s : unitIDs) {
                        JsonObject arrayItem = new JsonObject();
                        arrayItem.addProperty("id", s);
                        createRouteBody.sensors.add(arrayItem);
                    }
                }
                JsonObject arrayItem = new JsonObject();
                arrayItem.addProperty("id", KeyStoreController.getKeyStore().getString("username",
                        ""));
                createRouteBody.users.add(arrayItem);
                ArrayList<String> reportRecipients = route.getReportRecipients();
                if (!reportRecipients.isEmpty()) {
                    for (String s : reportRecipients) {
                        JsonObject arrayItem2 = new JsonObject();
                        arrayItem2.addProperty("id", s);
                        createRouteBody.reportRecipients.add(arrayItem2);
                    }
                }
                return createRouteBody;
            }

            /**
             * Turns a server route into a Route. Status, results and calendar event ID are left
             * null here because mergeLocalWithRemoteRoutes fills them from the local copy or with
             * defaults.
             */
            public static Route generateRouteFromCreateRouteBody(CreateRouteBody body) {
                Route route = new Route();
                route.setRouteID(body.routeID);
                route.setName(body.name);
                // Null status marks that the server sends no progress; the merge replaces it.
                route.setStatus(null);
                route.setRouteTypeAsInt(body.type);
                route.setReportType(body.reportType);
                route.setCreatedDateAsString(body.created);
                route.setStartDateAsString(body.startDateTime);
                RecurrenceFrequency frequency = new RecurrenceFrequency();
                frequency.setInterval(body.interval);
                frequency.setFrequencyAsString(body.frequency);
                route.setFrequency(frequency);
                route.setSendReportWhenComplete(body.sendReport);
                route.setRemind(body.remind);
                route.setCreatorAccountId(body.creatorAccountId);
                route.setCreatorUserId(body.creatorUserId);
                JsonArray sensors = body.sensors;
                ArrayList<String> arrayListSensors = new ArrayList<>();
                // Only items that are objects with a string "id" are kept, so a numeric id or a
                // bare string entry is skipped silently; a null or empty array gives an empty
                // list.
                if (sensors != null && sensors.size() > 0) {
                    int arraySize = sensors.size();
                    for (int i = 0; i < arraySize; i++) {
                        if (sensors.get(i).isJsonObject()) {
                            JsonObject arrayItem = sensors.get(i).getAsJsonObject();
                            if (arrayItem.has("id") && arrayItem.get("id").isJsonPrimitive()) {
                                if (arrayItem.get("id").getAsJsonPrimitive().isString()) {
                                    arrayListSensors.add(arrayItem.get("id").getAsString());
                                }
                            }
                        }
                    }
                }
                route.setUnitIDs(arrayListSensors);
                JsonArray users = body.users;
                ArrayList<String> arrayListUsers = new ArrayList<>();
                if (users != null && users.size() > 0) {
                    int arraySize = users.size();
                    for (int i = 0; i < arraySize; i++) {
                        if (users.get(i).isJsonObject()) {
                            JsonObject arrayItem = users.get(i).getAsJsonObject();
                            if (arrayItem.has("id") && arrayItem.get("id").isJsonPrimitive()) {
                                if (arrayItem.get("id").getAsJsonPrimitive().isString()) {
                                    arrayListUsers.add(arrayItem.get("id").getAsString());
                                }
                            }
                        }
                    }
                }
                route.setUsers(arrayListUsers);
                JsonArray reportRecipients = body.reportRecipients;
                ArrayList<String> arrayListReportRecipients = new ArrayList<>();
                if (reportRecipients != null && reportRecipients.size() > 0) {
                    int arraySize = reportRecipients.size();
                    for (int i = 0; i < arraySize; i++) {
                        if (reportRecipients.get(i).isJsonObject()) {
                            JsonObject arrayItem = reportRecipients.get(i).getAsJsonObject();
                            if (arrayItem.has("id") && arrayItem.get("id").isJsonPrimitive()) {
                                if (arrayItem.get("id").getAsJsonPrimitive().isString()) {
                                    arrayListReportRecipients.add(arrayItem.get("id").getAsString());
                                }
                            }
                        }
                    }
                }
                route.setReportRecipients(arrayListReportRecipients);
                // Results and calendar ID are local-only data, set later by the merge.
                route.setResults(null);
                route.setCalendarEventID(null);
                return route;
            }
        }
    }

    /**
     * data holds the raw route array that generateRoutesFromResponse converts.
     */
    public static class GetAllRoutesResponse extends APIResponse {
        public Object data;
        public GetAllRoutesResponse(String status, String reason, String message, Object data) {
            super(status, reason, message);
            this.data = data;
        }
    }


    /**
     * getAllRoutesCall may call onResponse twice: once early with "" and null, then with null and
     * the visible routes. Both calls run on the fetch thread.
     */
    public interface OnRoutesAPICallCompletionHandler {
        void onResponse(String message, ArrayList<Route> allRoutes);
    }

    /**
     * Returns the raw body because the report response is read by hand as JSON to get its "data"
     * and "message" fields.
     */
    private interface RouteReport {
        @POST("api/v1/reports/account/routes")
        Call<ResponseBody> getRouteReport(@Header("Authorization") String sessionID,
                                          @Header("Content-type") String contentType,
                                          @Body RequestBody routeReportRequestBody,
                                          @Header("accountid") String accountID,
                                          @Header("locale") String locale,
                                          @Header("appversion") String appVersion,
                                          @Header("platform") String platform,
                                          @Header("platformversion") String platformVersion);
    }


    /**
     * The account ID is sent both in the path and as the accountid header, and the username goes
     * in the "au" query.
     */
    private interface GetAllRoutes {
        @GET("api/v1/account/routes/list/{accountID}")
        Call<GetAllRoutesResponse> getAllRoutes(@Path("accountID") String accountID,
                                                @Header("Authorization") String sessionID,
                                                @Header("accountid") String accountID2,
                                                @Header("appversion") String appVersion,
                                                @Header("platform") String platform,
                                                @Header("platformversion") String platformVersion,
                                                @Query("au") String userID);
    }

    /**
     * Creation posts the full body; the route ID travels inside it, not in the path.
     */
    private interface CreateRoute {
        @POST("api/v1/account/routes/create")
        Call<CreateRouteResponse> createRoute(@Header("Authorization") String sessionID,
                                              @Header("accountid") String accountID,
                                              @Header("appversion") String appVersion,
                                              @Header("platform") String platform,
                                              @Header("platformversion") String platformVersion,
                                              @Body CreateRouteResponse.CreateRouteBody createRouteBody);
    }

    /**
     * The route ID goes in the path and the edited fields in the body.
     */
    private interface UpdateRoute {
        @PUT("api/v1/account/routes/update/{routeID}")
        Call<UpdateRouteResponse> updateRoute(@Header("Authorization") String sessionID,
                                              @Header("accountid") String accountID,
                                              @Header("appversion") String appVersion,
                                              @Header("platform") String platform,
                                              @Header("platformversion") String platformVersion,
                                              @Path("routeID") String routeID,
                                              @Body UpdateRouteResponse.UpdateRouteBody updateRouteBody);
    }

    /**
     * Posts one progress snapshot for the route named in the path.
     */
    private interface CreateRouteStatus {
        @POST("api/v1/account/routes/status/{routeID}")
        Call<CreateRouteStatusResponse> createRouteStatus(@Header("Authorization") String sessionID,
                                                          @Header("accountid") String accountID,
                                                          @Header("appversion") String appVersion,
                                                          @Header("platform") String platform,
                                                          @Header("platformversion") String platformVersion,
                                                          @Path("routeID") String routeID,
                                                          @Body CreateRouteStatusResponse.CreateRouteStatusBody createRouteStatusBody);
    }

    /**
     * The deletion time goes as a query string in "yyyy-MM-dd HH:mm:ss" form.
     */
    private interface DeleteRoute {
        @DELETE("api/v1/account/routes/{routeID}")
        Call<DeleteRouteResponse> deleteRoute(@Header("Authorization") String sessionID,
                                              @Header("accountid") String accountID,
                                              @Header("appversion") String appVersion,
                                              @Header("platform") String platform,
                                              @Header("platformversion") String platformVersion,
                                              @Path("routeID") String routeID,
                                              @Query("deletedDateTime") String deletedDateTime);
    }


    /**
     * Only a network in the CONNECTED state counts; a network still connecting, or no active
     * network, reports false.
     */
    public static boolean isNetworkReachable() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) App.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork == null) {
            return false;
        } else {
            return activeNetwork.getState() == NetworkInfo.State.CONNECTED;
        }
    }


    /**
     * Runs on the save thread. The request is written to the database before it joins the
     * in-memory queue, so a create survives a restart even if the app dies before upload.
     */
    public static void createNewRoute(Route route, String chosenAccountID) {
        routesSaveHandler.post(new Runnable() {
            @Override
            public void run() {
                String accID;
                // A null chosenAccountID falls back to the account stored in the key store.
                if (chosenAccountID != null) {
                    accID = chosenAccountID;
                } else {
                    accID = KeyStoreController.getKeyStore().getString("accountID", "");
                }

                if (accID != null) {
                    CreateRouteResponse.CreateRouteBody createRouteBody =
                            CreateRouteResponse.CreateRouteBody.generateCreateRouteBodyFromRoute(route, accID);
                    CreateRouteRequest request = new CreateRouteRequest();
                    request.routeInfo = createRouteBody;
                    request.accountID = accID;
                    request.routeID = route.getRouteID();
                    request.timestamp = System.currentTimeMillis();

                    // The route itself is saved locally right away, so it shows up in the next
                    // merge before the server knows it.
                    db.insertCreateRouteRequest(request);
                    db.updateRoute(route);
                    // Posted to routesHandler because the queue is owned by the upload thread.
                    routesHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            createRouteRequests.add(request);
                        }
                    });
                }
            }
        });
    }

    /**
     * Blocking call made on the upload thread. A settled request is removed from the database and
     * added to the Done list; other failures leave it queued for the next pass.
     */
    private static void createRouteSyncCall(CreateRouteRequest request) {
        CreateRoute createRoute = retrofit.create(CreateRoute.class);
        KeyStoreController keyStoreController = KeyStoreController.getKeyStore();
        // The session ID from the key store becomes the Authorization header; it is read on every
        // call so a renewed session is picked up.
        Call<CreateRouteResponse> call = createRoute.createRoute(keyStoreController.getString(
                "sessionid", null), request.accountID,
                ITTiAlertGetiAlertData.getAppVersion(), ITTiAlertGetiAlertData.getPlatform(),
                ITTiAlertGetiAlertData.getPlatformVersion(), request.routeInfo);
        try {
            Response<CreateRouteResponse> response = call.execute();
            if (response.isSuccessful()) {
                // DELETE PENDING REQUEST
                db.deleteCreateRouteRequest(request);
                // The in-memory removal is deferred to the upload pass through the Done list.
                createRouteRequestsDone.add(request);
            } else if (response.raw().code() == 400) {
                // Delete request if the error is that the routeID already exists.

                String reason = null;
                // Any failure to read or parse the error body leaves reason null, so the request
                // stays queued and is retried.
                try {
                    String json =
                            response.errorBody().string();
                    JSONObject object = new JSONObject(json);
                    reason = (String) object.get("reason");
                } catch (Exception ignored) {

                }
                // A route that already exists on the server counts as created, so the request is
                // dropped instead of retried forever.
                if (reason != null && reason.equals("route_id_already_exists")) {
                    db.deleteCreateRouteRequest(request);
                    createRouteRequestsDone.add(request);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Edits are only queued for routes with a creator account; others are not saved by this method
     * at all.
     */
    public static void updateRoute(Route route) {
        routesSaveHandler.post(new Runnable() {
            @Override
            public void run() {
                // The creator account, not the current account, decides which account the update
                // is sent for.
                String accID = route.getCreatorAccountId();
                if (accID != null) {
                    UpdateRouteResponse.UpdateRouteBody updateRouteBody =
                            UpdateRouteResponse.UpdateRouteBody.generateUpdateRouteBodyFromRoute(route);
                    UpdateRouteRequest request = new UpdateRouteRequest();
                    request.routeInfo = updateRouteBody;
                    request.accountID = accID;
                    request.routeID = route.getRouteID();
                    request.timestamp = System.currentTimeMillis();

                    // The in-memory list gets a new entry on every edit, while the database call
                    // here is an update rather than an insert.
                    db.updateUpdateRouteRequest(request);
                    db.updateRoute(route);
                    routesHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateRouteRequests.add(request);
                        }
                    });
                }
            }
        });
    }

    /**
     * A 404 is treated as settled, so an update for a route the server no longer has is dropped
     * rather than retried.
     */
    private static void updateRouteSyncCall(UpdateRouteRequest request) {
        UpdateRoute updateRoute = retrofit.create(UpdateRoute.class);
        KeyStoreController keyStoreController = KeyStoreController.getKeyStore();
        Call<UpdateRouteResponse> call = updateRoute.updateRoute(keyStoreController.getString(
                "sessionid", null), request.accountID,
                ITTiAlertGetiAlertData.getAppVersion(), ITTiAlertGetiAlertData.getPlatform(),
                ITTiAlertGetiAlertData.getPlatformVersion(), request.routeID, request.routeInfo);
        try {
            Response<UpdateRouteResponse> response = call.execute();
            // Any other error status leaves the request queued for the next pass.
            if (response.isSuccessful()) {
                // DELETE PENDING REQUEST
                db.deleteUpdateRouteRequest(request);
                updateRouteRequestsDone.add(request);
            } else if (response.raw().code() == 404) {
                // Delete request if the route is not found
                db.deleteUpdateRouteRequest(request);
                updateRouteRequestsDone.add(request);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the route on the save thread without queueing any server request.
     */
    public static void updateRouteLocally(Route route) {
        routesSaveHandler.post(new Runnable() {
            @Override
            public void run() {
                db.updateRoute(route);
            }
        });
    }

    /**
     * Writes the route's last result before the route itself, again only to the local database.
     */
    public static void updateRouteSessionLocally(Route route) {
        routesSaveHandler.post(new Runnable() {
            @Override
            public void run() {
                db.updateRouteResult(route.getRouteID(), route.getLastResult());
                db.updateRoute(route);
            }
        });
    }

    /**
     * Replaces one sensor's summary in the route's last result. iAlert3 and iAlert3OHS summaries
     * are kept through ObjectBox and all other types through the database helper, so removal and
     * save each pick the store by sensor type.
     */
    public static void updateRouteSessionLocallyAfterSensorReplacement(Route route,
                                                                       RouteDeviceSummary oldDeviceSummary,
                                                                       String oldSensorName,
                                                                       RouteDeviceSummary newDeviceSummary) {
        routesSaveHandler.post(new Runnable() {
            @Override
            public void run() {
                db.updateRouteResult(route.getRouteID(), route.getLastResult());
                // The old summary is found by oldSensorName, which the caller passes because the
                // summary may no longer carry that name.
                if (oldDeviceSummary.getSensorType().ordinal() ==
                        ITTPeripheral.SensorType.iAlert3.ordinal() ||
                        oldDeviceSummary.getSensorType().ordinal() ==
                                ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
                    ObjectBox.deleteIAlert3RouteDeviceSummary(route.getRouteID(), route.getLastResult().getResultID(),
                            oldDeviceSummary.getSensorType(), oldSensorName);
                } else {
                    db.deleteRouteDeviceSummary(route.getLastResult().getResultID(),
                            oldSensorName);
                }
                // The casts below require newDeviceSummary to be the matching iAlert3 or
                // iAlert3OHS summary class when its type says so.
                if (newDeviceSummary.getSensorType().ordinal() ==
                        ITTPeripheral.SensorType.iAlert3.ordinal() ||
                        newDeviceSummary.getSensorType().ordinal() ==
                        ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
                    if (newDeviceSummary.getSensorType().ordinal() ==
                            ITTPeripheral.SensorType.iAlert3.ordinal()) {
                        ObjectBox.saveIAlert3RouteDeviceSummary(route.getRouteID(), route.getLastResult().getResultID(),
                                (iAlert3RouteDeviceSummary)newDeviceSummary);
                    } else {
                        ObjectBox.saveIAlert3OHSRouteDeviceSummary(route.getRouteID(),
                                route.getLastResult().getResultID(),
                                (iAlert3OHSRouteDeviceSummary)newDeviceSummary);
                    }
                } else {
                    db.updateRouteDeviceSummary(route.getRouteID(),
                            route.getLastResult().getResultID(), newDeviceSummary);
                }
            }
        });
    }

    /**
     * Queues a progress report for the route's last result; routes without a creator account
     * produce no report.
     */
    public static void createRouteStatus(Route route) {
        // Checked before posting so the save thread is not used for routes that will not be
        // reported.
        if (route.getCreatorAccountId() == null) {
            return;
        }
        routesSaveHandler.post(new Runnable() {
            @Override
            public void run() {
                String accID = route.getCreatorAccountId();
                if (accID != null) {
                    CreateRouteStatusResponse.CreateRouteStatusBody createRouteStatusBody =
                            CreateRouteStatusResponse.CreateRouteStatusBody.generateCreateRouteStatusBodyFromRoute(route);
                    CreateRouteStatusRequest request = new CreateRouteStatusRequest();
                    request.routeStatusInfo = createRouteStatusBody;
                    request.accountID = accID;
                    request.routeID = route.getRouteID();
                    request.timestamp = System.currentTimeMillis();

                    // Only the request is stored; the route itself is not saved here.
                    db.insertCreateRouteStatusRequest(request);
                    routesHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            createRouteStatusRequests.add(request);
                        }
                    });
                }
            }
        });

    }

    /**
     * Same outcome handling as updates: success or 404 settles the request, and anything else
     * keeps it for a later pass.
     */
    private static void createRouteStatusSyncCall(CreateRouteStatusRequest request) {
        CreateRouteStatus createRouteStatus = retrofit.create(CreateRouteStatus.class);
        KeyStoreController keyStoreController = KeyStoreController.getKeyStore();
        Call<CreateRouteStatusResponse> call = createRouteStatus.createRouteStatus(keyStoreController.getString(
                "sessionid", null), request.accountID,
                ITTiAlertGetiAlertData.getAppVersion(), ITTiAlertGetiAlertData.getPlatform(),
                ITTiAlertGetiAlertData.getPlatformVersion(), request.routeID,
                request.routeStatusInfo);
        try {
            Response<CreateRouteStatusResponse> response = call.execute();
            // Removing from the database first means a crash before the Done list is applied still
            // leaves the request gone after reload.
            if (response.isSuccessful()) {
                db.deleteCreateRouteStatusRequest(request);
                createRouteStatusRequestsDone.add(request);
            } else if (response.raw().code() == 404) {
                // Delete request
                db.deleteCreateRouteStatusRequest(request);
                createRouteStatusRequestsDone.add(request);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both branches delete the route locally; only routes with a creator account also queue a
     * server delete.
     */
    public static void deleteRoute(Route route) {
        // Read twice, here and on the save thread, because the route may change between posting
        // and running.
        if (route.getCreatorAccountId() != null) {
            routesSaveHandler.post(new Runnable() {
                @Override
                public void run() {
                    String accID = route.getCreatorAccountId();
                    if (accID != null) {
                        DeleteRouteRequest request = new DeleteRouteRequest();
                        request.accountID = accID;
                        request.routeID = route.getRouteID();
                        request.timestamp = System.currentTimeMillis();

                        db.insertDeleteRouteRequest(request);
                        db.deleteRoute(route);
                        routesHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                deleteRouteRequests.add(request);
                            }
                        });
                    }
                }
            });
        } else {
            // Routes without a creator account are removed from the database only, with no server
            // request.
            routesSaveHandler.post(new Runnable() {
                @Override
                public void run() {
                    db.deleteRoute(route);
                }
            });
        }
    }

    /**
     * Sends the time the user deleted the route. For example, a delete queued offline at 10:00 and
     * uploaded at 12:00 still sends 10:00.
     */
    private static void deleteRouteSyncCall(DeleteRouteRequest request) {
        DeleteRoute deleteRoute = retrofit.create(DeleteRoute.class);
        // The formatter uses the default time zone, so the string is local device time.
        Date timestampDate = new Date(request.timestamp);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        String timestampString = formatter.format(timestampDate);
        KeyStoreController keyStoreController = KeyStoreController.getKeyStore();
        Call<DeleteRouteResponse> call = deleteRoute.deleteRoute(keyStoreController.getString(
                "sessionid", null), request.accountID,
                ITTiAlertGetiAlertData.getAppVersion(), ITTiAlertGetiAlertData.getPlatform(),
                ITTiAlertGetiAlertData.getPlatformVersion(), request.routeID, timestampString);
        try {
            Response<DeleteRouteResponse> response = call.execute();
            if (response.isSuccessful()) {
                db.deleteDeleteRouteRequest(request);
                deleteRouteRequestsDone.add(request);
            } else if (response.raw().code() == 404) {
                // Delete request
                db.deleteDeleteRouteRequest(request);
                deleteRouteRequestsDone.add(request);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the fetch thread: clears route trends, fetches remote routes, merges them with
     * stored ones, saves every merged route, refreshes the unit ID set and reports only the
     * visible routes for the current account.
     */
    public static void getAllRoutesCall(OnRoutesAPICallCompletionHandler handler) {
        getRoutesHandler.post(new Runnable() {
            @Override
            public void run() {

                // Until the stored flag is true the handler is told early with an empty message
                // and no routes, and the work below still goes on.
                if (!KeyStoreController.getKeyStore().getBoolean("RouteTrendsAreCleared", false)) {
                    handler.onResponse("", null);
                }

                // Transfer and clear Route Trends from the Database
                db.transferAndClearRouteTrendsFromDatabase();

                // A null result means no usable remote data, such as no network, an error status,
                // a fetch already done, or a body that could not be parsed.
                ArrayList<Route> allRoutesFromBE = getAllRoutesSyncCall("");
                ArrayList<Route> allDBRoutes = db.getAllRoutes();
                ArrayList<Route> finalRoutes;
                // Without remote data the stored routes are used unchanged, so none are hidden or
                // added.
                if (allRoutesFromBE != null) {
                    finalRoutes = mergeLocalWithRemoteRoutes(allDBRoutes, allRoutesFromBE);
                } else {
                    finalRoutes = allDBRoutes;
                }
                // Filtering happens after the merge, so routes from other accounts and hidden
                // routes are still saved below but not reported.
                ArrayList<Route> filteredRoutes = filterRoutesByAccountID(finalRoutes);

                // Built from all merged routes, including hidden ones, then swapped into the
                // shared set under the class lock in one step.
                LinkedHashSet<String> unitIDs = new LinkedHashSet<>();
                for (Route r : finalRoutes) {
                    db.updateRoute(r);
                    unitIDs.addAll(r.getUnitIDs());
                }
                synchronized (RoutesManager.class) {
                    allRoutesUnitIDs.clear();
                    allRoutesUnitIDs.addAll(unitIDs);
                }
                // A null message signals success to the handler.
                handler.onResponse(null, filteredRoutes);
            }
        });
    }

    /**
     * Lists every unit in any route that is neither in range nor out of range in the scan helper.
     * For example, route units {A, B, C} with A in range and C out of range give [B].
     */
    public static List<ITTPeripheral> getUnDetectedList() {
        List<ITTPeripheral> unDetectedListItems = new ArrayList<>();
        List<String> inRangeListIDs = ScanScreenHelper.getInRangeListIDs();
        List<String> outOfRangeListIDs = ScanScreenHelper.getOutOfRangeListIDs();
        LinkedHashSet<String> unDetectedListIDs;
        synchronized (RoutesManager.class) {
            // Copied under the lock so the set can be modified below while the fetch thread may
            // replace the shared one.
            unDetectedListIDs = new LinkedHashSet<>(allRoutesUnitIDs);
        }
        // The LinkedHashSet keeps the first-seen order of the route units after these removals.
        unDetectedListIDs.removeAll(inRangeListIDs);
        unDetectedListIDs.removeAll(outOfRangeListIDs);
        if (!unDetectedListIDs.isEmpty()) {
            for (String id : unDetectedListIDs) {
                unDetectedListItems.add(new ExampleListItem(id, id));
            }
        }
        return unDetectedListItems;
    }

    /**
     * searchText must be non-null; an empty string matches every item because contains("") is
     * true.
     */
    public static List<ITTPeripheral> getUnDetectedFilteredList(String searchText) {
        List<ITTPeripheral> unDetectedFilteredListItems = new ArrayList<>();
        List<ITTPeripheral> unDetectedListItems = getUnDetectedList();
        if (!unDetectedListItems.isEmpty()) {
            for (int i = 0; i < unDetectedListItems.size(); i++) {
                ITTPeripheral model = unDetectedListItems.get(i);
                // The match is case-insensitive and by substring, on each item's tag.
                if (model.getTag().toUpperCase().contains(searchText.toUpperCase())) {
                    unDetectedFilteredListItems.add(model);
                }
            }
        }
        return unDetectedFilteredListItems;
    }

    /**
     * Passing false lets the next getAllRoutesCall hit the server again.
     */
    public static void setAllRoutesCall(boolean value) {
        allRoutesCall = value;
    }

    /**
     * Returns null unless a fetch is made and yields usable data; a 404 gives an empty list,
     * meaning the account has no routes on the server.
     */
    private static ArrayList<Route> getAllRoutesSyncCall(String searchText) {
        ArrayList<Route> routes = null;
        // Skipped while allRoutesCall is true, so repeated calls after one success use stored
        // routes only.
        if (isNetworkReachable() && !allRoutesCall) {
            String accountID = KeyStoreController.getKeyStore().getString("accountID", "");
            String username = KeyStoreController.getKeyStore().getString("username", "");
            if (accountID != null) {

                GetAllRoutes getAllRoutes = retrofit.create(GetAllRoutes.class);
                Call<GetAllRoutesResponse> call = getAllRoutes.getAllRoutes(accountID,
                        KeyStoreController.getKeyStore().getString("sessionid", null), accountID,
                        ITTiAlertGetiAlertData.getAppVersion(), ITTiAlertGetiAlertData.getPlatform(),
                        ITTiAlertGetiAlertData.getPlatformVersion(), username);
                try {
                    Response<GetAllRoutesResponse> response = call.execute();
                    // The flag is set first and then undone if parsing fails, so only a usable
                    // body blocks further fetches.
                    if (response.isSuccessful()) {
                        allRoutesCall = true;
                        routes = generateRoutesFromResponse(response.body().data);
                        // Parsing also returns null for an empty array, so an empty success body
                        // leaves the flag false, unlike a 404.
                        if (routes == null) {
                            allRoutesCall = false;
                        }
                    } else if (response.raw().code() == 404) {
                        // A 404 is taken as an account with no routes, which makes the merge hide
                        // this account's synced routes.
                        allRoutesCall = true;
                        routes = new ArrayList<>();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
        return routes;
    }

    /**
     * Turns the generic data tree back into JSON text and parses it as an array of route bodies.
     * The result is all-or-nothing: one bad item, a non-array, or an empty array gives null.
     */
    private static ArrayList<Route> generateRoutesFromResponse(Object data) {
        if (data != null) {
            // Round-tripping through JSON is needed because data was parsed as Object, so Gson
            // holds it as maps and lists, not as CreateRouteBody.
            Gson gson = new Gson();
            String json = null;
            try {
                json = gson.toJson(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (json != null) {
                JsonParser parser = new JsonParser();
                JsonArray dataArray = null;
                try {
                    // A top-level value that is not an array throws here and leaves dataArray
                    // null, which ends in null.
                    dataArray = parser.parse(json).getAsJsonArray();
                } catch (Exception ignored) {
                }
                if (dataArray != null && dataArray.size() > 0) {
                    ArrayList<Route> finalRoutes = new ArrayList<>();
                    int arraySize = dataArray.size();
                    for (int i = 0; i < arraySize; i++) {
                        // Any item that is not a JSON object makes the whole result null rather
                        // than skipping that item.
                        if (dataArray.get(i).isJsonObject()) {
                            JsonObject arrayItem = dataArray.get(i).getAsJsonObject();
                            try {
                                CreateRouteResponse.CreateRouteBody serverRoute =
                                        gson.fromJson(arrayItem,
                                                CreateRouteResponse.CreateRouteBody.class);
                                finalRoutes.add(CreateRouteResponse.CreateRouteBody.generateRouteFromCreateRouteBody(serverRoute));
                            } catch (Exception e) {
                                // A conversion error in any single item likewise discards every
                                // route already parsed.
                                return null;
                            }
                        } else {
                            return null;
                        }
                    }
                    return finalRoutes;
                } else {
                    // An empty array is reported the same as no data, so the caller keeps using
                    // stored routes.
                    return null;
                }
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Marks stored routes as invisible when the server no longer lists them. A route is hidden
     * only if it has a creator account equal to the current account, has no pending create, and is
     * missing from remoteRoutes; every other route is made visible again.
     */
    private static ArrayList<Route> checkForRemotelyDeletedRoutes(ArrayList<Route> localRoutes,
                                                                  ArrayList<Route> remoteRoutes) {
        ArrayList<Route> finalLocalRoutes = new ArrayList<>();
        ArrayList<String> remoteRoutesIDs = new ArrayList<>();
        // Pending creates are exempt because a route made offline is not on the server yet.
        List<String> createRouteRequestIDs = findPendingCreateRouteRequestIDs();
        String accountID = KeyStoreController.getKeyStore().getString("accountID", "");
        if (!remoteRoutes.isEmpty()) {
            for (Route route : remoteRoutes) {
                remoteRoutesIDs.add(route.getRouteID());
            }
        }
        for (Route route : localRoutes) {
            // Example: a stored route owned by the current account, already uploaded and absent
            // from a 404 empty response, is hidden; the same route with a pending create stays
            // visible.
            if (route.getCreatorAccountId() != null &&
                    !createRouteRequestIDs.contains(route.getRouteID()) && accountID.equals(route.getCreatorAccountId()) &&
                    !remoteRoutesIDs.contains(route.getRouteID())) {
                route.setInvisible(true);
            } else {
                route.setInvisible(false);
            }
            finalLocalRoutes.add(route);
        }
        return finalLocalRoutes;
    }


    /**
     * Keeps routes with no creator account or with the current account, then drops the hidden
     * ones.
     */
    private static ArrayList<Route> filterRoutesByAccountID(ArrayList<Route> allRoutes) {
        String accountID = KeyStoreController.getKeyStore().getString("accountID", "");
        ArrayList<Route> filteredRoutes = new ArrayList<>();
        for (Route r : allRoutes) {
            // Routes from other accounts are skipped even when visible.
            if (r.getCreatorAccountId() != null && !r.getCreatorAccountId().equals(accountID)) {
                continue;
            }
            // Hidden routes are still stored and merged, just not shown.
            if (!r.getInvisible()) {
                filteredRoutes.add(r);
            }
        }
        return filteredRoutes;
    }

    /**
     * Produces the route list to store. Remote routes come first in server order, then every
     * stored route not replaced by a remote one. Routes with a pending delete are never re-added,
     * and routes with a pending update keep their local version.
     */
    private static ArrayList<Route> mergeLocalWithRemoteRoutes(ArrayList<Route> localRoutes,
                                                               ArrayList<Route> remoteRoutes) {
        // Stored routes are always run through the deleted-route check first, so the hidden flags
        // are current before merging.
        if (!localRoutes.isEmpty()) {
            ArrayList<Route> allLocalRoutes = checkForRemotelyDeletedRoutes(localRoutes,
                    remoteRoutes);
            ArrayList<String> localRoutesIDs = new ArrayList<>();
            for (Route route : allLocalRoutes) {
                localRoutesIDs.add(route.getRouteID());
            }
            if (!remoteRoutes.isEmpty()) {
                // Read from the database so the merge sees requests queued on the save thread even
                // before the upload thread has added them.
                List<String> deleteRouteRequestIDs = findPendingDeleteRouteRequestIDs();
                List<String> updateRouteRequestIDs = findPendingUpdateRouteRequestIDs();
                ArrayList<Route> finalRoutes = new ArrayList<>();
                // Indices of stored routes replaced by their remote version; every stored route
                // not listed here is appended at the end.
                ArrayList<Integer> usedLocalRoutesIndices = new ArrayList<>();
                for (int i = 0; i < remoteRoutes.size(); i++) {
                    Route r = remoteRoutes.get(i);
                    // A route the user deleted locally is not brought back, even if the server
                    // still lists it.
                    if (!deleteRouteRequestIDs.contains(r.getRouteID())) {
                        if (!localRoutesIDs.contains(r.getRouteID())) {
                            // Create newly added route, and push create calendar event if route.remind is on.
                            r.setStatus(Route.ITTRouteStatus.kRouteStatusNotStarted);
                            // A new remote route gets a not-started status, an empty result list
                            // and a calendar event when reminders are on.
                            r.setResults(new ArrayList<RouteResult>());
                            addToCalendar(r);
                            finalRoutes.add(r);
                        } else {
                            // If this route has a pending update request, the local version is
                            // kept, which will be uploaded when there is an internet connection.
                            if (!updateRouteRequestIDs.contains(r.getRouteID())) {
                                // Update events in calendar and create/delete if needed
                                int pos = localRoutesIDs.indexOf(r.getRouteID());
                                // Marking the index means the stored copy is dropped in favour of
                                // the remote copy below. With a pending update it is not marked,
                                // so the stored copy is appended instead.
                                usedLocalRoutesIndices.add(pos);
                                Route prevLocalRoute = allLocalRoutes.get(pos);
                                r.setStatus(prevLocalRoute.getStatus());
                                r.setResults(prevLocalRoute.getResults());
                                // Status, results and the hidden flag are local data, so they are
                                // taken from the stored copy; the remote copy supplies everything
                                // else.
                                r.setInvisible(prevLocalRoute.getInvisible());

                                mergeCalendar(r, prevLocalRoute);

                                finalRoutes.add(r);
                            }
                        }
                    }
                }
                // Appends stored routes that had no remote match, were kept for a pending update,
                // or are hidden.
                for (int i = 0; i < allLocalRoutes.size(); i++) {
                    if (!usedLocalRoutesIndices.contains(i)) {
                        finalRoutes.add(allLocalRoutes.get(i));
                    }
                }
                return finalRoutes;
            } else {
                return allLocalRoutes;
            }
        } else {
            // With nothing stored, every remote route without a pending delete is treated as new.
            if (!remoteRoutes.isEmpty()) {
                List<String> deleteRouteRequestIDs = findPendingDeleteRouteRequestIDs();
                ArrayList<Route> finalRoutes = new ArrayList<>();
                for (Route r : remoteRoutes) {
                    if (!deleteRouteRequestIDs.contains(r.getRouteID())) {
                        r.setStatus(Route.ITTRouteStatus.kRouteStatusNotStarted);
                        r.setResults(new ArrayList<RouteResult>());
                        // Create calendar event
                        addToCalendar(r);
                        finalRoutes.add(r);
                    }
                }
                return finalRoutes;
            } else {
                return remoteRoutes;
            }
        }
    }

    /**
     * Creates a recurring calendar event only when the route has reminders on and calendar write
     * permission is granted. The event ID is stored as a string and is "0" when no event was made
     * or the push failed.
     */
    private static void addToCalendar(Route r) {
        long routeCalendarEventID = 0L;
        // Without permission, or with reminders off, the route still gets "0" as its event ID.
        if (r.getRemind() &&
                ContextCompat.checkSelfPermission(context,
                        android.Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            int interval = r.getFrequency().getInterval();
            // For an interval of 2 the rule reads "FREQ=" plus the calendar frequency string, then
            // ";INTERVAL=2".
            String recurrenceRule =
                    "FREQ=" + r.getFrequency().getFrequencyAsStringForCalendar() + ";INTERVAL" +
                            "=" + interval;
            try {
                routeCalendarEventID =
                        RoutesSettingsFragment.pushAppointmentsToCalendar(App.context,
                                r.getName(), "test", r.getStartDate().getTime(), true, false,
                                recurrenceRule);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Always overwrites the event ID, even with "0", so a remote route never keeps a stale
        // one.
        r.setCalendarEventID("" + routeCalendarEventID);
    }

    /**
     * Decides the calendar event of a remote route from how its remind flag differs from the
     * stored copy.
     */
    private static void mergeCalendar(Route r, Route prevLocalRoute) {
        // When both flags match, the stored event ID is kept and the calendar is not touched.
        if (r.getRemind() && prevLocalRoute.getRemind() ||
                !r.getRemind() && !prevLocalRoute.getRemind()) {
            r.setCalendarEventID(prevLocalRoute.getCalendarEventID());
        } else if (r.getRemind() && !prevLocalRoute.getRemind()) {
            addToCalendar(r);
        } else if (!r.getRemind() && prevLocalRoute.getRemind()) {
            // Reminders switched off remotely: the stored event is deleted when permission allows.
            if (ContextCompat.checkSelfPermission(context,
                    android.Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                long eventID = 0L;
                try {
                    // An ID that is not a number logs and leaves eventID at 0.
                    eventID = Long.parseLong(prevLocalRoute.getCalendarEventID());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventID);
                context.getContentResolver().delete(uri, null, null);
            }
            // The stored ID string is carried over in this branch too, whether or not an event was
            // deleted.
            r.setCalendarEventID(prevLocalRoute.getCalendarEventID());
        }
    }


    /**
     * Asks the server for a route report from the given JSON. The handler receives either a null
     * message and the download URL from "data", or an error message and null; with no network it
     * is told at once.
     */
    public static void generateReportFromRouteJson(JSONObject jsonObject,
                                                   OnGetRouteReportCompletionHandler handler) {
        if (isNetworkReachable()) {
            String sessionID = KeyStoreController.getKeyStore().getString("sessionid", null);
            String accountID = KeyStoreController.getKeyStore().getString("accountID", "");
            // The device language code is sent so the server can localize the report.
            String locale = Locale.getDefault().getLanguage();
            RouteReport routeReport = retrofit.create(RouteReport.class);
            // The JSON text is sent as the raw body so the caller's object goes to the server
            // unchanged.
            RequestBody body =
                    RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                            jsonObject.toString());
            Call<ResponseBody> call = routeReport.getRouteReport(sessionID, "application/json",
                    body, accountID, locale, ITTiAlertGetiAlertData.getAppVersion(), ITTiAlertGetiAlertData.getPlatform(),
                    ITTiAlertGetiAlertData.getPlatformVersion());
            // Asynchronous, unlike the upload calls, so it can be started from any thread; the
            // dispatcher limit lets one such call run at a time.
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.isSuccessful()) {
                        String downloadUrl = null;
                        String errorMessage = "";
                        // A successful reply with no body leaves downloadUrl null and the message
                        // empty, so the handler gets "" as its error.
                        if (response.body() != null) {
                            try {
                                String json =
                                        response.body().string();
                                JSONObject object = new JSONObject(json);
                                downloadUrl = (String) object.get("data");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                errorMessage = e.getMessage();
                            } catch (IOException e) {
                                e.printStackTrace();
                                errorMessage = e.getMessage();
                            } catch (ClassCastException e) {
                                e.printStackTrace();
                                errorMessage = e.getMessage();
                            }
                        }

                        // A missing "data" key, a non-string value or an unreadable body all end
                        // up here as an error message.
                        if (downloadUrl != null) {
                            handler.onCompletion(null, downloadUrl);
                        } else {
                            handler.onCompletion(errorMessage, null);
                        }
                    } else {
                        // Error replies pass on the server's "message"; if it cannot be read, a
                        // generic communication error string is used instead.
                        try {
                            String json =
                                    response.errorBody().string();
                            JSONObject object = new JSONObject(json);
                            String errorMessage = (String) object.get("message");
                            handler.onCompletion(errorMessage, null);
                        } catch (Exception ignored) {
                            handler.onCompletion(App.context.getString(R.string.server_com_error), null);
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // Transport failures such as timeouts report the same generic error string.
                    handler.onCompletion(App.context.getString(R.string.server_com_error), null);
                }
            });
        } else {
            // Unlike the upload queue, report requests are not saved for later; without a network
            // the caller gets the no-connection string.
            handler.onCompletion(App.context.getString(R.string.no_connection), null);
        }
    }


    /**
     * Copies the given routes into a new list, so later changes to the caller's list do not affect
     * it; null or empty gives an empty list.
     */
    public static void setAllRoutes(ArrayList<Route> allRoutes) {
        RoutesManager.allRoutes = new ArrayList<>();
        if (allRoutes != null && !allRoutes.isEmpty()) {
            for (Route route : allRoutes) {
                RoutesManager.allRoutes.add(route);
            }
        }
    }

    /**
     * Returns the shared list itself, not a copy, and null if setAllRoutes was never called.
     */
    public static ArrayList<Route> getAllRoutes() {
        return allRoutes;
    }

    /**
     * Case-insensitive substring search by name over the last list from setAllRoutes; searchText
     * must be non-null.
     */
    public static ArrayList<Route> getAllRoutes(String searchText) {
        ArrayList<Route> filteredRoutes = new ArrayList<>();
        if (allRoutes != null && !allRoutes.isEmpty()) {
            for (Route route : allRoutes) {
                String name = route.getName();
                if (name != null) {
                    // Routes with a null name never match, even for an empty search string.
                    if (name.toUpperCase().contains(searchText.toUpperCase())) {
                        filteredRoutes.add(route);
                    }
                }
            }
        }
        return filteredRoutes;
    }

    /**
     * One route kept for other screens through setRoute and getRoute; nothing else in this class
     * reads it.
     */
    private static Route route;

    public static Route getRoute() {
        return route;
    }

    public static void setRoute(Route route) {
        RoutesManager.route = route;
    }

    /**
     * True only if the request's account ID is among the current accounts. Unknown request types,
     * a null account ID, or a null or empty account list all give false, which keeps the request
     * queued.
     */
    private static boolean isRequestAccountInSessionId(Object request) {
        boolean valid = false;
        MainActivity.Accounts[] accounts = getAccounts();
        // Before setAccounts has run, accounts is null, so no request is uploaded.
        if (accounts != null && accounts.length > 0) {
            String accountID = null;
            if (request instanceof CreateRouteRequest) {
                accountID = ((CreateRouteRequest) request).accountID;
            } else if (request instanceof UpdateRouteRequest) {
                accountID = ((UpdateRouteRequest) request).accountID;
            } else if (request instanceof CreateRouteStatusRequest) {
                accountID = ((CreateRouteStatusRequest) request).accountID;
            } else if (request instanceof DeleteRouteRequest) {
                accountID = ((DeleteRouteRequest) request).accountID;
            }
            // Account IDs are compared with equals against each account's id, so a null account id
            // would throw here.
            if (accountID != null) {
                for (MainActivity.Accounts account : accounts) {
                    if (account.id.equals(accountID)) {
                        valid = true;
                        break;
                    }
                }
            }
        }
        return valid;
    }

    /**
     * Locked so the upload thread reads a value set completely by setAccounts.
     */
    public static MainActivity.Accounts[] getAccounts() {
        synchronized (accountsLock) {
            return accounts;
        }
    }

    /**
     * Applied on the upload thread, so a new account list takes effect between upload passes, not
     * during one.
     */
    public static void setAccounts(MainActivity.Accounts[] newAccounts) {
        routesHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (accountsLock) {
                    accounts = newAccounts;
                    // A null list is replaced by the accounts claim of the current session token,
                    // which can itself be null.
                    if (accounts == null) {
                        accounts = getAccountsFromSessionId();
                    }
                }
            }
        });
    }

    /**
     * Reads the stored session ID and decodes it with the JWT library after dropping its first 8
     * characters. A missing session, the string "null", a shorter string or an invalid token all
     * give null.
     */
    private static MainActivity.Accounts[] getAccountsFromSessionId() {
        KeyStoreController keyStoreController = KeyStoreController.getKeyStore();
        String sessionID = keyStoreController.getString("sessionid", null);
        // Both a real null and the literal text "null" mean no session.
        if (sessionID != null && !sessionID.equals("null")) {
            try {
                // Skip the scheme prefix before the token
                String substring = sessionID.substring(8);
                JWT jwt = new JWT(substring);
                // The "accounts" claim is read as an array of MainActivity.Accounts.
                return jwt.getClaim("accounts").asArray(MainActivity.Accounts.class);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

}
