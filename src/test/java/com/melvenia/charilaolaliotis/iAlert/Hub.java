package com.melvenia.charilaolaliotis.iAlert;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import cloud.Cloud;

import com.melvenia.App;
import com.melvenia.charilaolaliotis.iAlert.dummy.BluetoothLeService;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.GattCallback;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.TagWriteCallBack;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.peripheral.AdvertisingPacket;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;
import com.melvenia.iAlert.AWS.AwsSyncManager;
import com.melvenia.iAlert.AWS.IoTManager;
import com.melvenia.iAlert.AWS.MqttConnection;
import com.melvenia.iAlert.equipactivities.RegistrationStepFragment;
import com.melvenia.iAlert.equipactivities.SensorOpenSpace;
import com.melvenia.iAlert.equipactivities.SensorRegistrationActivity;
import com.melvenia.iAlert.routes.RoutesManager;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTSensorManager;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTSystemInfoAndUIDelegate;
import com.melvenia.userdetails.KeyStoreController;
import com.melvenia.ialert.sensor.model.ITTLEPacket;
import com.melvenia.ialert.sensor.model.ITTiAlert3AdvertisingPacketInterface;
import com.melvenia.ialert.sensor.model.ITTiAlert3MutableSystemStructure;
import com.melvenia.ialert.sensor.model.ITTiAlert3SystemStructure;
import com.melvenia.ialert.sensor.model.ParserHelper;
import com.norreria.iAlert.R;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCanvas;

import com.melvenia.iAlert.routes.RouteDeviceSummary;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** Test side of the hub: starting it as the log-in does, the drawer, the scan list, sensors and gauges. */
public final class Hub {

    private Hub() {
    }

    /** As startAfterLogIn(role), for a standard user. */
    public static AfterDrawerActivity startAfterLogIn() {
        return startAfterLogIn("Standard User");
    }

