/*
 * Tests of the asset-train screen reached from a registered sensor's dashboard, each starting from
 * the fresh cloud that the rule supplies. registeredPump first writes a plant hierarchy, a train,
 * its assets and a sensor to the cloud through Hub.cloudSend, and stores the sensor's advertising
 * locally so the hub lists it; it also fills the pump field that later steps read. Each test then
 * logs in, and equipmentInformation, editEquipmentDetails, row and photoRow walk the UI, building
 * each activity that a tap starts from the intent Hub.started reports, because Robolectric does
 * not launch it. Outcomes are checked against the cloud, through Hub.cloudGet or a direct image
 * request, and against files kept on the phone, polling with Hub.waitUntil.
 */
package com.melvenia.charilaolaliotis.iAlert.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import cloud.Cloud;

import com.melvenia.charilaolaliotis.iAlert.AfterDrawerActivity;
import com.melvenia.charilaolaliotis.iAlert.Hub;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.iAlert.equipactivities.SensorRegistrationActivity;
import com.norreria.iAlert.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

/** "Edit equipment details" of a registered sensor: the asset-train screen, after a log-in against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AssetTrainScreenActivityTest {

    private static final String EMAIL = "ann@plant.example";
    private static final String PASSWORD = "Pump-station-7";
    /**
     * The sensor's MAC address without separators; registeredPump stores its advertising under
     * this id with the colon-separated form of the same bytes.
     */
    private static final String SENSOR = "C4BE84654321";

    /**
     * A new rule instance per test, so each test signs up against an empty cloud; registeredPump
     * reads the created account through fresh.cloud.
     */
    @Rule
    public final Hub.FreshCloud fresh = new Hub.FreshCloud();

    /** The main pump's asset id, once registeredPump made it. */
    private String pump;

    @Test
    public void editEquipmentDetailsSavesARenamedTrain() throws Exception {
        String account = registeredPump(true, "BAY 1");
        AfterDrawerActivity hub = Hub.logIn(EMAIL, PASSWORD);
        AbsListView menu = equipmentInformation(hub);
        AssetTrainScreenActivity screen = editEquipmentDetails(hub, menu).get();
        EditText name = (EditText) field(screen.getWindow().getDecorView(), "Asset Train Name *");
        assertEquals("LINE 1", name.getText().toString());
        name.setText("LINE 2");
        // Lets the screen react to the edit, which is what makes the save action appear; the next
        // line checks that it did.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(((Toolbar) screen.findViewById(androidx.appcompat.R.id.action_bar)).getMenu().findItem(R.id.action_save).isVisible());
        shadowOf(screen).clickMenuItem(R.id.action_save);

        // The save reaches the cloud on another thread, so this polls until the train's first
        // entry carries the new name; JSON or connection errors are rethrown as an AssertionError.
        Hub.waitUntil(() -> {
            try {
                return "LINE 2".equals(Hub.cloudGet("api/v2/asset-trains", account).getJSONObject("data").getJSONArray("content")
                        .getJSONObject(0).getString("assetTrainName"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        // opened a second time (the trains and assets are loaded by now), the screen shows the new name
        screen.finish();
        // Reuses the same dashboard menu; the screen built now must read its name from the saved
        // state rather than from the first load.
        AssetTrainScreenActivity again = editEquipmentDetails(hub, menu).get();
        assertEquals("LINE 2", ((EditText) field(again.getWindow().getDecorView(), "Asset Train Name *")).getText().toString());
    }

    @Test
    public void hierarchyLocationOpensOnTheTrainsPlaceAndSavesAnotherZone() throws Exception {
        // Two zones, so the third spinner offers BAY 1 at position 0 and BAY 2 at position 1.
        String account = registeredPump(true, "BAY 1", "BAY 2");
        AfterDrawerActivity hub = Hub.logIn(EMAIL, PASSWORD);
        AbsListView menu = equipmentInformation(hub);
        SensorRegistrationActivity location = hierarchyLocation(editEquipmentDetails(hub, menu).get());
        // The page of the hierarchy step inside the registration activity, looked up by its step
        // number.
        View place = Hub.registrationPage(location, 610000);
        assertEquals("NORTH PLANT", selected(place, R.id.spinner1_below_step6_title_screen61));
        assertEquals("PUMP HOUSE", selected(place, R.id.spinner2_below_step6_title_screen61));
        assertEquals("BAY 1", selected(place, R.id.spinner3_below_step6_title_screen61));

        ((Spinner) place.findViewById(R.id.spinner3_below_step6_title_screen61)).setSelection(1);
        // Gives the selection listener time to run, since the save button only shows once the
        // chosen place differs from the train's.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // the save of the action bar, shown once the place differs from the train's
        location.findViewById(R.id.action_save).performClick();
        // The save is done once the activity's step list contains 630000; only then are the cloud
        // values read.
        Hub.waitUntil(() -> location.registrationSteps.contains(630000));
        JSONObject train = Hub.cloudGet("api/v2/asset-trains", account).getJSONObject("data").getJSONArray("content").getJSONObject(0);
        // BAY 2 was written with index 2 (its position plus one), so the saved train's zone is 2.
        assertEquals(2, train.getInt("zone"));
        // Each asset of the train must move along with it; the message names the asset that
        // failed.
        JSONArray assets = Hub.cloudGet("api/v1/account/assets/list/" + account + "/-1/-1/-1", account).getJSONArray("data");
        for (int i = 0; i < assets.length(); i++) {
            assertEquals(assets.getJSONObject(i).toString(), 2, assets.getJSONObject(i).getInt("zone"));
        }

        location.finish();
        SensorRegistrationActivity reopened = hierarchyLocation(editEquipmentDetails(hub, menu).get());
        // Reopening from the menu must show the saved zone, so the place is read back from what
        // was saved.
        assertEquals("BAY 2", selected(Hub.registrationPage(reopened, 610000), R.id.spinner3_below_step6_title_screen61));
    }

    /**
     * A sensor registered to the main pump (its id in pump) of train LINE 1 (main pump, the coupling if asked, motor) in
     * NORTH PLANT / PUMP HOUSE / the first of the zones, as the registration leaves them in the cloud; the account's id.
     */
    private String registeredPump(boolean coupling, String... zones) throws Exception {
        // Signs up through the hub first, so the cloud has the user and a default account to write
        // the rest under.
        Hub.signUp(EMAIL, PASSWORD, "North Plant");
        String account = fresh.cloud.accounts.defaultAccountOf(EMAIL);
        JSONArray zoneList = new JSONArray();
        for (String zone : zones) {
            // Zone indexes follow list order starting at 1, so "BAY 1" gets 1 and "BAY 2" gets 2.
            zoneList.put(new JSONObject().put("label", zone).put("index", zoneList.length() + 1));
        }
        // nextChildIndex is one past the last zone index: with two zones it is 3.
        JSONObject area = new JSONObject().put("label", "PUMP HOUSE").put("index", 1).put("nextChildIndex", zones.length + 1).put("zones", zoneList);
        JSONObject plant = new JSONObject().put("label", "NORTH PLANT").put("index", 1).put("nextChildIndex", 2).put("areas", new JSONArray().put(area));
        Hub.cloudSend("PUT", "api/v1/account/hierarchy/" + account, account, new JSONObject().put("hierarchy", new JSONObject()
                .put("nextChildIndex", 2).put("plants", new JSONArray().put(plant))
                .put("visibility", new JSONObject().put("plants", true).put("areas", true).put("zones", true))));
        // The train sits in plant 1, area 1 and zone 1, the first entries of the hierarchy written
        // above; its new id is taken from the response.
        String train = Hub.cloudSend("POST", "api/v2/asset-trains", account, new JSONObject().put("assetTrainName", "LINE 1")
                .put("orientationType", new JSONObject().put("id", 2).put("name", "HORIZONTAL").put("description", "horizontal"))
                .put("lineFrequency", 50).put("plant", 1).put("area", 1).put("zone", 1)
                .put("account", new JSONObject().put("accountId", account))).getJSONObject("data").getString("assetTrainId");
        String asset = null;
        String[][] assets = {{"MAIN PUMP", "ITT_OPTION_DRIVEN", "20"}, {"COUPLING", "ITT_OPTION_INTERMEDIATE", "10"}, {"MOTOR", "ITT_OPTION_DRIVER", "1"}};
        // Walks the assets from last to first, so the main pump is created last and asset ends up
        // holding its id, the one the sensor is attached to.
        for (int i = assets.length - 1; i >= 0; i--) {
            // Without the coupling the train holds only the main pump and the motor; the orders
            // stay 1 and 3.
            if (i == 1 && !coupling) {
                continue;
            }
            // assetTrainOrder is the array position plus one: main pump 1, coupling 2, motor 3.
            asset = Hub.cloudSend("POST", "api/v1/account/assets/create?asbuilt=false", account, new JSONObject().put("name", assets[i][0])
                    .put("componentType", assets[i][1]).put("equipmentType", Integer.parseInt(assets[i][2])).put("assetTrainId", train)
                    .put("assetTrainOrder", i + 1).put("plant", 1).put("area", 1).put("zone", 1)).getJSONObject("data").getString("assetID");
        }
        // Creates the sensor claimed under the account; its sensorID is needed for the update that
        // links it to the asset.
        String sensor = Hub.cloudSend("POST", "api/v1/account/sensors/create", account, new JSONObject().put("accountID", account)
                .put("macAddress", SENSOR).put("tag", "PUMP A").put("type", 0).put("ownershipClaimed", true))
                .getJSONObject("data").getString("sensorID");
        // Links the sensor to the main pump and sets its tag, which is the name the hub shows for
        // it.
        Hub.cloudSend("PUT", "api/v1/account/sensors/update/" + sensor, account, new JSONObject().put("accountID", account)
                .put("assetID", asset).put("ownershipClaimed", true).put("tag", "PUMP A").put("mountingType", "ITT_OPTION_SENSOR_MAGNETIC_MOUNT"));
        // Stored ten minutes (600,000 ms) ago, with an empty response, so the hub lists the sensor
        // without a live scan.
        Hub.store(SENSOR, "C4:BE:84:65:43:21", Hub.iAlert2Packet("PUMP A      ", 25), new byte[0], System.currentTimeMillis() - 600000);
        // The tests read this id later to find the pump's photo in the cloud and on the phone.
        pump = asset;
        return account;
    }

    /** The sensor's dashboard, once the log-in lists it registered, and its Equipment Information menu. */
    private static AbsListView equipmentInformation(AfterDrawerActivity hub) {
        // The log-in fetches registrations in the background; opening the sensor earlier would
        // show it unregistered, without the equipment menu.
        Hub.waitUntil(() -> ScanScreenHelper.getPeripheral(SENSOR) != null && ScanScreenHelper.getPeripheral(SENSOR).isSensorRegistered());
        Hub.open(hub, "PUMP A");
        // Picks the dashboard's Equipment Information entry; afterwards the menu is the list view
        // with the Android list id.
        Hub.choose(hub, 3);
        return hub.findViewById(android.R.id.list);
    }

    /** Taps "Edit equipment details" in the menu; the asset-train screen it starts, once its form is built. */
    private static ActivityController<AssetTrainScreenActivity> editEquipmentDetails(AfterDrawerActivity hub, AbsListView menu) {
        // Looks the row up by text, because its position depends on the menu's entries.
        shadowOf(menu).performItemClick(position(menu, hub.getString(R.string.edit_eq_details)));
        // Builds the started screen from the intent the tap produced and runs it through create,
        // start and resume.
        ActivityController<AssetTrainScreenActivity> screen = Robolectric.buildActivity(AssetTrainScreenActivity.class,
                Hub.started(AssetTrainScreenActivity.class)).setup();
        // The form is built after the trains and assets load, so the name field is absent at first
        // and field returns null.
        Hub.waitUntil(() -> field(screen.get().getWindow().getDecorView(), "Asset Train Name *") != null);
        return screen;
    }

    /** Taps the screen's "Hierarchy Location" row; the hierarchy step that it opens, once its places are restored. */
    private static SensorRegistrationActivity hierarchyLocation(AssetTrainScreenActivity screen) {
        // 610000 is the step of the hierarchy page that this row opens.
        SensorRegistrationActivity location = row(screen, "Hierarchy Location", 610000);
        // Lets the page restore the train's plant, area and zone into its spinners before the
        // caller reads them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return location;
    }

    /** Taps the shown row of the selected asset with the label; the registration step that it opens, once built. */
    private static SensorRegistrationActivity row(AssetTrainScreenActivity screen, String label, int step) {
        ArrayList<View> labels = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(labels, label, View.FIND_VIEWS_WITH_TEXT);
        // Labels of the other assets' tabs exist too but are hidden, so only a shown field label
        // counts; the first one is taken.
        View row = labels.stream().filter(found -> found.getId() == R.id.field_label && found.isShown()).findFirst().get();
        // The label itself is not clickable, so this climbs to the nearest ancestor that has a
        // click listener, which is the row.
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        // As with the asset-train screen, the registration activity is built from the intent the
        // tap started.
        SensorRegistrationActivity opened = Robolectric.buildActivity(SensorRegistrationActivity.class,
                Hub.started(SensorRegistrationActivity.class)).setup().get();
        // Waits until the registration activity has built the page of the asked step.
        Hub.waitUntil(() -> Hub.registrationPage(opened, step) != null);
        return opened;
    }

    /** The entry that the page's spinner shows. */
    private static String selected(View page, int spinner) {
        // String.valueOf gives "null" rather than throwing when nothing is selected, so the
        // assertion shows the mismatch.
        return String.valueOf(((Spinner) page.findViewById(spinner)).getSelectedItem());
    }

    /** The position of the list's row that shows the text. */
    private static int position(AbsListView list, String text) {
        // Asks the adapter for every row instead of reading the list's children, so rows off the
        // screen are found as well.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            // findViewsWithText matches text that contains the given text, ignoring case, so the
            // first row containing it wins.
            list.getAdapter().getView(i, null, list).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                return i;
            }
        }
        // Thrown when no row shows the text, so the test fails here rather than clicking a wrong
        // position.
        throw new AssertionError("no row " + text);
    }

    /** The control of the form's field with this label, or null while the form is not built. */
    private static View field(View form, String label) {
        ArrayList<View> labels = new ArrayList<>();
        form.findViewsWithText(labels, label, View.FIND_VIEWS_WITH_TEXT);
        for (View found : labels) {
            // The exact text check drops labels that merely contain the searched text, such as
            // longer labels that start with it.
            if (found.getId() == R.id.field_label && ((TextView) found).getText().toString().equals(label)) {
                // From the label, up to the field's row, then to the first child of its container,
                // which is the field's input control.
                return ((ViewGroup) ((ViewGroup) found.getParent().getParent()).findViewById(R.id.field_container)).getChildAt(0);
            }
        }
        return null;
    }

    @Test
    public void assetPhotosFromTheGalleryAndTheCameraAreUploadedAndDownloadedByANewInstall() throws Exception {
        String account = registeredPump(false, "BAY 1");
        // the phone's external storage, its camera app, and the camera allowed
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        // Without an activity registered for the capture action, the camera intent would not
        // resolve.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        // the sensor's asset (the main pump): a photo picked from the gallery, uploaded at once
        AfterDrawerActivity hub = Hub.logIn(EMAIL, PASSWORD);
        ActivityController<AssetTrainScreenActivity> train = editEquipmentDetails(hub, equipmentInformation(hub));
        // Source 1 picks from the gallery, for the main pump, the asset the screen opens on.
        SensorRegistrationActivity gallery = photoRow(train.get(), 1);
        // Skips what the activity started before the image picker.
        ShadowActivity.IntentForResult pick = startedForResult(gallery, MediaStore.ACTION_PICK_IMAGES);
        File picked = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "pump.jpg");
        picked.getParentFile().mkdirs();
        // A 300 by 400 JPEG is written where the picked uri will point.
        Files.write(picked.toPath(), jpeg(300, 400));
        // The picker's result hands back the file's uri, which the step uploads for the pump
        // without waiting for a save.
        shadowOf(gallery).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        cloudImage(account, pump);
        gallery.finish();

        // the train's coupling, a new asset: a photo taken with the camera (which writes it to the uri it is handed),
        // moved to the coupling's id and uploaded when the train is saved
        tab(train.get(), "Intermediate Equipment");
        ((Spinner) field(train.get().getWindow().getDecorView(), "Equipment Type *")).setSelection(1);
        // Source 0 takes a photo with the camera for the coupling.
        SensorRegistrationActivity photo = photoRow(train.get(), 0);
        ShadowActivity.IntentForResult capture = startedForResult(photo, MediaStore.ACTION_IMAGE_CAPTURE);
        // The app passes the uri to write to in the intent's output extra; the photo is written
        // there as a camera app would.
        try (OutputStream out = photo.getContentResolver().openOutputStream(capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(jpeg(400, 300));
        }
        // The camera result carries no data, since the photo is already at the uri the app gave.
        shadowOf(photo).receiveResult(capture.intent, Activity.RESULT_OK, null);
        photo.finish();
        // Lets the closed photo step hand its image back to the train screen before the save is
        // clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        shadowOf(train.get()).clickMenuItem(R.id.action_save);
        // A one-element array, so the polling lambda can hand the coupling's id back out.
        String[] coupling = new String[1];
        Hub.waitUntil(() -> {
            try {
                JSONArray assets = Hub.cloudGet("api/v1/account/assets/list/" + account + "/-1/-1/-1", account).getJSONArray("data");
                for (int i = 0; i < assets.length(); i++) {
                    // The coupling is found by its component type, since its id is only made by
                    // the cloud when the train is saved.
                    if ("ITT_OPTION_INTERMEDIATE".equals(assets.getJSONObject(i).optString("componentType"))) {
                        coupling[0] = assets.getJSONObject(i).getString("id");
                    }
                }
                return coupling[0] != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        cloudImage(account, coupling[0]);

        // a new install (no photo on the phone) logs in: the Photo rows of the pump and the coupling show the photos
        // downloaded from the cloud (and kept on the phone)
        train.pause().stop().destroy();
        File photos = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "iALERT2Photos");
        // Deleting the kept photos makes the phone look like a new install, so the rows can only
        // show photos fetched from the cloud.
        for (File file : photos.listFiles()) {
            file.delete();
        }
        Hub.freshProcess();
        AfterDrawerActivity newInstall = Hub.logIn(EMAIL, PASSWORD);
        AssetTrainScreenActivity again = editEquipmentDetails(newInstall, equipmentInformation(newInstall)).get();
        // Source -1 only opens the Photo row, which should show the downloaded photo.
        SensorRegistrationActivity pumpPhoto = photoRow(again, -1);
        // Passes once the photo shows and is also kept on the phone, under the asset's id followed
        // by "_resized_assetphoto.jpeg".
        Hub.waitUntil(() -> Hub.registrationPage(pumpPhoto, 513000).findViewById(R.id.step5_asset_image_screen513).getVisibility() == View.VISIBLE
                && new File(photos, pump + "_resized_assetphoto.jpeg").exists());
        pumpPhoto.finish();
        tab(again, "Intermediate Equipment");
        SensorRegistrationActivity couplingPhoto = photoRow(again, -1);
        Hub.waitUntil(() -> Hub.registrationPage(couplingPhoto, 513000).findViewById(R.id.step5_asset_image_screen513).getVisibility() == View.VISIBLE
                && new File(photos, coupling[0] + "_resized_assetphoto.jpeg").exists());
    }

    /** Taps the asset-train screen's tab of the asset (its component type). */
    private static void tab(AssetTrainScreenActivity screen, String componentType) {
        RecyclerView tabs = screen.findViewById(R.id.assets_list);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            // Only tabs that are laid out as children are checked; every tab with a matching
            // component type is clicked.
            if (componentType.equals(((TextView) tabs.getChildAt(i).findViewById(R.id.asset_item_component_type)).getText().toString())) {
                tabs.getChildAt(i).performClick();
            }
        }
    }

    /** Taps the selected asset's Photo row; then, unless source is -1, "Add photo" and that source (0 camera, 1 gallery). */
    private static SensorRegistrationActivity photoRow(AssetTrainScreenActivity screen, int source) {
        SensorRegistrationActivity photo = row(screen, "Photo", 513000);
        if (source >= 0) {
            Hub.registrationPage(photo, 513000).findViewById(R.id.add_photo_button_screen513).performClick();
            // The source choice comes up as the newest dialog once "Add photo" is tapped.
            AlertDialog sources = (AlertDialog) ShadowDialog.getLatestDialog();
            shadowOf(sources.getListView()).performItemClick(source);
            sources.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Runs the main looper so the chosen source starts its intent before the caller looks
            // for it.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return photo;
    }

    /** What the activity started for a result with the action; others started before it are passed over. */
    private static ShadowActivity.IntentForResult startedForResult(Activity activity, String action) {
        ShadowActivity.IntentForResult started;
        // Each call takes intents off the activity's started-for-result queue, so intents passed
        // over here are gone for later calls.
        while (!action.equals((started = shadowOf(activity).getNextStartedActivityForResult()).intent.getAction())) {
        }
        return started;
    }

    /** Waits until the cloud holds an image of the asset. */
    private static void cloudImage(String account, String asset) {
        Hub.waitUntil(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(Cloud.current().url() + "api/v1/account/" + account
                        + "/assets/" + asset + "/image").openConnection();
                // The image request carries the account id in the accountid header, as the cloud's
                // other calls in this class do.
                connection.setRequestProperty("accountid", account);
                // Only a 200 response with a non-empty body counts; anything else keeps the wait
                // polling.
                return connection.getResponseCode() == 200 && connection.getInputStream().readAllBytes().length > 0;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /** A JPEG photo of the size. */
    private static byte[] jpeg(int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            // Draws one pixel per column along the diagonal, so x = 150 of a 300 by 400 image
            // lands at y = 200; the rest of the image keeps its default colour.
            image.setRGB(x, x * height / width, 0x3366cc);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
