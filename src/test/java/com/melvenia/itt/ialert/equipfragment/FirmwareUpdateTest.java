/*
 * Drives the app's firmware update and two equipment-screen settings end to end under Robolectric,
 * with a scripted sensor answering over the shadowed GATT. Sensor builds advertising records and
 * hands them to the app's scan callback, accepts the app's next GATT connection by index, and
 * wraps the app's callback in Radio. Radio forwards every callback on one background thread and
 * plays the sensor's side of each write. A written system structure with the start-bootloader
 * flag, followed by a disconnection, moves the sensor into bootloader mode, where Bootloader
 * checks framed commands and records each programmed row for comparison with the firmware asset.
 * The calls must follow the app: advertise, open the equipment screen, mark earlier connections as
 * unanswered, then answer.
 */
package com.melvenia.itt.ialert.equipfragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.melvenia.charilaolaliotis.iAlert.AfterDrawerActivity;
import com.melvenia.charilaolaliotis.iAlert.ApplicationHelper;
import com.melvenia.charilaolaliotis.iAlert.Hub;
import com.melvenia.charilaolaliotis.iAlert.ScanFragment;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.GattCallback;
import com.melvenia.iAlert.equipactivities.SensorOpenSpace;
import com.melvenia.ialert.sensor.model.ITTLEPacket;
import com.melvenia.ialert.sensor.model.ITTiAlert3AdvertisingPacketInterface;
import com.melvenia.ialert.sensor.model.ITTiAlert3SystemStructure;
import com.melvenia.userdetails.KeyStoreController;
import com.norreria.iAlert.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The firmware update as a user starts it from the equipment screen of an iAlert3: the sensor, played through
 * Robolectric's GATT, takes the start-bootloader structure, comes back advertising its bootloader and is sent the
 * shipped firmware file row by row.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {

    /**
     * The advertised name; record() writes it as the local name, and the packets parsed from the
     * advertising bytes use it too.
     */
    private static final String NAME = "C1B2C3D4E5F6";
    private static final String ADDRESS = "F6:E5:D4:C3:B2:C1";
    /**
     * The tag is padded to twelve characters wherever it is encoded, and it is the text of the
     * sensor's row in the scan list.
     */
    private static final String TAG = "PUMP 18";

    @Before
    public void freshProcessWithBluetoothOnAndAllowed() {
        Hub.freshProcess();
        Hub.bluetoothOnAndAllowed();
        // Set before any screen opens, so the equipment screen runs with this role.
        KeyStoreController.getKeyStore().setPreference("role", "Standard User");
    }

    @Test
    public void iAlert3AtRevision18IsUpdatedWithTheShippedFirmware() throws IOException {
        // The product byte becomes the last of the four bytes the bootloader accepts on entry, so
        // it must agree with this file.
        updateFromTheEquipmentScreen(new Sensor(18, 8, 0x01), "firmware_r_13.cyacd2");
    }

    @Test
    public void ohsAtRevision20IsUpdatedWithTheShippedFirmware() throws IOException {
        // Type 25 makes the sensor also offer the oil structure characteristic; product byte 3
        // ends the id the bootloader accepts.
        updateFromTheEquipmentScreen(new Sensor(20, 25, 0x03), "OHS/firmware_r_15.cyacd2");
    }

    @Test
    public void iAlert3AtTheNewestRevisionIsToldThereIsNoNewFirmware() {
        AfterDrawerActivity activity = Hub.startAfterLogIn();
        // At revision 19, choosing the update shows the no-update message instead of a
        // confirmation.
        new Sensor(19, 8, 0x01).advertise();
        shadowOf(openEquipment(activity, false)).performItemClick(position(activity, R.string.update_firmware));
        Hub.pause();
        // Hub.pause lets the app's posted work run, so the message is the latest dialog.
        AlertDialog message = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.no_update_firmware_literal),
                ((TextView) message.findViewById(android.R.id.message)).getText().toString());
    }

    /** An iAlert2's runtime settings open on the quiet threshold saved before: 1.5 is (1.5 + 1) * 200 on the bar. */
    @Test
    public void runtimeSettingsOpenOnTheSavedQuietThreshold() {
        AfterDrawerActivity activity = Hub.startAfterLogIn();
        DBHelper.getInstance().addRunningThreshold(NAME, 5, 1.5f);
        // A sensor of revision 5 and type 0, advertised with one service-data block from
        // Hub.iAlert2Packet under UUID 0xFEA3.
        new Sensor(5, 0, 0).scan(Sensor.record(new byte[][]{Hub.iAlert2Packet(String.format("%-12s", TAG), 25)}, 0xFEA3));
        shadowOf(openEquipment(activity, false)).performItemClick(position(activity, R.string.runtime_settings));
        Hub.pause();
        assertEquals(500, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
    }

    /** An iAlert2's new temperature offset goes to the sensor with the rest of the open space the app holds: its tag. */
    @Test
    public void temperatureOffsetIsWrittenWithTheSensorsTag() throws Exception {
        AfterDrawerActivity activity = Hub.startAfterLogIn();
        Sensor sensor = new Sensor(5, 0, 0);
        sensor.scan(Sensor.record(new byte[][]{Hub.iAlert2Packet(String.format("%-12s", TAG), 25)}, 0xFEA3));
        ListView equipment = openEquipment(activity, false);
        // The app's copy of the open space gets the tag, since the check below is that the write
        // carries it.
        ScanScreenHelper.getActivePeripheral().getSensorOpenSpace().tag = TAG;
        shadowOf(equipment).performItemClick(position(activity, R.string.temperature_offset));
        Hub.pause();
        View plus = activity.findViewById(R.id.temp_plus);
        // The plus button reacts to touch events, so a down and an up are dispatched instead of a
        // click.
        plus.dispatchTouchEvent(Hub.touch(MotionEvent.ACTION_DOWN));
        plus.dispatchTouchEvent(Hub.touch(MotionEvent.ACTION_UP));
        // All connections so far belong to the stopped download; the save's connection is the next
        // one.
        sensor.connectionsLeftUnanswered();
        // The save is a toolbar menu action; performIdentifierAction returns true when the item
        // was handled.
        assertTrue(((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu().performIdentifierAction(R.id.runtime_save, 0));

        // The service the sensor answers with, holding an open space with only the tag set.
        SensorOpenSpace onSensor = new SensorOpenSpace();
        onSensor.tag = TAG;
        BluetoothGattService service = Hub.iAlert2Service(onSensor);
        // Waits for the next GATT connection, counted past the ones already skipped.
        Hub.waitUntil(() -> shadowOf(sensor.device).getBluetoothGatts().size() > sensor.connections);
        BluetoothGatt gatt = shadowOf(sensor.device).getBluetoothGatts().get(sensor.connections);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(ADDRESS);
        // A change on the CTS characteristic goes straight to the app's callback; the test then
        // waits until a write has been made on this link.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, service.getCharacteristic(GattCallback.CTS_UUID));
        Hub.waitUntil(() -> shadowOf(gatt).getLatestWrittenBytes() != null);

        // The written bytes are deserialized into an open space that must carry the tag.
        assertEquals(TAG, new SensorOpenSpace().deSerializeData(shadowOf(gatt).getLatestWrittenBytes()).tag);
    }

    /**
     * "Update firmware" on the equipment screen, confirmed: the dialog follows the rows the bootloader takes, and
     * once it has left its bootloader the app goes back to the scan list.
     */
    private static void updateFromTheEquipmentScreen(Sensor sensor, String firmware) throws IOException {
        AfterDrawerActivity activity = Hub.startAfterLogIn();
        sensor.advertise();
        ListView equipment = openEquipment(activity, true);
        // Connections opened while the equipment screen loaded went unanswered; the update's
        // connections come after them.
        sensor.connectionsLeftUnanswered();

        shadowOf(equipment).performItemClick(position(activity, R.string.update_firmware));
        Hub.pause();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Hub.pause();
        Dialog progress = ShadowDialog.getLatestDialog();
        // The sensor first answers in application mode and waits for the restart request and
        // disconnection, then answers the next connection with its bootloader services; the order
        // follows the app's two connections.
        sensor.answerInApplicationMode();
        sensor.answerInBootloaderMode();
        // The progress dialog closes when the update ends either way, so the checks below tell
        // success from failure.
        Hub.waitUntil(() -> !progress.isShowing());

        // Success needs the exit command, every file row in order, and a full progress bar.
        assertTrue(sensor.bootloader.exited);
        assertEquals(rows(firmware), sensor.bootloader.rows);
        assertEquals(100, ((ProgressBar) progress.findViewById(R.id.connectprogressBar4)).getProgress());
        // no alert of a failure followed it, and the app is back on the scan list
        assertEquals(progress, ShadowDialog.getLatestDialog());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ScanFragment);
    }

    /**
     * The equipment list of the advertised sensor, one this phone has connected to before, as the scan list and the
     * drawer open it: the user leaves a suggested update for later and stops the download of its data.
     */
    private static ListView openEquipment(AfterDrawerActivity activity, boolean updateSuggested) {
        // An open space saved for the name makes the app treat the sensor as one it has connected
        // to before.
        DBHelper.getInstance().addOpenSpace(NAME, new SensorOpenSpace());
        Hub.scanRow(activity, TAG).performClick();
        Hub.pause();
        // When the app offers a suggested update first, its negative button leaves it for later.
        if (updateSuggested) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            Hub.pause();
        }
        // dialogButton stops the data download that the connection started.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogButton).performClick();
        // Twenty pauses give the app's chain of posted work time to settle before the drawer is
        // used.
        for (int i = 0; i < 20; i++) {
            Hub.pause();
        }
        // Drawer entry 3 opens the equipment screen; the assertion below names the fragment shown
        // instead when it does not.
        Hub.choose(activity, 3);
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue("the equipment screen is not shown: " + shown, shown instanceof EquipFragment);
        return shown.getView().findViewById(android.R.id.list);
    }

    /** The position of the equipment row that reads label. */
    private static int position(AfterDrawerActivity activity, int label) {
        // Walks rows from position 0 until one shows label's text; rowText asserts the position is
        // within the adapter, so a missing label fails the test instead of looping forever.
        ListView list = activity.findViewById(android.R.id.list);
        int position = 0;
        while (!activity.getString(label).equals(rowText(list, position))) {
            position++;
        }
        return position;
    }

    private static String rowText(ListView list, int position) {
        assertTrue("no update row on the equipment screen", position < list.getAdapter().getCount());
        // Rows are built through the adapter's getView, so rows off screen can be read; a row
        // without equiprowtext reads as null and never matches.
        TextView text = list.getAdapter().getView(position, null, list).findViewById(R.id.equiprowtext);
        return text == null ? null : text.getText().toString();
    }

    /** The address and data of each row of a firmware file that ships with the app. */
    private static List<String> rows(String asset) throws IOException {
        List<String> rows = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                RuntimeEnvironment.getApplication().getAssets().open(asset), StandardCharsets.US_ASCII))) {
            // Only lines starting with a colon are rows; the colon is dropped and the rest
            // uppercased so they compare with hex() output, which the bootloader builds from each
            // row's address bytes and data.
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (line.startsWith(":")) {
                    rows.add(line.substring(1).toUpperCase());
                }
            }
        }
        return rows;
    }

    /**
     * Two uppercase digits per byte; masking with 0xFF turns a negative byte such as -1 into 255,
     * printed as FF.
     */
    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02X", b & 0xFF));
        }
        return text.toString();
    }

    private static final UUID OHS_STRUCTURE = UUID.fromString("8C3BFF43-AA55-40B5-85D2-86DDA1E2CB28");
    private static final UUID OTA_SERVICE = UUID.fromString("00060000-f8ce-11e4-abf4-0002a5d5c51b");
    private static final UUID OTA_BOOTLOADER = UUID.fromString("00060001-f8ce-11e4-abf4-0002a5d5c51b");
    private static final UUID GENERIC_ATTRIBUTE = UUID.fromString("00001801-0000-1000-8000-00805f9b34fb");
    private static final UUID SERVICE_CHANGED = UUID.fromString("00002a05-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * The sensor on the far side of the radio: it advertises, answers with its system structure, restarts in its
     * bootloader once a structure with the start-bootloader request was written and the link is down, and then plays
     * the bootloader.
     */
    private static final class Sensor {
        /**
         * Twenty advertised bytes: revision at 0, the encoded tag in 1 to 9, the device type at
         * 17; the same array builds the packets from which written structures are parsed.
         */
        final byte[] advertising = new byte[20];
        final Bootloader bootloader;
        final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        /**
         * Set on the radio thread when a written structure asks for the bootloader, and read again
         * when the link goes down.
         */
        private volatile boolean restartRequested;
        /**
         * Becomes true only after a restart request and a disconnection; answerInApplicationMode
         * waits on it from the test thread, hence volatile.
         */
        private volatile boolean inBootloader;
        /**
         * Index, in the device's list of GATT connections, of the next one the sensor has not
         * answered.
         */
        private int connections;
        /**
         * One daemon thread, so callbacks keep their order and never keep the JVM alive after the
         * test.
         */
        private final ExecutorService air = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "radio");
            thread.setDaemon(true);
            return thread;
        });

        Sensor(int revision, int type, int product) {
            // The bootloader accepts entry only with these four bytes, the last being the product
            // byte.
            bootloader = new Bootloader(new byte[]{0x0A, 0x0B, 0x0C, (byte) product});
            advertising[0] = (byte) revision;
            System.arraycopy(Hub.sixBit(String.format("%-12s", TAG)), 0, advertising, 1, 9);
            advertising[10] = 0x10;
            advertising[16] = (byte) 150;
            advertising[17] = (byte) type;
            // Bonded, so the app sees a device paired before.
            shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        }

        /** The app's connections so far went unanswered (the download of its data that the user stopped). */
        void connectionsLeftUnanswered() {
            // Counts every connection opened so far as handled, so connect() takes the next one.
            connections = shadowOf(device).getBluetoothGatts().size();
        }

        void advertise() {
            // Two service-data blocks: the advertising bytes under 0xFEA3 and 27 zero bytes under
            // 0xFEA4.
            scan(record(new byte[][]{advertising, new byte[27]}, 0xFEA3, 0xFEA4));
        }

        /** Its structure as last synced now, notifications sized for the link the app asks for. */
        void answerInApplicationMode() {
            // Hub builds the primary service around a structure made from the current advertising
            // bytes and the present time.
            BluetoothGattService primary = Hub.iAlert3Service(
                    Hub.iAlert3Structure(ITTLEPacket.generatePacket(NAME, ADDRESS, advertising, new byte[27]), new Date()));
            // Only type 25 also gets the 28-byte oil structure, readable and writable.
            if (advertising[17] == 25) {
                BluetoothGattCharacteristic oilStructure = new BluetoothGattCharacteristic(OHS_STRUCTURE,
                        BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
                oilStructure.setValue(new byte[28]);
                primary.addCharacteristic(oilStructure);
            }
            connect(primary);
            // Blocks until the app has written a restart request and dropped the link.
            Hub.waitUntil(() -> inBootloader);
            // in its bootloader it advertises its name alone, seen once the app scans again
            scan(record(new byte[0][]));
        }

        void answerInBootloaderMode() {
            // The bootloader offers the OTA service with its command characteristic, and the
            // generic attribute service with service changed; each characteristic carries a client
            // config descriptor that starts disabled.
            BluetoothGattService ota = new BluetoothGattService(OTA_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic bootloaderCharacteristic = new BluetoothGattCharacteristic(OTA_BOOTLOADER,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            bootloaderCharacteristic.addDescriptor(clientConfig());
            ota.addCharacteristic(bootloaderCharacteristic);
            BluetoothGattService generic = new BluetoothGattService(GENERIC_ATTRIBUTE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic serviceChanged = new BluetoothGattCharacteristic(SERVICE_CHANGED,
                    BluetoothGattCharacteristic.PROPERTY_INDICATE, 0);
            serviceChanged.addDescriptor(clientConfig());
            generic.addCharacteristic(serviceChanged);
            connect(ota, generic);
        }

        /**
         * Starts disabled: Radio sends bootloader answers only once the app has written the enable
         * value here.
         */
        private static BluetoothGattDescriptor clientConfig() {
            BluetoothGattDescriptor descriptor = new BluetoothGattDescriptor(CLIENT_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            return descriptor;
        }

        /** Waits for the app's next connection and accepts it with these services. */
        private void connect(BluetoothGattService... services) {
            // Blocks until the app opens a connection beyond those handled, then takes it and
            // advances the index.
            Hub.waitUntil(() -> shadowOf(device).getBluetoothGatts().size() > connections);
            BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(connections++);
            for (BluetoothGattService service : services) {
                shadowOf(gatt).addDiscoverableService(service);
            }
            // The app's callback is wrapped before the connection is reported, so every callback
            // on this link, the connection included, passes through Radio.
            shadowOf(gatt).setGattCallback(new Radio(shadowOf(gatt).getGattCallback()));
            shadowOf(gatt).notifyConnection(ADDRESS);
        }

        /**
         * What the app's GATT callback is told, with the sensor's side of each write: as on a phone, the callbacks come
         * in order on a thread of their own, after the call that caused them has returned.
         */
        private final class Radio extends BluetoothGattCallback {
            private final BluetoothGattCallback app;
            private boolean disconnected;

            Radio(BluetoothGattCallback app) {
                this.app = app;
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                // The value is read now, on the writing call, rather than in the task, which runs
                // later.
                byte[] written = characteristic.getValue();
                air.execute(() -> {
                    // The app hears its write completed before the sensor acts on it, and the
                    // single radio thread keeps that order.
                    app.onCharacteristicWrite(gatt, characteristic, status);
                    if (characteristic.getUuid().equals(Hub.SYSTEM_STRUCTURE)) {
                        ITTLEPacket packet = ITTLEPacket.generatePacket(NAME, ADDRESS, advertising, new byte[27]);
                        // The |= keeps an earlier request, so once set the flag stays set.
                        restartRequested |= ITTiAlert3SystemStructure.recordWithData(written,
                                (ITTiAlert3AdvertisingPacketInterface) packet, new Date()).getCommandQueue().getStartBootloader();
                    } else if (characteristic.getUuid().equals(OTA_BOOTLOADER)) {
                        byte[] answer = bootloader.answer(written);
                        BluetoothGattDescriptor config = characteristic.getDescriptor(CLIENT_CONFIG);
                        // An answer goes back only when there is one (the exit command has none)
                        // and notifications were enabled on the descriptor.
                        if (answer != null && Arrays.equals(config.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                            characteristic.setValue(answer);
                            app.onCharacteristicChanged(gatt, characteristic);
                        }
                    }
                });
            }

            /** A link that is already going down reports its disconnection once. */
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                // Once a disconnection was seen, later state changes on this link are dropped.
                if (!disconnected) {
                    disconnected = newState == BluetoothProfile.STATE_DISCONNECTED;
                    // The app hears the state change first; the restart is then judged on the
                    // radio thread, after any queued write that requested it.
                    air.execute(() -> {
                        app.onConnectionStateChange(gatt, status, newState);
                        // with the link down, a restart the app asked for takes it to its bootloader
                        inBootloader |= disconnected && restartRequested;
                    });
                }
            }

            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                air.execute(() -> app.onMtuChanged(gatt, mtu, status));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                air.execute(() -> app.onServicesDiscovered(gatt, status));
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                air.execute(() -> app.onCharacteristicRead(gatt, characteristic, status));
            }

            @Override
            public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                air.execute(() -> app.onDescriptorRead(gatt, descriptor, status));
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                air.execute(() -> app.onDescriptorWrite(gatt, descriptor, status));
            }
        }

        /** Flags, the complete local name, then each service data block under its 16-bit UUID. */
        private static byte[] record(byte[][] serviceData, int... uuids) {
            // Each structure is length, type, data: 2, 0x01, 0x06 for the flags.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(2);
            out.write(0x01);
            out.write(0x06);
            byte[] name = NAME.getBytes(StandardCharsets.US_ASCII);
            // The length byte counts the type byte too: twelve characters give 13.
            out.write(name.length + 1);
            out.write(0x09);
            out.write(name, 0, name.length);
            for (int i = 0; i < serviceData.length; i++) {
                // Each block's length counts the type and both UUID bytes, so a 20-byte block
                // gives 23; the UUID goes low byte first, so 0xFEA3 is written A3 FE. uuids needs
                // one entry per block, and no blocks leave only flags and name.
                out.write(serviceData[i].length + 3);
                out.write(0x16);
                out.write(uuids[i] & 0xFF);
                out.write(uuids[i] >> 8);
                out.write(serviceData[i], 0, serviceData[i].length);
            }
            return out.toByteArray();
        }

        /** Hands the advertisement to the scan callback that the app registered. */
        private void scan(byte[] record) {
            BluetoothAdapter adapter = ApplicationHelper.getInstance().getSensorManager().getBluetoothAdapter();
            // Waits for the app to register a scan callback, then delivers one result, RSSI -60,
            // to the first callback in the set.
            Hub.waitUntil(() -> !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
            Set<ScanCallback> callbacks = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks();
            ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -60, 0);
            callbacks.iterator().next().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /**
     * A bootloader as the app's OTA classes talk to it: a command is [1, code, length (2 bytes, low first), data,
     * checksum (2 bytes), 23], the checksum the 16-bit two's complement of the sum of the bytes before it; its answer
     * has the same frame with a status (0 for success) in place of the code.
     */
    static final class Bootloader {
        /**
         * The id answered on a successful entry.
         */
        static final byte[] SILICON_ID = {0x4B, 0x3C, 0x2D, 0x1E};
        static final int STATUS_SUCCESS = 0;
        static final int STATUS_ERROR_CHECKSUM = 0x08;
        static final int STATUS_ERROR_DATA = 0x0A;
        static final int STATUS_ERROR_COMMAND = 0x0B;
        /** Each programmed row as the file writes it: its address (4 bytes, low first) and its data, in hex. */
        final List<String> rows = new ArrayList<>();
        /**
         * Row parts collect here until the programming command completes the row.
         */
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
        private boolean entered;
        /**
         * The application range the app announces; every programmed row must fall inside it for
         * the verify answer to be 1.
         */
        private long applicationStart;
        private long applicationLength;
        /**
         * Starts true and can only turn false.
         */
        private boolean rowsInApplication = true;
        /**
         * Set on the radio thread and read on the test thread.
         */
        volatile boolean exited;
        private final byte[] productId;

        Bootloader(byte[] productId) {
            this.productId = productId;
        }

        byte[] answer(byte[] command) {
            // The data length comes from bytes 2 and 3, low first: 0x10, 0x01 give 272, so the
            // whole command must be 279 bytes.
            int length = (command[2] & 0xFF) | (command[3] & 0xFF) << 8;
            if (command.length != length + 7 || command[0] != 1 || command[command.length - 1] != 23) {
                return frame(STATUS_ERROR_DATA, new byte[0]);
            }
            // The checksum covers header and data; a malformed frame is answered before any
            // command runs.
            if (sum(command, length + 4) != ((command[length + 4] & 0xFF) | (command[length + 5] & 0xFF) << 8)) {
                return frame(STATUS_ERROR_CHECKSUM, new byte[0]);
            }
            byte[] data = Arrays.copyOfRange(command, 4, 4 + length);
            switch (command[1]) {
                case 56:
                    // Entry succeeds only when the first four data bytes equal the product id;
                    // later commands still run without it, but verify then reports failure.
                    entered = Arrays.equals(Arrays.copyOfRange(data, 0, 4), productId);
                    // its silicon id, silicon revision and bootloader version
                    return entered ? frame(STATUS_SUCCESS, new byte[]{SILICON_ID[0], SILICON_ID[1], SILICON_ID[2], SILICON_ID[3], 0, 1, 0, 0})
                            : frame(STATUS_ERROR_DATA, new byte[0]);
                case 76:
                    // Start and length are read little-endian from data offsets 1 and 5.
                    applicationStart = littleEndian(data, 1);
                    applicationLength = littleEndian(data, 5);
                    return frame(STATUS_SUCCESS, new byte[0]);
                case 55:
                    // A data part is appended without checks.
                    pending.write(data, 0, data.length);
                    return frame(STATUS_SUCCESS, new byte[0]);
                case 73:
                    // The final part starts at data offset 8, after the address (0 to 3) and CRC
                    // (4 to 7); the buffer is reset before the check, so a rejected row leaves
                    // nothing behind.
                    pending.write(data, 8, data.length - 8);
                    byte[] row = pending.toByteArray();
                    pending.reset();
                    if (crc32c(row) != littleEndian(data, 4)) {
                        return frame(STATUS_ERROR_CHECKSUM, new byte[0]);
                    }
                    long address = littleEndian(data, 0);
                    // A 512-byte row at 0x1000 fits a range starting at 0x1000 of length 0x8000,
                    // since 0x1200 ≤ 0x9000.
                    rowsInApplication &= address >= applicationStart && address + row.length <= applicationStart + applicationLength;
                    // Recorded as the four address bytes as sent, then the row, in hex, matching a
                    // file line.
                    rows.add(hex(Arrays.copyOfRange(data, 0, 4)) + hex(row));
                    return frame(STATUS_SUCCESS, new byte[0]);
                case 49:
                    // The verify answer is 1 only if entry succeeded, every row fell inside the
                    // application range and at least one row came.
                    return frame(STATUS_SUCCESS, new byte[]{(byte) (entered && rowsInApplication && !rows.isEmpty() ? 1 : 0)});
                case 59:
                    // it leaves for the new application at once; the app reads the write's status
                    exited = true;
                    // No answer: with null, Radio sends no notification.
                    return null;
                default:
                    // Any other code gets the command error.
                    return frame(STATUS_ERROR_COMMAND, new byte[0]);
            }
        }

        /**
         * Builds an answer with the status in the code's place; status 0 with no data gives 1, 0,
         * 0, 0, then the checksum of sum 1, that is 0xFFFF as FF FF, then 23.
         */
        private static byte[] frame(int status, byte[] data) {
            byte[] answer = new byte[data.length + 7];
            answer[0] = 1;
            answer[1] = (byte) status;
            answer[2] = (byte) data.length;
            answer[3] = (byte) (data.length >> 8);
            System.arraycopy(data, 0, answer, 4, data.length);
            int checksum = sum(answer, data.length + 4);
            answer[data.length + 4] = (byte) checksum;
            answer[data.length + 5] = (byte) (checksum >> 8);
            answer[data.length + 6] = 23;
            return answer;
        }

        private static int sum(byte[] bytes, int length) {
            int sum = 0;
            for (int i = 0; i < length; i++) {
                sum += bytes[i] & 0xFF;
            }
            // The two's complement of the sum, kept to 16 bits: a sum of 1 gives 0xFFFF.
            return -sum & 0xFFFF;
        }

        /**
         * Four bytes from offset, low first: 00 10 00 00 gives 0x1000.
         */
        private static long littleEndian(byte[] bytes, int offset) {
            return (bytes[offset] & 0xFFL) | (bytes[offset + 1] & 0xFFL) << 8 | (bytes[offset + 2] & 0xFFL) << 16
                    | (bytes[offset + 3] & 0xFFL) << 24;
        }

        /** CRC-32C (Castagnoli, reflected), as the bootloader checks each row. */
        private static long crc32c(byte[] bytes) {
            // Bitwise, one byte at a time with the reflected polynomial; the register starts all
            // ones and the result is inverted.
            long crc = 0xFFFFFFFFL;
            for (byte b : bytes) {
                crc ^= b & 0xFF;
                for (int bit = 0; bit < 8; bit++) {
                    crc = (crc & 1) != 0 ? crc >>> 1 ^ 0x82F63B78L : crc >>> 1;
                }
            }
            return ~crc & 0xFFFFFFFFL;
        }
    }
}
