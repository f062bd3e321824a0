package com.melvenia.charilaolaliotis.iAlert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvenia.charilaolaliotis.iAlert.dummy.SixBitConversion;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.GattCallback;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.TagWriteCallBack;
import com.melvenia.iAlert.equipactivities.SensorOpenSpace;
import com.melvenia.iAlert.equipactivities.SensorRegistrationActivity;
import com.melvenia.userdetails.KeyStoreController;
import com.norreria.iAlert.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * A new user registers sensors that the phone heard, from the hub's scan list, against the cloud stand-in: the
 * first to a new asset made with the form and placed in the hierarchy, the second to that asset.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationFromScanListTest {

    private static final String EMAIL = "ann@plant.example";
    private static final String PASSWORD = "Secret-1";

    @Rule
    public final Hub.FreshCloud fresh = new Hub.FreshCloud();

    @Before
    public void freshProcessWithCloudAndBluetooth() throws Exception {
        Hub.bluetoothOnAndAllowed();
    }

    @Test
    public void twoSensorsAreRegisteredToOneNewAsset() throws Exception {
        // two unregistered sensors that the phone's scan stored ten minutes ago: listed out of range
        long seen = System.currentTimeMillis() - 600000;
        Hub.store("C4BE84654321", "C4:BE:84:65:43:21", Hub.iAlert2Packet("PUMP 1      ", 25), new byte[0], seen);
        Hub.store("C4BE84654322", "C4:BE:84:65:43:22", Hub.iAlert2Packet("PUMP 2      ", 25), new byte[0], seen);
        AfterDrawerActivity hub = Hub.logIn(EMAIL, PASSWORD);
        String account = KeyStoreController.getKeyStore().getString("accountID", "");

        SensorRegistrationActivity registration = registerUpToTheAsset(hub, "PUMP 1", "PUMP A");
        Hub.registrationStep(registration, 510).findViewById(R.id.create_new_button).performClick();
        View form = Hub.registrationStep(registration, 512);
        ((EditText) Hub.formField(form, "Asset Train Name *")).setText("LINE 1");
        Hub.chooseEntry(Hub.formField(form, "Asset Train Orientation *"), "HORIZONTAL");
        Hub.chooseEntry(Hub.formField(form, "Line Frequency (Hz) *"), "50");
        Hub.chooseEntry(Hub.formField(form, "Mounting option"), "Magnetic");
        Hub.chooseEntry(Hub.formField(form, "Equipment Type *"), "Pump");
        for (String component : new String[]{"Intermediate Equipment", "Driver"}) {
            RecyclerView assets = form.findViewById(R.id.assets_list);
            for (int i = 0; i < assets.getChildCount(); i++) {
                if (component.equals(((TextView) assets.getChildAt(i).findViewById(R.id.asset_item_component_type)).getText().toString())) {
                    assets.getChildAt(i).performClick();
                }
            }
            idleFor(1000);
            choose(Hub.formField(form, "Equipment Type *"), 1);
        }
        // the driven asset, named after the train: without a name the step refuses to go on
        ((RecyclerView) form.findViewById(R.id.assets_list)).getChildAt(0).performClick();
        idleFor(1000);
        ((EditText) Hub.formField(form, "Asset Name *")).setText("");
        idleFor(2000);
        form.findViewById(R.id.next_button_screen512).performClick();
        idleFor(500);
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) refused.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.startsWith("Asset Name") && message.endsWith("is required"));
        refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(512, (int) registration.registrationSteps.get(registration.registrationSteps.size() - 1));
        ((EditText) Hub.formField(form, "Asset Name *")).setText("MAIN PUMP");
        idleFor(2000);
        form.findViewById(R.id.next_button_screen512).performClick();

        View place = Hub.registrationStep(registration, 610);
        idleFor(1000);
        ((Spinner) place.findViewById(R.id.spinner1_below_step6_title_screen61)).setSelection(0);
        idleFor(1000);
        // a new account has no plant yet: the user names a new plant, area and zone
        ((EditText) place.findViewById(R.id.otherchoice_spinner1_below_step6_title_screen61)).setText("NORTH PLANT");
        ((EditText) place.findViewById(R.id.otherchoice_spinner2_below_step6_title_screen61)).setText("PUMP HOUSE");
        ((EditText) place.findViewById(R.id.otherchoice_spinner3_below_step6_title_screen61)).setText("BAY 1");
        idleFor(1000);
        place.findViewById(R.id.next_button_screen61).performClick();
        View address = Hub.registrationStep(registration, 620);
        ((EditText) address.findViewById(R.id.address_below_step6_image_screen62)).setText("1 River Road");
        address.findViewById(R.id.save_button_screen62).performClick();
        assertEquals("The sensor is registered.",
                ((TextView) Hub.registrationStep(registration, 630).findViewById(R.id.title_below_step6_image_screen63)).getText().toString());
        Hub.registrationStep(registration, 630).findViewById(R.id.complete_button_screen63).performClick();
        // back from the sensor's dashboard to the scan list
        hub.onBackPressed();
        idleFor(1000);

        // the second sensor goes to the asset made for the first
        SensorRegistrationActivity second = registerUpToTheAsset(hub, "PUMP 2", "PUMP B");
        ListView assets = Hub.registrationStep(second, 510).findViewById(R.id.search_asset_list_step5_screen516);
        Hub.waitUntil(() -> assets.getCount() > 0);
        shadowOf(assets).performItemClick(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Hub.waitUntil(() -> second.registrationSteps.contains(630));

        JSONArray sensors = Hub.cloudGet("api/v1/account/sensors/byasset/list/" + account + "/-1/-1/-1", account).getJSONArray("data");
        assertEquals(2, sensors.length());
        assertEquals("MAIN PUMP", sensors.getJSONObject(0).getString("assetName"));
        assertEquals(sensors.getJSONObject(0).getString("assetID"), sensors.getJSONObject(1).getString("assetID"));
        // the mounting option chosen on the form for the first; the second, given an asset from the list, the default
        assertEquals("ITT_OPTION_SENSOR_MAGNETIC_MOUNT", Hub.cloudGet("api/v1/account/" + account + "/sensors/bymacaddress/C4BE84654321",
                account).getJSONObject("data").getString("mountingType"));
        assertEquals("ITT_OPTION_SENSOR_EPOXY_MOUNT", Hub.cloudGet("api/v1/account/" + account + "/sensors/bymacaddress/C4BE84654322",
                account).getJSONObject("data").getString("mountingType"));
        JSONObject hierarchy = Hub.cloudGet("api/v1/account/hierarchy/" + account, account).getJSONObject("data").getJSONObject("hierarchy");
        assertEquals("NORTH PLANT", hierarchy.getJSONArray("plants").getJSONObject(0).getString("label"));

        // the next log-in's scan list shows both registered
        Hub.freshProcess();
        Hub.logIn(EMAIL, PASSWORD);
        Hub.waitUntil(() -> ScanScreenHelper.getPeripheral("C4BE84654321").isSensorRegistered()
                && ScanScreenHelper.getPeripheral("C4BE84654322").isSensorRegistered());
    }

    /**
     * Taps the sensor in the scan list and registers it up to the choice of its asset (step 510): claimed, named
     * (the name written to the sensor, which is heard again before its settings are sent), positioned, oriented,
     * alarms from the sensor's thresholds.
     */
    private static SensorRegistrationActivity registerUpToTheAsset(AfterDrawerActivity hub, String tag, String newTag) throws Exception {
        String name = "C4BE8465432" + tag.charAt(5);
        Hub.waitUntil(() -> ScanScreenHelper.getPeripheral(name) != null && ScanScreenHelper.getPeripheral(name).isSensorUnregistered());
        Hub.open(hub, tag);
        SensorRegistrationActivity registration = Robolectric.buildActivity(SensorRegistrationActivity.class,
                Hub.started(SensorRegistrationActivity.class)).setup().get();
        Hub.registrationStep(registration, 0).findViewById(R.id.assign_button_screen0).performClick();
        Hub.registrationStep(registration, 1).findViewById(R.id.yes_button_screen1).performClick();
        Hub.registrationStep(registration, 3).findViewById(R.id.confirm_button_screen3).performClick();
        View naming = Hub.registrationStep(registration, 4);
        ((EditText) naming.findViewById(R.id.tag_below_step2_image)).setText(newTag);
        naming.findViewById(R.id.send_button_screen4).performClick();
        View position = Hub.registrationStep(registration, 51);
        ((Spinner) position.findViewById(R.id.spinner_below_step3_title_screen51)).setSelection(0);
        idleFor(500);
        position.findViewById(R.id.next_button_screen51).performClick();
        Hub.registrationStep(registration, 52).findViewById(R.id.next_button_screen52).performClick();
        Hub.registrationStep(registration, 109).findViewById(R.id.next_button_screen109).performClick();
        View thresholds = Hub.registrationStep(registration, 110);
        // the user is now by the sensor, which the scan hears again
        ScanFragmentTest.advertise(name, ScanScreenHelper.getPeripheral(name).getPacket().getiAlertAddress(), 0xFEA3,
                Hub.iAlert2Packet(String.format("%-12s", tag), 25));
        Hub.waitUntil(() -> ScanScreenHelper.getPeripheral(name).getLastdiscovered() > System.currentTimeMillis() - 60000);
        thresholds.findViewById(R.id.next_button_screen110).performClick();
        BluetoothGatt gatt = sensorAnswers(name);
        Hub.registrationStep(registration, 112).findViewById(R.id.assign_button_screen112).performClick();
        assertEquals(String.format("%-12s", newTag), SixBitConversion.decode(
                gatt.getService(GattCallback.IALERT_SERVICE_UUID).getCharacteristic(TagWriteCallBack.TAG_UUID).getValue()));
        Hub.registrationStep(registration, 510);
        return registration;
    }

    /**
     * The iAlert2 sensor as its radio answers the phone: it accepts the connection, offers its service, signals clear
     * to send, and answers reads of its counters and open space and writes of its settings.
     */
    private static BluetoothGatt sensorAnswers(String name) throws Exception {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ScanScreenHelper.getPeripheral(name).getPacket().getiAlertAddress());
        Hub.waitUntil(() -> !shadowOf(device).getBluetoothGatts().isEmpty());
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service = Hub.iAlert2Service(new SensorOpenSpace());
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(device.getAddress());
        idleFor(0);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, service.getCharacteristic(GattCallback.CTS_UUID));
        idleFor(0);
        return gatt;
    }

    private static void choose(View spinner, int position) {
        ((Spinner) spinner).setSelection(position);
        idleFor(500);
    }

    /** Lets the main looper run for the time (the form takes typed text after a pause). */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