    /** Runs the frames of the pane's slide, as the display draws them. */
    static void slide(SlidingPaneLayout pane) {
        for (int frame = 0; frame < 100; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            pane.computeScroll();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the drawer pane and chooses the item at position, as a phone user does. */
    public static void choose(AfterDrawerActivity activity, int position) {
        SlidingPaneLayout pane = activity.findViewById(R.id.drawer_layout);
        pane.openPane();
        slide(pane);
        assertTrue(pane.isOpen());
        shadowOf((ListView) activity.findViewById(R.id.drawer_list)).performItemClick(position);
        slide(pane);
        assertFalse(pane.isOpen());
    }

    /** The page of the registration's step, or null while the activity shows none. */
    public static View registrationPage(SensorRegistrationActivity activity, int step) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof RegistrationStepFragment && ((RegistrationStepFragment) fragment).stepNumber == step) {
                return fragment.getView();
            }
        }
        return null;
    }

    /** The page of the step once the registration has moved to it. */
    public static View registrationStep(SensorRegistrationActivity activity, int step) {
        try {
            waitUntil(() -> registrationPage(activity, step) != null
                    && activity.registrationSteps.get(activity.registrationSteps.size() - 1) == step);
        } catch (AssertionError e) {
            throw new AssertionError("no step " + step + " in " + activity.registrationSteps, e);
        }
        return registrationPage(activity, step);
    }

    /** The control of the form's field with this label. */
    public static View formField(View form, String label) {
        ArrayList<View> labels = new ArrayList<>();
        form.findViewsWithText(labels, label, View.FIND_VIEWS_WITH_TEXT);
        for (View found : labels) {
            if (found.getId() == R.id.field_label && ((TextView) found).getText().toString().equals(label)) {
                ViewGroup row = (ViewGroup) found.getParent().getParent();
                return ((ViewGroup) row.findViewById(R.id.field_container)).getChildAt(0);
            }
        }
        throw new AssertionError("no field " + label);
    }

    /** Chooses the item with this label in the form's spinner, as a user's tap does. */
    public static void chooseEntry(View spinner, String label) {
        Spinner choices = (Spinner) spinner;
        for (int i = 0; i < choices.getCount(); i++) {
            if (label.equals(String.valueOf(choices.getItemAtPosition(i)))) {
                choices.setSelection(i);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                return;
            }
        }
        throw new AssertionError("no " + label);
    }

    /** The scan and database threads work on their own; the main looper runs what they post. */
    public static void pause() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** The row of the scan list whose tag reads tag, once it is there, else null. */
    public static View scanRow(AfterDrawerActivity activity, String tag) {
        RecyclerView list = activity.findViewById(R.id.sensors_list);
        for (int wait = 0; wait < 300; wait++) {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView text = list.getChildAt(i).findViewById(R.id.textlist_id);
                if (text != null && tag.equals(text.getText().toString().trim())) {
                    return list.getChildAt(i);
                }
            }
            pause();
        }
        return null;
    }

    /** Taps the sensor's row in the scan list and lets the screen it opens settle. */
    public static void open(AfterDrawerActivity activity, String tag) {
        View row = scanRow(activity, tag);
        assertNotNull(tag + " is not in the scan list", row);
        row.performClick();
        for (int i = 0; i < 20; i++) {
            pause();
        }
    }

    /** Twelve characters packed six bits each, first bit lowest, as the sensors send their tag. */
    public static byte[] sixBit(String tag) {
        byte[] bytes = new byte[9];
        for (int k = 0; k < 12; k++) {
            int value = tag.charAt(k) - 32;
            for (int bit = 0; bit < 6; bit++) {
                if ((value >> bit & 1) == 1) {
                    bytes[(k * 6 + bit) / 8] |= 1 << ((k * 6 + bit) % 8);
                }
            }
        }
        return bytes;
    }

    /**
     * An iAlert2 advertisement: revision 5, tag, status (running), vrms codes x 320, y 384, z 320
     * (five bits of mantissa, three of exponent), battery 3 V, temperature + 41, type 0, 12 hours.
     */
    public static byte[] iAlert2Packet(String tag, int temperature) {
        byte[] packet = new byte[20];
        packet[0] = 5;
        System.arraycopy(sixBit(tag), 0, packet, 1, 9);
        packet[11] = 0x40;
        packet[12] = 0x2B;
        packet[13] = 0x33;
        packet[14] = 0x2B;
        packet[15] = (byte) 150;
        packet[16] = (byte) (temperature + 41);
        packet[17] = 0;
        packet[19] = 12;
        return packet;
    }

    /** An iAlert3's primary service and the characteristics that the SDK reads and writes on it. */
    public static final UUID IALERT3_SERVICE = UUID.fromString("0000fea3-0000-1000-8000-00805f9b34fb");
    public static final UUID SYNC_TIMESTAMP = UUID.fromString("8C3BFF3F-97A1-40B5-85D2-86DDA1E2CB28");
    public static final UUID SYSTEM_STRUCTURE = UUID.fromString("8C3BFF37-E796-40B5-85D2-86DDA1E2CB28");
    public static final UUID BULK_DATA = UUID.fromString("8C3BFF38-B853-40B5-85D2-86DDA1E2CB28");

    /** An iAlert3's structure as last synced at now, notifications sized for the link the app asks for. */
    public static byte[] iAlert3Structure(ITTLEPacket packet, Date now) {
        ITTiAlert3MutableSystemStructure settings = ITTiAlert3SystemStructure.recordWithData(new byte[220],
                (ITTiAlert3AdvertisingPacketInterface) packet, now).mutableClone();
        settings.setDeviceSettings(1, 1, 2, 3, false, false, true);
        settings.setNotificationPacketSize(settings.getProposedNotificationPacketSizeForMTU(512));
        byte[] structure = settings.getRecordData();
        System.arraycopy(ParserHelper.encodeLittleEndian32Bit((int) (now.getTime() / 1000)), 0, structure, 68, 4);
        return structure;
    }

    /** An iAlert3's primary service as it accepts a link: its structure (holding the value), sync timestamp and bulk data. */
    public static BluetoothGattService iAlert3Service(byte[] structure) {
        BluetoothGattService service = new BluetoothGattService(IALERT3_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int readWrite = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
        BluetoothGattCharacteristic structureCharacteristic = new BluetoothGattCharacteristic(SYSTEM_STRUCTURE, readWrite, 0);
        structureCharacteristic.setValue(structure);
        service.addCharacteristic(structureCharacteristic);
        service.addCharacteristic(new BluetoothGattCharacteristic(SYNC_TIMESTAMP, readWrite, 0));
        service.addCharacteristic(new BluetoothGattCharacteristic(BULK_DATA, readWrite | BluetoothGattCharacteristic.PROPERTY_INDICATE, 0));
        return service;
    }

    private static final UUID OPEN_SPACE = UUID.fromString("8C3BFF17-D143-40B5-85D2-86DDA1E2CB28");
    private static final UUID THRESHOLD_LOW = UUID.fromString("8C3BFF10-D143-40B5-85D2-86DDA1E2CB28");
    private static final UUID THRESHOLD_HIGH = UUID.fromString("8C3BFF11-D143-40B5-85D2-86DDA1E2CB28");

    /**
     * An iAlert2's service as it accepts a link: clear to send (notified), its counters, its open space (holding
     * onSensor), its tag and thresholds.
     */
    public static BluetoothGattService iAlert2Service(SensorOpenSpace onSensor) throws IOException {
        BluetoothGattService service = new BluetoothGattService(GattCallback.IALERT_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int readWrite = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
        service.addCharacteristic(new BluetoothGattCharacteristic(GattCallback.CTS_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0));
        BluetoothGattCharacteristic counters = new BluetoothGattCharacteristic(GattCallback.COUNTERS_UUID, readWrite, 0);
        counters.setValue(new byte[20]);
        service.addCharacteristic(counters);
        BluetoothGattCharacteristic openSpace = new BluetoothGattCharacteristic(OPEN_SPACE, readWrite, 0);
        openSpace.setValue(onSensor.serializeData());
        service.addCharacteristic(openSpace);
        for (UUID uuid : new UUID[]{TagWriteCallBack.TAG_UUID, THRESHOLD_LOW, THRESHOLD_HIGH}) {
            service.addCharacteristic(new BluetoothGattCharacteristic(uuid, readWrite, 0));
        }
        return service;
    }

    /** A touch event of this action, made now, as the screen hands it to a view. */
    public static MotionEvent touch(int action) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, 0f, 0f, 0);
    }

    /**
     * Stores a sensor's packet as the hub's scan callback does (UpdateDatabaseRunnable), seen at
     * the given time.
     */
    public static void store(String name, String address, byte[] advertising, byte[] response, long seen) {
        ITTLEPacket parsed = ITTLEPacket.generatePacket(name, address, advertising, response);
        parsed.setLastDiscovered(seen);
        LEPacket packet = LEPacket.generatePacket(parsed);
        packet.setTimestamp(seen);
        DBHelper.getInstance().updateAdvertisingPacket(name, seen, packet);
        if (packet instanceof AdvertisingPacket) {
            DBHelper.getInstance().addAdvPackAsByteArray(name, seen, address, advertising);
        }
    }

    /**
     * The singletons of the app as a newly started process has them: none yet. Robolectric keeps
     * static fields from one test to the next, with the threads and Bluetooth adapter of the earlier
     * test gone.
     */
    public static void freshProcess() {
        for (Class<?> type : new Class<?>[]{ApplicationHelper.class, ITTSensorManager.class, DBHelper.class,
                MqttConnection.class, IoTManager.class, RoutesManager.class, AwsSyncManager.class}) {
            set(type, "instance", null);
        }
        set(AwsSyncManager.class, "syncPeripheralThread", null);
        // the SDK's IoT manager and its message store (package-private classes)
        for (String type : new String[]{"ITTIoTManager", "ITTCoreDataController"}) {
            try {
                set(Class.forName("com.melvenia.iAlertAndroidSDK.ITTSensorManager." + type), "instance", null);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        set(KeyStoreController.class, "singleton", null);
        for (Class<?> type : new Class<?>[]{ScanScreenHelper.class, RouteDeviceSummary.class}) {
            set(type, "dbHelper", DBHelper.getInstance());
        }
    }

    /** For each test: a fresh process (freshProcess) and a fresh cloud stand-in that the app's settings point at, stopped after. */
    public static final class FreshCloud extends org.junit.rules.ExternalResource {
        public Cloud cloud;

        @Override
        protected void before() throws Throwable {
            freshProcess();
            cloud = Cloud.start();
        }

        @Override
        protected void after() {
            cloud.stop();
        }
    }

    /** Bluetooth on, and the location and Bluetooth permissions that the scan asks for allowed. */
    public static void bluetoothOnAndAllowed() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE);
    }

    /** The sensor manager as the main screen creates it (no network, so nothing is uploaded), with Bluetooth on. */
    public static void sensorManagerOffline() {
        BluetoothAdapter.getDefaultAdapter().enable();
        HandlerThread scanning = new HandlerThread("scanning");
        scanning.start();
        try {
            ApplicationHelper.getInstance().createSensorManager(App.context, ITTSensorManager.ITTIoTDataEnvironment.ITTProd,
                    scanning.getLooper(), "", new ITTSystemInfoAndUIDelegate() {
                        @Override
                        public void enableBluetooth() {
                        }

                        @Override
                        public boolean isNetworkReachable() {
                            return false;
                        }

                        @Override
                        public String getIPAddress() {
                            return ApplicationHelper.getIPAddress();
                        }
                    });
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static void set(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Asserts that the view with the id under root draws text among its texts. */
    public static void assertDraws(View root, int id, String text) {
        List<String> texts = drawnTexts(root.findViewById(id));
        assertTrue(root.getResources().getResourceEntryName(id) + " draws " + texts, texts.contains(text));
    }

    /** The texts a view draws. */
    public static List<String> drawnTexts(View view) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(view.getWidth(), 200), Math.max(view.getHeight(), 200),
                Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        ShadowCanvas shadow = shadowOf(canvas);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
            texts.add(shadow.getDrawnTextEvent(i).text);
        }
        return texts;
    }

    /** Waits up to 10 s for condition; the main looper's clock goes on with the wait, as screens hold results back for a while. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The user's data as the Register tab sends it to the running cloud; true when it signed the user up. */
    public static boolean signUp(String email, String password, String company) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(Cloud.current().url() + "api/v1/signup").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            JSONObject subscriptions = new JSONObject().put("productAlerts", false).put("veryLimitedNotificationsOfSales", false);
            connection.getOutputStream().write(new JSONObject().put("email", email).put("firstName", "Ann").put("lastName", "Lee")
                    .put("companyName", company).put("password", password).put("subscriptions", subscriptions).toString()
                    .getBytes(StandardCharsets.UTF_8));
            return connection.getResponseCode() == 200;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Logs in through MainActivity as a user does against the running cloud (Cloud.start()), signing the user up first
     * (company "Plant") unless done already: types the e-mail and password, taps log-in and lets the looper run until
     * MainActivity starts the hub; then the hub started with that intent, bound to BluetoothLeService as Android binds it.
     */
    public static AfterDrawerActivity logIn(String email, String password) {
        signUp(email, password, "Plant");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.usernameET)).setText(email);
        ((EditText) main.findViewById(R.id.passwordET)).setText(password);
        main.findViewById(R.id.sendloginbtn).performClick();
        Intent intent = started(AfterDrawerActivity.class);

        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), BluetoothLeService.class), service.onBind(null));
        AfterDrawerActivity activity = Robolectric.buildActivity(AfterDrawerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return activity;
    }

    /** Waits until the app starts an activity of the type and gives its intent; others started before it are passed over. */
    public static Intent started(Class<?> type) {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        waitUntil(() -> {
            Intent next;
            while ((next = application.peekNextStartedActivity()) != null
                    && (next.getComponent() == null || !type.getName().equals(next.getComponent().getClassName()))) {
                application.getNextStartedActivity();
            }
            return next != null;
        });
        return application.getNextStartedActivity();
    }

    /** The JSON that the running cloud stand-in answers to a GET of path, asked as the account. */
    public static JSONObject cloudGet(String path, String accountId) throws Exception {
        return cloudSend("GET", path, accountId, null);
    }

    /** Sends body (or nothing) to path of the running cloud stand-in as the account; its JSON answer. */
    public static JSONObject cloudSend(String method, String path, String accountId, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(Cloud.current().url() + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("accountid", accountId);
        if (body != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (java.io.InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * What MainActivity.startDrawer prepares (lists from the stored sensors, units, sync and routes managers), then
     * the intent it sends, with the account of the log-in, whose role (RoleActions) is given.
     */
    public static AfterDrawerActivity startAfterLogIn(String role) {
        ScanScreenHelper.initializeSalesAwardsData();
        HashMap<String, LEPacket> packets = new HashMap<>();
        HashMap<String, List<ITTPeripheral>> lists = DBHelper.getInstance().getAllDevicesInfo(packets);
        UnitsManager.setFftLength(UnitsManager.FFTLength.shortLength);
        ScanScreenHelper.getInstance();
        ScanScreenHelper.initializeListsWithData(lists, packets);
        new UnitsManager();
        AwsSyncManager.getInstance();
        RoutesManager.getInstance();
        MainActivity.Accounts[] accounts = {new MainActivity.Accounts(true, true, 1, role, "Plant", "1")};
        RoutesManager.setAccounts(accounts);

        // Android creates the service that the hub binds to in onStart and hands back its binder.
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), BluetoothLeService.class), service.onBind(null));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AfterDrawerActivity.class);
        intent.putExtra("accounts", accounts);
        AfterDrawerActivity activity = Robolectric.buildActivity(AfterDrawerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return activity;
    }
}
