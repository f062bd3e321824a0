/*
 * Drives a manual FFT end to end in Robolectric: a stored sighting lets the sensor's diagnostics
 * screen open, a played advertisement marks the sensor as near, and a shadow GATT connection
 * answers two things. It answers the app's structure write, then its bulk-data request with a
 * header and a record cut into 240-byte notifications. The first test checks that the hub finishes
 * without the disconnection message and draws a three-series spectrum. The second uploads the FFT,
 * wipes the phone's copy, restarts the process and checks that the synced FFT draws point for
 * point as before. takeManualFft needs seen() and a log-in first, and graph() needs the see-graph
 * button to exist.
 */
package com.melvenia.charilaolaliotis.iAlert.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ObjectBox;
import com.melvenia.android.myapplication.shichartfragment.FFTFragment1;
import com.melvenia.charilaolaliotis.iAlert.AfterDrawerActivity;
import com.melvenia.charilaolaliotis.iAlert.Hub;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.ApplicationHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.ialert.sensor.model.ITTLEPacket;
import com.melvenia.ialert.sensor.model.ITTiAlert3AdvertisingPacketInterface;
import com.melvenia.ialert.sensor.model.ITTiAlert3SystemStructure;
import com.melvenia.ialert.sensor.model.ParserHelper;
import com.norreria.iAlert.R;
import com.rentavan.charts.DataAdapter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;

/**
 * An iAlert3's manual FFT, asked for with "new FFT" on the diagnostics screen of the hub: the sensor, played through
 * Robolectric's GATT (the played phone's radio, com.melvenia.phone.RadioGatt), takes the structure with the manual FFT
 * request, runs it, and sends the record; the hub closes the link once it has the FFT. A logged-in user's FFT goes to the
 * cloud (the stand-in), from which a fresh install gets it.
 */
@RunWith(RobolectricTestRunner.class)
public class ManualFftTest {

    /**
     * The same six bytes as ADDRESS, in reverse order and without separators.
     */
    private static final String NAME = "33110BCCBBAA";
    private static final String ADDRESS = "AA:BB:CC:00:11:33";
    /** Its advertisement: revision 19, tag PUMP 9, device type 8. */
    private static final byte[] ADVERTISING = new byte[20];
    /** A revision-19 record: the three axes' waveforms and spectra, then the timestamp, status words and structure. */
    private static final int RECORD_LENGTH = 49380;

    static {
        // ADVERTISING is reused for the stored sighting, the packets that structures are parsed
        // against and the played advertisement, so a change here reaches all three; bytes 1 to 9
        // take the tag in Hub.sixBit form and the untouched bytes stay zero.
        ADVERTISING[0] = 19;
        ADVERTISING[10] = 0x10;
        System.arraycopy(Hub.sixBit("PUMP 9      "), 0, ADVERTISING, 1, 9);
        ADVERTISING[17] = 8;
    }

    /**
     * A fresh cloud for each test; the second test reads the account it signs up from its
     * accounts.
     */
    @Rule
    public final Hub.FreshCloud fresh = new Hub.FreshCloud();
    /**
     * One instant per test dates the idle structure, the record's timestamp and the record_ts the
     * cloud is queried with, so all three agree to the second.
     */
    private final Date now = new Date();

    @Before
    public void bluetoothOnAndAllowed() {
        Hub.bluetoothOnAndAllowed();
    }

