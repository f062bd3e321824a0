/*
 * Tests that drive the hub under Robolectric: each test starts from a fresh process with Bluetooth
 * on and allowed, logs in through Hub.startAfterLogIn and then works on the running scan screen.
 * advertise builds a raw advertising record with advertisement and hands it, as a ScanResult, to
 * the one scan callback the app registered with the shadow LE scanner. The tests then read the
 * result back from the scan list rows, from DBHelper or ObjectBox, or from the names of live
 * threads, polling with Hub.waitUntil where the app finishes the work on other threads.
 */
package com.melvenia.charilaolaliotis.iAlert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ObjectBox;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.charparser.VrmsRecord;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3FFTTWFRecord;
import com.melvenia.ialert.sensor.model.ITTLEPacket;
import com.melvenia.userdetails.KeyStoreController;
import com.norreria.iAlert.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;

/** Sensors found by the Bluetooth LE scan reach the scan list of the hub. */
@RunWith(RobolectricTestRunner.class)
public class ScanFragmentTest {

    /**
     * Runs before every test, so no sensor, stored record or thread state carries over from an
     * earlier test.
     */
    @Before
    public void freshProcessWithBluetoothOnAndAllowed() {
        Hub.freshProcess();
        Hub.bluetoothOnAndAllowed();
    }

