/*
 * Drives SensorRegistrationActivity under Robolectric against the Cloud server that the FreshCloud
 * rule provides. startRegistration writes a sensor to DBHelper as the scan would, supplies a bound
 * BluetoothLeService instance and opens the activity at a given step. Tests then click through
 * step pages located by stepView or Hub.registrationStep, idling the main looper after each click.
 * They check the step list, DBHelper's ownership and asset-ID rows, toasts, dialogs and what the
 * cloud lists afterwards. One test calls removeFromLists on an unstarted activity to pin how the
 * step list is cut back.
 */
package com.melvenia.iAlert.equipactivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.melvenia.charilaolaliotis.iAlert.Hub;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melvenia.charilaolaliotis.iAlert.AfterDrawerActivity;
import com.melvenia.charilaolaliotis.iAlert.MainActivity;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.BluetoothLeService;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;
import com.melvenia.userdetails.KeyStoreController;
import com.norreria.iAlert.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import cloud.Cloud;

/**
 * Registration of a sensor found unregistered, started as the scan screen starts it (step 0): assign to an asset,
 * claim it for the user's account and confirm; the claim goes to the sensor cloud (its stand-in, Cloud) and the
 * sensor ID it returns is stored with the sensor.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SensorRegistrationActivityTest {

    /**
     * The device address serves as both the sensor's name and its address in every DBHelper row
     * and intent extra, and as the macAddress in cloud calls.
     */
    private static final String DEVICE = "C4:BE:84:65:43:21";

    @Rule
    public final Hub.FreshCloud fresh = new Hub.FreshCloud();

    @Test
    public void claimingAnUnregisteredSensorSendsItToTheCloudAndStoresItsSensorID() throws Exception {
        // One account, account-1, is offered, so step 1's spinner starts with it selected.
        SensorRegistrationActivity activity = startRegistrationOfUnregisteredSensor(
                new MainActivity.Accounts(true, true, 1, "admin", "Plant North", "account-1"));
        DBHelper db = DBHelper.getInstance();

        View step0 = stepView(activity, 0);
        assertEquals(View.VISIBLE, step0.findViewById(R.id.register_step0_screen0).getVisibility());
        step0.findViewById(R.id.assign_button_screen0).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        View step1 = stepView(activity, 1);
        assertEquals(View.VISIBLE, step1.findViewById(R.id.register_step1_screen1).getVisibility());
        Spinner account = step1.findViewById(R.id.spinner_below_step5_title_screen1);
        // The spinner label joins the number 1 and the name given in the Accounts entry.
        assertEquals("1- Plant North", account.getSelectedItem());
        step1.findViewById(R.id.yes_button_screen1).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        View step3 = stepView(activity, 3);
        assertEquals("Plant North", ((TextView) step3.findViewById(R.id.title2_below_step1_image_screen3)).getText().toString());
        // The activity records the steps it showed: step 2 is never visited on this path.
        assertEquals(Arrays.asList(0, 1, 3), activity.registrationSteps);
        // The claim runs off the main thread, so the loop below polls rather than asserting at
        // once.
        step3.findViewById(R.id.confirm_button_screen3).performClick();

        List<String> stored = null;
        // It polls up to 100 times, sleeping 100 ms and idling the looper each time, about 10 s,
        // until the ownership row reads "2", the value startRegistration stores for a claimed
        // sensor. It rereads the asset IDs on each pass.
        for (int i = 0; i < 100 && (stored == null || !"2".equals(ownership(db))); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            stored = db.getSensorAssetIDs(DEVICE);
        }
        JSONObject listed = Hub.cloudGet("api/v1/account/account-1/sensors/list", "account-1").getJSONArray("data").getJSONObject(0);
        assertEquals(DEVICE, listed.getString("macAddress"));
        assertEquals("PUMP-9", listed.getString("tag").trim());
        assertTrue(listed.getBoolean("ownershipClaimed"));
        // The stored asset-ID row holds the ID the cloud gave the sensor, with an empty second
        // entry since no asset was chosen.
        assertEquals(Arrays.asList(listed.getString("id"), ""), stored);
        assertEquals("2", ownership(db));
    }

    /** A sensor that another account has claimed can't be claimed: the user is told so and leaves the registration. */
    @Test
    public void sensorClaimedByAnotherAccountIsRefused() throws Exception {
        // Account-2 claims the same MAC address in the cloud before account-1 starts registering
        // it.
        Hub.cloudSend("POST", "api/v1/account/sensors/create", "account-2",
                new JSONObject().put("accountID", "account-2").put("macAddress", DEVICE).put("tag", "PUMP-9").put("type", 0)
                        .put("ownershipClaimed", true));
        SensorRegistrationActivity activity = startRegistrationOfUnregisteredSensor(
                new MainActivity.Accounts(true, true, 1, "admin", "Plant North", "account-1"));
        stepView(activity, 0).findViewById(R.id.assign_button_screen0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        stepView(activity, 1).findViewById(R.id.yes_button_screen1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        stepView(activity, 3).findViewById(R.id.confirm_button_screen3).performClick();

        Hub.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.register_cloud_foreign),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // After the refusal, the local ownership row changes to 4, and account-1's cloud list
        // stays empty.
        Hub.waitUntil(() -> "4".equals(ownership(DBHelper.getInstance())));
        assertEquals(0, Hub.cloudGet("api/v1/account/account-1/sensors/list", "account-1").getJSONArray("data").length());

        // Dismissing the dialog with its positive button is what finishes the activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void claimIsRefusedUntilAnAccountIsChosen() {
        // With two accounts offered, the spinner starts without a selection.
        SensorRegistrationActivity activity = startRegistrationOfUnregisteredSensor(
                new MainActivity.Accounts(true, true, 1, "admin", "Plant North", "account-1"),
                new MainActivity.Accounts(false, false, 1, "viewer", "Plant South", "account-2"));
        stepView(activity, 0).findViewById(R.id.assign_button_screen0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        View step1 = stepView(activity, 1);
        Spinner account = step1.findViewById(R.id.spinner_below_step5_title_screen1);
        // The selected position equals the adapter's count, one past its last entry, so no listed
        // account is selected at start.
        assertEquals(account.getAdapter().getCount(), account.getSelectedItemPosition());
        step1.findViewById(R.id.yes_button_screen1).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Pressing yes without a choice shows the validation toast, keeps the step list at 0 and
        // 1, and leaves the claim setting unset.
        assertEquals(activity.getString(R.string.account_validation), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(0, 1), activity.registrationSteps);
        assertFalse(activity.commands.getSettings().isClaimed());
    }

    @Test
    public void stepListKeepsThePathTakenToEachStep() {
        // The activity is only constructed, never started, so removeFromLists is tested on its
        // list alone.
        SensorRegistrationActivity activity = new SensorRegistrationActivity();
        activity.registrationSteps.addAll(Arrays.asList(0, 1, 3, 4));
        // From 0, 1, 3, 4, moving from 1 to 3 drops only the 4 that followed 3.
        activity.removeFromLists(1, 3);
        assertEquals(Arrays.asList(0, 1, 3), activity.registrationSteps);
        // Moving from 3 to 6300 replaces the whole list with 6300, and from 6300 to 111 the list
        // then becomes 111 alone.
        activity.removeFromLists(3, 6300);
        assertEquals(Arrays.asList(6300), activity.registrationSteps);
        activity.removeFromLists(6300, 111);
        assertEquals(Arrays.asList(111), activity.registrationSteps);

        activity.registrationSteps.clear();
        activity.registrationSteps.addAll(Arrays.asList(510, 512, 513));
        // Among 510, 512 and 513, moving from 510 to 512 changes nothing, while moving from 510 to
        // 516 cuts the list back to 510.
        activity.removeFromLists(510, 512);
        assertEquals(Arrays.asList(510, 512, 513), activity.registrationSteps);
        activity.removeFromLists(510, 516);
        assertEquals(Arrays.asList(510), activity.registrationSteps);
    }

    /**
     * A claimed sensor put on a new asset (step 51000) of an account whose hierarchy shows no plants: the asset is
     * made at once, and the photo taken for it goes to it before the registration ends.
     */
    @Test
    public void newAssetOfAHierarchyWithoutPlantsGetsItsPhoto() throws Exception {
        JSONObject area = new JSONObject().put("label", "AREA").put("index", 1).put("nextChildIndex", 2)
                .put("zones", new JSONArray().put(new JSONObject().put("label", "ZONE").put("index", 1)));
        // The hierarchy has one plant holding one area holding one zone, with plants, areas and
        // zones all marked not visible.
        Hub.cloudSend("PUT", "api/v1/account/hierarchy/account-1", "account-1", new JSONObject().put("hierarchy", new JSONObject()
                .put("visibility", new JSONObject().put("plants", false).put("areas", false).put("zones", false))
                .put("nextChildIndex", 2).put("plants", new JSONArray().put(new JSONObject().put("label", "PLANT").put("index", 1)
                        .put("nextChildIndex", 2).put("areas", new JSONArray().put(area))))));
        // The sensor is created as claimed under account-1 with no asset, and its cloud sensor ID
        // is passed to startRegistration, which stores ownership 2 for it.
        String sensor = Hub.cloudSend("POST", "api/v1/account/sensors/create", "account-1", new JSONObject().put("accountID", "account-1")
                .put("macAddress", DEVICE).put("tag", "PUMP-9").put("type", 0).put("ownershipClaimed", true))
                .getJSONObject("data").getString("sensorID");
        // the asset forms as an earlier log-in left them
        KeyStoreController.getKeyStore().setPreference("assetDecisionTree",
                Hub.cloudGet("api/v2/assetdecisiontree", "account-1").getJSONObject("data").toString());
        // no hierarchy loaded yet, as in a new process: the step loads account-1's
        AssetSettings.setHierarchy(null);
        // the units as the log-in sets them: English, the default
        UnitsManager.setUnitsType(UnitsManager.UnitsType.ENGLISH);
        // External storage is marked mounted so the picked image can be written under DCIM and
        // read back.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SensorRegistrationActivity activity = startRegistration(51000, sensor,
                new MainActivity.Accounts(true, true, 1, "admin", "Plant North", "account-1"));

        // Choosing to create a new asset on step 51000 leads to the form page of step 51200.
        Hub.registrationStep(activity, 51000).findViewById(R.id.create_new_button).performClick();
        View form = Hub.registrationStep(activity, 51200);
        ((EditText) Hub.formField(form, "Asset Train Name *")).setText("LINE 1");
        Hub.chooseEntry(Hub.formField(form, "Asset Train Orientation *"), "HORIZONTAL");
        Hub.chooseEntry(Hub.formField(form, "Line Frequency (Hz) *"), "50");
        Hub.chooseEntry(Hub.formField(form, "Equipment Type *"), "Pump");
        ((EditText) Hub.formField(form, "Asset Name *")).setText("MAIN PUMP");
        RecyclerView components = form.findViewById(R.id.assets_list);
        // Every component row after the first is opened, its Equipment Type spinner is set to
        // entry 1, and the looper is given time. Row 0 is then reopened before the photo is added.
        for (int i = 1; i < components.getChildCount(); i++) {
            components.getChildAt(i).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            ((Spinner) Hub.formField(form, "Equipment Type *")).setSelection(1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        components.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // the photo of the new asset, picked from the gallery on the Photo row's page
        View photoRow = Hub.formField(form, "Photo");
        // The walk goes up the parent chain from the Photo field view to the first ancestor with a
        // click listener, which is the row that opens the photo page.
        while (!photoRow.hasOnClickListeners()) {
            photoRow = (View) photoRow.getParent();
        }
        photoRow.performClick();
        // The photo page runs as a second SensorRegistrationActivity built from the intent that
        // Hub.started returns for that class.
        SensorRegistrationActivity photo = Robolectric.buildActivity(SensorRegistrationActivity.class,
                Hub.started(SensorRegistrationActivity.class)).setup().get();
        Hub.registrationStep(photo, 51300).findViewById(R.id.add_photo_button_screen513).performClick();
        AlertDialog sources = (AlertDialog) ShadowDialog.getLatestDialog();
        // Entry 1 of the source list is chosen and confirmed, which must start the gallery picker.
        shadowOf(sources.getListView()).performItemClick(1);
        sources.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult pick;
        // Results requested for other activities are skipped until the one with ACTION_PICK_IMAGES
        // is found.
        while (!MediaStore.ACTION_PICK_IMAGES.equals((pick = shadowOf(photo).getNextStartedActivityForResult()).intent.getAction())) {
        }
        File picked = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "pump.jpg");
        picked.getParentFile().mkdirs();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 300 by 400 image is encoded as a real JPEG so the file holds decodable image data.
        ImageIO.write(new BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        Files.write(picked.toPath(), jpeg.toByteArray());
        // The picker's result is delivered to the photo page with the file's URI, then that page
        // is finished so the form resumes.
        shadowOf(photo).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        photo.finish();
        shadowOf(Looper.getMainLooper()).idle();

        form.findViewById(R.id.next_button_screen512).performClick();
        Hub.registrationStep(activity, 61000).findViewById(R.id.next_button_screen61).performClick();
        // Step 63000 appearing in the step list marks that the registration moved past the asset
        // and photo steps.
        Hub.waitUntil(() -> activity.registrationSteps.contains(63000));
        JSONArray assets = Hub.cloudGet("api/v1/account/assets/list/account-1/-1/-1/-1", "account-1").getJSONArray("data");
        assertEquals(1, assets.length());
        // The image endpoint of the single listed asset answering 200 shows the photo was uploaded
        // for it.
        HttpURLConnection image = (HttpURLConnection) new URL(Cloud.current().url() + "api/v1/account/account-1/assets/"
                + assets.getJSONObject(0).getString("id") + "/image").openConnection();
        image.setRequestProperty("accountid", "account-1");
        assertEquals(200, image.getResponseCode());
    }

    /** Stores an unregistered iAlert2 sensor as the scan does, signs in with these accounts and opens step 0. */
    private static SensorRegistrationActivity startRegistrationOfUnregisteredSensor(MainActivity.Accounts... accounts) {
        return startRegistration(0, null, accounts);
    }

    /**
     * Stores an iAlert2 sensor as the scan does, unregistered or (with its sensor ID) claimed without an asset, signs in
     * with these accounts and opens the step.
     */
    private static SensorRegistrationActivity startRegistration(int step, String sensorID, MainActivity.Accounts... accounts) {
        // The account ID and session token in the key store are what the activity's cloud calls
        // send.
        KeyStoreController.getKeyStore().setPreference("accountID", "account-1");
        KeyStoreController.getKeyStore().setPreference("sessionid", "Bearer: token-1");
        AfterDrawerActivity.accounts = accounts;
        DBHelper db = DBHelper.getInstance();
        long now = System.currentTimeMillis();
        byte[] advertising = iAlert2Advertising("PUMP-9");
        db.addAdvPackAsByteArray(DEVICE, now, DEVICE, advertising);
        db.updateAdvertisingPacket(DEVICE, now, LEPacket.generatePacket(DEVICE, DEVICE, advertising));
        // A null sensor ID stores ownership 1, an unregistered sensor. Otherwise the sensor's
        // asset-ID row gets the cloud ID with an empty asset, and ownership is set to 2.
        if (sensorID == null) {
            db.addSensorOwnership(DEVICE, 1);
        } else {
            db.addSensorAssetIDs(DEVICE, sensorID, "");
            db.addSensorOwnership(DEVICE, 2);
        }
        // The lists are built only after the DBHelper rows exist, and then this device is made the
        // active peripheral.
        ScanScreenHelper.initializeLists();
        ScanScreenHelper.setActivePeripheral(ScanScreenHelper.getPeripheral(DEVICE));

        // The service is created directly, and its binder is handed to any bindService call for
        // BluetoothLeService, so the activity binds to this instance.
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), BluetoothLeService.class), service.onBind(null));
        // The device and step extras choose the sensor and the page the activity opens on.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SensorRegistrationActivity.class)
                .putExtra("device", DEVICE).putExtra("step", step);
        SensorRegistrationActivity activity = Robolectric.buildActivity(SensorRegistrationActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Returns the first entry of the device's ownership row as a string, or null while the device
     * has no row.
     */
    private static String ownership(DBHelper db) {
        List<Integer> row = db.getAllSensorOwnerships().get(DEVICE);
        return row == null ? null : String.valueOf(row.get(0));
    }

    /** The view of the page the activity shows for this step. */
    private static View stepView(SensorRegistrationActivity activity, int step) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof RegistrationStepFragment && ((RegistrationStepFragment) fragment).stepNumber == step) {
                return fragment.getView();
            }
        }
        // The error lists the steps visited so far, which shows where the flow went instead.
        throw new AssertionError("no page for step " + step + " in " + activity.registrationSteps);
    }

    /** An iAlert2 advertising packet (device type 0) whose device ID bytes hold the tag in 6-bit characters. */
    private static byte[] iAlert2Advertising(String tag) {
        byte[] bytes = new byte[20];
        bytes[0] = 0x10;
        // The tag is left-aligned and padded with spaces to 12 characters; characters past the
        // twelfth are ignored.
        String padded = String.format("%-12s", tag);
        for (int k = 0; k < 12; k++) {
            // Only the low six bits of each code minus 32 are used, so characters from space (0)
            // to underscore (63) keep their value.
            int value = padded.charAt(k) - 32;
            for (int bit = 0; bit < 6; bit++) {
                int streamBit = k * 6 + bit;
                // Bits are packed low-first: character k's bit b is stream bit 6k+b, in byte 1
                // plus that bit divided by 8. For example, "U" at k=1 gives 85-32=53, bits 0, 2, 4
                // and 5, so it sets byte 1 bit 6 and byte 2 bits 0, 2 and 3. The 72 bits fill
                // bytes 1 through 9.
                if ((value >> bit & 1) == 1) bytes[1 + streamBit / 8] |= (byte) (1 << (streamBit % 8));
            }
        }
        bytes[15] = 90;
        bytes[16] = 66;
        return bytes;
    }
}