    @Test
    public void manualFftEndsWithTheSpectrumAndNoDisconnectionMessage() {
        // seen an hour ago: its screens open from what is stored, without a link
        seen();
        AfterDrawerActivity activity = Hub.startAfterLogIn();
        RecyclerView rows = takeManualFft(activity);
        String disconnected = activity.getString(R.string.bt_disconnected_but_not_completed_error);
        // Every shown dialog is searched for the disconnection text, because the error could show
        // as a dialog's message as well as a toast; dialogs without a standard message view pass
        // the null check untouched.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            assertFalse("the user is told: " + disconnected, message != null && disconnected.equals(message.getText().toString()));
        }
        assertNotEquals(disconnected, ShadowToast.getTextOfLatestToast());
        // Exactly one FFT record is stored under NAME, so the record was saved once and not
        // duplicated.
        assertEquals(1, ObjectBox.getAlliAlert3UIFFTRecords(NAME).size());
        FFTFragment1 spectrum = graph(rows);
        assertEquals(3, spectrum.getShinobiChart().getSeries().size());
        assertTrue(spectrum.getShinobiChart().getSeries().get(2).getDataAdapter().size() > 0);
    }

    /**
     * The manual FFT, taken by a logged-in user, goes up through the SDK's IoT manager; a fresh install (fresh process
     * and app data, same user and cloud) gets it with the sync after log-in, lists it in Diagnostics and draws its X
     * spectrum, its two peaks (one in each band) among it, as the first phone drew it.
     */
    @Test
    public void manualFftDrawsOnAFreshInstallAsOnThePhoneThatTookIt() throws Exception {
        Hub.signUp("ann@plant.example", "Secret-77", "Plant");
        String account = fresh.cloud.accounts.defaultAccountOf("ann@plant.example");
        // The sensor is created in the cloud under the account before any phone takes data from
        // it, and the sensorID it returns is what the later sync must attach to the peripheral.
        String sensorId = Hub.cloudSend("POST", "api/v1/account/sensors/create", account, new JSONObject().put("macAddress", NAME)
                .put("tag", "PUMP 9").put("type", 0).put("ownershipClaimed", true)).getJSONObject("data").getString("sensorID");
        seen();
        // The first phone's series 0, kept to compare point for point with the fresh install's.
        DataAdapter<?, ?> there = graph(takeManualFft(Hub.logIn("ann@plant.example", "Secret-77"))).getShinobiChart().getSeries()
                .get(0).getDataAdapter();
        // upload passes run 10 s apart on the phone's clock
        Hub.waitUntil(() -> {
            // Each check advances the main looper one second, so about ten checks cover one upload
            // pass; the record is looked up by the same seconds value the record carries at byte
            // 49152.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            try {
                return Hub.cloudGet("api/v1/account/sensors/ffttwf/" + account + "/" + sensorId + "/1?record_ts="
                        + now.getTime() / 1000, account).has("data");
            } catch (Exception e) {
                // A failed request fails the test with its cause instead of counting as not yet
                // uploaded.
                throw new AssertionError(e);
            }
        });

        // a fresh install: none of the sensor's data on the phone, which has heard it too
        DBHelper.getInstance().deleteAllIAlertInformation(NAME, ITTPeripheral.SensorType.iAlert3);
        Hub.freshProcess();
        // seen() again after the restart gives the fresh install the hour-old sighting it needs to
        // open the sensor's screens.
        seen();
        AfterDrawerActivity activity = Hub.logIn("ann@plant.example", "Secret-77");
        Hub.waitUntil(() -> {
            ITTPeripheral sensor = ScanScreenHelper.getPeripheral(NAME);
            // The sync counts as done once the peripheral carries the cloud's sensorID and is
            // neither syncable nor syncing.
            return sensor != null && sensorId.equals(sensor.getSensorID()) && !sensor.canSensorBeSynced() && !sensor.isSensorSyncing();
        });
        Hub.open(activity, "PUMP 9");
        // Choice 2 opens the diagnostics screen, as in takeManualFft.
        Hub.choose(activity, 2);
        RecyclerView rows = activity.findViewById(R.id.diagnostics_information_list);
        Hub.waitUntil(() -> rows.findViewById(R.id.see_graph_button) != null);
        DataAdapter<?, ?> here = graph(rows).getShinobiChart().getSeries().get(0).getDataAdapter();
        assertEquals(there.size(), here.size());
        int peaks = 0;
        for (int i = 0; i < there.size(); i++) {
            // X values must match to 1e-9 and Y values to 1e-6; a point counts as a peak when its
            // Y is above zero, and the record is zero but for two bins, so two peaks show that
            // both bands came through.
            assertEquals((Double) there.get(i).getX(), (Double) here.get(i).getX(), 1e-9);
            assertEquals((Double) there.get(i).getY(), (Double) here.get(i).getY(), 1e-6);
            peaks += (Double) there.get(i).getY() > 0 ? 1 : 0;
        }
        assertEquals(2, peaks);
    }

    /** The sensor (PUMP 9, an iAlert3 of revision 19) as the hub's scan stored it an hour ago. */
    private static void seen() {
        // The sighting is dated 3,600,000 ms, one hour, before now, with an all-zero 27-byte scan
        // response.
        Hub.store(NAME, ADDRESS, ADVERTISING, new byte[27], System.currentTimeMillis() - 3_600_000L);
    }

    /**
     * "New FFT" on the diagnostics screen of the sensor, by the sensor: it takes the structure asking for the manual FFT,
     * runs it and sends the record (all zero but X bin 100 of the low band, 100 Hz, and bin 1500 of the high band, 3000 Hz);
     * the screen's rows once the FFT is listed.
     */
    private RecyclerView takeManualFft(AfterDrawerActivity activity) {
        // The idle structure is built from the same packet and instant that the busy check below
        // parses with; it is what the service exposes at connection and what the structure is set
        // back to once the FFT has run.
        byte[] idle = Hub.iAlert3Structure(ITTLEPacket.generatePacket(NAME, ADDRESS, ADVERTISING, new byte[27]), now);

        Hub.open(activity, "PUMP 9");
        Hub.choose(activity, 2);
        RecyclerView rows = activity.findViewById(R.id.diagnostics_information_list);
        Hub.waitUntil(() -> rows.findViewById(R.id.download_new_fft_button) != null);
        // the user is by the sensor now, which the scan hears
        advertise(NAME, ADVERTISING);
        // The click waits until the scan's last-discovered time falls within the last 60 s, that
        // is until advertise() has reached the app.
        Hub.waitUntil(() -> ScanScreenHelper.getActivePeripheral().getPacket().getIttlePacket().getLastDiscovered()
                > System.currentTimeMillis() - 60000);
        rows.findViewById(R.id.download_new_fft_button).performClick();

        // The sensor accepts the link with its primary service.
        BluetoothGattService service = Hub.iAlert3Service(idle);
        BluetoothGattCharacteristic structure = service.getCharacteristic(Hub.SYSTEM_STRUCTURE);
        BluetoothGattCharacteristic bulk = service.getCharacteristic(Hub.BULK_DATA);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        // A GATT shows up in the shadow device's list once the app calls connectGatt; the first
        // one gets the service and the connection.
        Hub.waitUntil(() -> !shadowOf(device).getBluetoothGatts().isEmpty());
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // The service is added before the connection is reported, so it is there when the app
        // discovers services.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(ADDRESS);

        // The structure asking for the manual FFT is written; the sensor runs it and reports that it is no longer busy.
        Hub.waitUntil(() -> ITTiAlert3SystemStructure.recordWithData(structure.getValue(),
                (ITTiAlert3AdvertisingPacketInterface) ITTLEPacket.generatePacket(NAME, ADDRESS, ADVERTISING, new byte[27]), now)
                .isSensorBusy());
        Hub.pause();
        // Putting idle back means later reads of the structure show a sensor that is no longer
        // busy.
        structure.setValue(idle);
        indicate(gatt, bulk, Arrays.copyOf(idle, 10));

        // The manual FFT is asked for on the bulk data: a header, then the record.
        Hub.waitUntil(() -> bulk.getValue() != null && bulk.getValue().length == 6);
        // The app's 6-byte write on bulk data is awaited first so the header answers it; the
        // header is 8 bytes, byte 2 set to 1 and bytes 4 to 7 the record length 49380 in
        // little-endian.
        byte[] header = new byte[8];
        header[2] = 1;
        System.arraycopy(ParserHelper.encodeLittleEndian32Bit(RECORD_LENGTH), 0, header, 4, 4);
        indicate(gatt, bulk, header);
        // In the little-endian record the 16-bit value 1000 goes to byte 8192 + 2·100 = 8392 (X
        // bin 100 of the low band) and to 11392 + 2·1500 = 14392 (bin 1500 of the high band), and
        // the seconds timestamp goes to byte 49152; all else stays zero.
        ByteBuffer record = ByteBuffer.allocate(RECORD_LENGTH).order(ByteOrder.LITTLE_ENDIAN)
                .putShort(8192 + 2 * 100, (short) 1000).putShort(11392 + 2 * 1500, (short) 1000)
                .putInt(49152, (int) (now.getTime() / 1000));
        // 206 notifications: 205 full ones cover 49,200 bytes and Math.min cuts the last to 180;
        // each goes straight to the callback, with no pause between them as indicate() would add.
        for (int offset = 0; offset < RECORD_LENGTH; offset += 240) {
            bulk.setValue(Arrays.copyOfRange(record.array(), offset, Math.min(offset + 240, RECORD_LENGTH)));
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, bulk);
        }

        // The FFT is stored and selected; its graph shows the spectrum.
        Hub.waitUntil(() -> rows.findViewById(R.id.see_graph_button) != null);
        for (int i = 0; i < 20; i++) {
            Hub.pause();
        }
        return rows;
    }

    /** The FFT screen that the selected FFT's "see graph" opens, and its spectrum chart. */
    private static FFTFragment1 graph(RecyclerView rows) {
        rows.findViewById(R.id.see_graph_button).performClick();
        // Robolectric records the intent a click starts instead of opening the activity, so the
        // FFT screen is built here from the intent Hub.started hands back for FFTActivity.
        FFTActivity graph = Robolectric.buildActivity(FFTActivity.class, Hub.started(FFTActivity.class)).setup().get();
        Hub.pause();
        return (FFTFragment1) graph.getSupportFragmentManager().findFragmentById(R.id.ffftfragment1);
    }

    /** The sensor's advertisement (its name, then its packet under the iAlert service), handed to the app's scan callback. */
    private static void advertise(String name, byte[] packet) {
        // Waits until the app has registered a scan callback on its sensor manager's adapter; only
        // the first registered one gets the result.
        BluetoothAdapter adapter = ApplicationHelper.getInstance().getSensorManager().getBluetoothAdapter();
        Hub.waitUntil(() -> !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // Raw advertising data as length-type-value entries whose length counts the type byte and
        // what follows. First comes type 0x09 with the name (13 for the 12-character NAME). Then
        // comes type 0x16 service data, a 16-bit UUID written low byte first, with length 20 + 3 =
        // 23 for the packet.
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(name.length() + 1);
        record.write(0x09);
        record.write(name.getBytes(StandardCharsets.US_ASCII), 0, name.length());
        record.write(packet.length + 3);
        record.write(0x16);
        record.write(0xA3);
        record.write(0xFE);
        record.write(packet, 0, packet.length);
        // its scan response: 27 bytes under the second service
        record.write(30);
        record.write(0x16);
        record.write(0xA4);
        record.write(0xFE);
        record.write(new byte[27], 0, 27);
        // RSSI -60 and timestamp 0; ScanRecord.parseFromBytes turns the entries back into a name
        // and two service-data blocks.
        ScanResult result = new ScanResult(adapter.getRemoteDevice(ADDRESS), ScanRecord.parseFromBytes(record.toByteArray()), -60, 0);
        shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next()
                .onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
    }

    /** An indication of the sensor on the characteristic, as the radio hands it to the app. */
    private static void indicate(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        // The value is set before the callback because the two-argument onCharacteristicChanged
        // passes no value and the app must read it from the characteristic.
        characteristic.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
        Hub.pause();
    }
}