    /** The advertising record as the radio receives it: flags, complete local name, 16-bit service data. */
    static byte[] advertisement(String name, int serviceUuid16, byte[] serviceData) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each advertising structure is a length byte that counts the type byte plus its payload,
        // then the type, then the payload; the flags structure is 2 because its payload is one
        // byte.
        out.write(2); out.write(0x01); out.write(0x06);
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        // The name's length plus one for the type byte: a 12-character name such as "A1B2C3D4E5F6"
        // gives 13.
        out.write(nameBytes.length + 1); out.write(0x09); out.write(nameBytes, 0, nameBytes.length);
        // The service data length is the payload plus three, for the type byte and the two bytes
        // of the 16-bit UUID: 20 bytes of data give 23.
        out.write(serviceData.length + 3); out.write(0x16);
        // The 16-bit UUID goes low byte first, as the advertising format orders multi-byte fields.
        out.write(serviceUuid16 & 0xFF); out.write(serviceUuid16 >> 8);
        out.write(serviceData, 0, serviceData.length);
        return out.toByteArray();
    }

    /** Hands the advertisement to the scan callback that the app registered with the Bluetooth LE scanner. */
    static void advertise(String name, String address, int serviceUuid16, byte[] serviceData) {
        // Uses the same BluetoothAdapter the app's sensor manager holds, so the shadow scanner
        // seen here is the one the app registered with.
        BluetoothAdapter adapter = ApplicationHelper.getInstance().getSensorManager().getBluetoothAdapter();
        Set<ScanCallback> callbacks = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks();
        // Scanning starts some time after the hub opens, so this checks up to 200 times, pausing
        // between checks, for a registered callback before giving up.
        for (int wait = 0; wait < 200 && callbacks.isEmpty(); wait++) {
            Hub.pause();
            callbacks = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks();
        }
        // Exactly one callback must be registered; with none the app never started scanning, and
        // with more it would be unclear which one the scan screen owns.
        assertEquals(1, callbacks.size());
        // The result carries a signal strength of -60 and a timestamp of 0; the record is parsed
        // from the raw bytes, as the radio stack would do.
        ScanResult result = new ScanResult(adapter.getRemoteDevice(address),
                ScanRecord.parseFromBytes(advertisement(name, serviceUuid16, serviceData)), -60, 0);
        callbacks.iterator().next().onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
    }

    @Test
    public void advertisedSensorIsListedInRangeAndStored() {
        AfterDrawerActivity activity = Hub.startAfterLogIn();

        advertise("A1B2C3D4E5F6", "F6:E5:D4:C3:B2:A1", 0xFEA3, Hub.iAlert2Packet("PUMP 7      ", 25));

        View row = Hub.scanRow(activity, "PUMP 7");
        assertNotNull("the sensor is not in the scan list", row);
        assertEquals(activity.getString(R.string.ialert2), ((TextView) row.findViewById(R.id.sensorTypeLabel)).getText().toString());
        RecyclerView list = activity.findViewById(R.id.sensors_list);
        // Rows above the separator position belong to the in-range group, so a position below it
        // shows the freshly advertised sensor counted as in range.
        assertTrue("listed out of range", list.getChildAdapterPosition(row) < ScanScreenHelper.getSepPosition());

        // The packet is also stored under the advertised name, which here doubles as the sensor's
        // id, so the stored values can be read back by that name.
        VrmsRecord stored = DBHelper.getInstance().getAdvertisingPacketVrms("A1B2C3D4E5F6");
        assertEquals(25, stored.getTemperature());
        assertEquals(320, stored.getVrmsX());
    }

    /**
     * Pressure sensors advertise under their own service; packets without an address-like name or
     * with all bytes zero are dropped before they reach the list.
     */
    @Test
    public void pressureSensorIsListedAndInvalidAdvertisementsAreDropped() {
        AfterDrawerActivity activity = Hub.startAfterLogIn();
        byte[] pressure = new byte[20];
        pressure[0] = 1;
        System.arraycopy(Hub.sixBit("TANK 1      "), 0, pressure, 1, 9);
        pressure[17] = 16;

        // This name is not address-like, so the packet is dropped even though its service data is
        // a valid packet.
        advertise("PUMP-NEAR-01", "F6:E5:D4:C3:B2:A2", 0xFEA3, Hub.iAlert2Packet("PUMP 8      ", 25));
        // An address-like name but service data of only zero bytes, which is also dropped.
        advertise("A1B2C3D4E5F7", "F7:E5:D4:C3:B2:A1", 0xFEA3, new byte[20]);
        // This one arrives under a second 16-bit service UUID, with the tag packed by Hub.sixBit
        // into bytes 1 to 9 of the packet.
        advertise("B1B2C3D4E5F6", "F6:E5:D4:C3:B2:B1", 0xFE2B, pressure);

        View row = Hub.scanRow(activity, "TANK 1");
        assertNotNull("the pressure sensor is not in the scan list", row);
        assertEquals(activity.getString(R.string.pressure_type_label), ((TextView) row.findViewById(R.id.sensorTypeLabel)).getText().toString());
        // the two headers and the pressure sensor
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.sensors_list)).getAdapter().getItemCount());
    }

    /** The live threads with the name. */
    static int threads(String name) {
        // Counts threads by name over all threads the JVM reports, so it also sees threads the app
        // started on its own.
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (name.equals(thread.getName()) && thread.isAlive()) {
                count++;
            }
        }
        return count;
    }

    /** The scan screen taken off the hub stops the threads it started, and put back it starts them again. */
    @Test
    public void removedScanScreenStopsItsThreadsAndStartsThemWhenAddedBack() {
        AfterDrawerActivity activity = Hub.startAfterLogIn();
        FragmentManager fragments = activity.getSupportFragmentManager();
        Fragment scan = fragments.findFragmentById(R.id.content_frame);
        // Counts taken before removal, because other screens or earlier work may keep threads with
        // the same names alive.
        int apis = threads("APIs handling");
        int loading = threads("Peripheral data loading");

        fragments.beginTransaction().remove(scan).commitNow();
        // Threads end some time after the fragment is removed, so this waits until each count has
        // fallen by exactly one.
        Hub.waitUntil(() -> threads("APIs handling") == apis - 1 && threads("Peripheral data loading") == loading - 1);

        // After a synchronous re-add the counts are checked without waiting, so the fragment must
        // start both threads during its own add lifecycle.
        fragments.beginTransaction().add(R.id.content_frame, scan).commitNow();
        assertEquals(apis, threads("APIs handling"));
        assertEquals(loading, threads("Peripheral data loading"));
    }

    /**
     * An iAlert3 out of range whose stored FFTs (25 taken over Bluetooth, 5 from the account) have no
     * list records yet: opening it from the scan list makes list records of all 30.
     */
    @Test
    public void openedSensorGetsListRecordsOfAllItsStoredFfts() {
        String name = "C16622334455";
        byte[] advertising = new byte[20];
        advertising[0] = 10;
        System.arraycopy(Hub.sixBit("FAN 4       "), 0, advertising, 1, 9);
        advertising[17] = 8;
        byte[] response = new byte[27];
        // Stored an hour (3,600,000 ms) ago, so the sensor is listed out of range rather than as
        // just seen.
        Hub.store(name, "55:44:33:22:66:C1", advertising, response, System.currentTimeMillis() - 3_600_000L);
        // The same account id is given to the five FFTs saved from the account below, so they
        // belong to the account that is active.
        KeyStoreController.getKeyStore().setAccountPreferences("account-1", "Standard User", "Plant", 1);
        for (int i = 0; i < 30; i++) {
            iAlert3FFTTWFRecord fft = new iAlert3FFTTWFRecord();
            fft.setiAlertID(name);
            fft.setIttlePacket(ITTLEPacket.generatePacket(name, "55:44:33:22:66:C1", advertising, response));
            fft.setRecordData(new byte[0]);
            fft.setOrdering(1);
            fft.setFftRelationship("fft-" + i);
            // Timestamps are in seconds and the record date is the same moment in milliseconds,
            // one second apart for each FFT.
            fft.setTimestamp(1700000000L + i);
            fft.setiAlertRecordDate((1700000000L + i) * 1000);
            // The first 25 count as taken over Bluetooth and are saved that way; the other five
            // carry the account id and go through the account save path.
            fft.setRecordFromBLE(i < 25);
            if (i < 25) {
                ObjectBox.saveiAlert3FFTRecord(fft);
            } else {
                fft.setAccountID("account-1");
                ObjectBox.saveiAlert3FFTRecordFromAWS(fft, false, "account-1");
            }
        }
        // stored before the list records were kept
        ObjectBox.deleteiAlert3UIFFTRecords(name);
        AfterDrawerActivity activity = Hub.startAfterLogIn();

        Hub.open(activity, "FAN 4");

        // List records are made on another thread after the sensor is opened, so this polls until
        // all 30 of them, from both sources, exist.
        Hub.waitUntil(() -> ObjectBox.getAlliAlert3UIFFTRecords(name).size() == 30);
    }
}
