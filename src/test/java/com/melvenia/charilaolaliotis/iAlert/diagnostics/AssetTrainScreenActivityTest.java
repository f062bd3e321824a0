package com.melvenia.charilaolaliotis.iAlert.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.melvenia.charilaolaliotis.iAlert.AfterDrawerActivity;
import com.melvenia.charilaolaliotis.iAlert.Hub;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.norreria.iAlert.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;

/** "Edit equipment details" of a registered sensor: the asset-train screen, after a log-in against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AssetTrainScreenActivityTest {

    private static final String EMAIL = "ann@plant.example";
    private static final String PASSWORD = "Pump-station-7";
    private static final String SENSOR = "C4BE84654321";

    @Rule
    public final Hub.FreshCloud fresh = new Hub.FreshCloud();

    @Test
    public void editEquipmentDetailsSavesARenamedTrain() throws Exception {
        // a sensor registered to a pump of train LINE 1, as the registration leaves them in the cloud
        Hub.signUp(EMAIL, PASSWORD, "North Plant");
        String account = fresh.cloud.accounts.defaultAccountOf(EMAIL);
        JSONObject zone = new JSONObject().put("label", "BAY 1").put("index", 1);
        JSONObject area = new JSONObject().put("label", "PUMP HOUSE").put("index", 1).put("nextChildIndex", 2).put("zones", new JSONArray().put(zone));
        JSONObject plant = new JSONObject().put("label", "NORTH PLANT").put("index", 1).put("nextChildIndex", 2).put("areas", new JSONArray().put(area));
        Hub.cloudSend("PUT", "api/v1/account/hierarchy/" + account, account, new JSONObject().put("hierarchy", new JSONObject()
                .put("nextChildIndex", 2).put("plants", new JSONArray().put(plant))
                .put("visibility", new JSONObject().put("plants", true).put("areas", true).put("zones", true))));
        String train = Hub.cloudSend("POST", "api/v2/asset-trains", account, new JSONObject().put("assetTrainName", "LINE 1")
                .put("orientationType", new JSONObject().put("id", 2).put("name", "HORIZONTAL").put("description", "horizontal"))
                .put("lineFrequency", 50).put("plant", 1).put("area", 1).put("zone", 1)
                .put("account", new JSONObject().put("accountId", account))).getJSONObject("data").getString("assetTrainId");
        String asset = null;
        String[][] assets = {{"MAIN PUMP", "ITT_OPTION_DRIVEN", "20"}, {"COUPLING", "ITT_OPTION_INTERMEDIATE", "10"}, {"MOTOR", "ITT_OPTION_DRIVER", "1"}};
        for (int i = assets.length - 1; i >= 0; i--) {
            asset = Hub.cloudSend("POST", "api/v1/account/assets/create?asbuilt=false", account, new JSONObject().put("name", assets[i][0])
                    .put("componentType", assets[i][1]).put("equipmentType", Integer.parseInt(assets[i][2])).put("assetTrainId", train)
                    .put("assetTrainOrder", i + 1).put("plant", 1).put("area", 1).put("zone", 1)).getJSONObject("data").getString("assetID");
        }
        String sensor = Hub.cloudSend("POST", "api/v1/account/sensors/create", account, new JSONObject().put("accountID", account)
                .put("macAddress", SENSOR).put("tag", "PUMP A").put("type", 0).put("ownershipClaimed", true))
                .getJSONObject("data").getString("sensorID");
        Hub.cloudSend("PUT", "api/v1/account/sensors/update/" + sensor, account, new JSONObject().put("accountID", account)
                .put("assetID", asset).put("ownershipClaimed", true).put("tag", "PUMP A").put("mountingType", "ITT_OPTION_SENSOR_MAGNETIC_MOUNT"));
        Hub.store(SENSOR, "C4:BE:84:65:43:21", Hub.iAlert2Packet("PUMP A      ", 25), new byte[0], System.currentTimeMillis() - 600000);

        AfterDrawerActivity hub = Hub.logIn(EMAIL, PASSWORD);
        Hub.waitUntil(() -> ScanScreenHelper.getPeripheral(SENSOR) != null && ScanScreenHelper.getPeripheral(SENSOR).isSensorRegistered());
        Hub.open(hub, "PUMP A");
        Hub.choose(hub, 3);
        AbsListView menu = hub.findViewById(android.R.id.list);
        shadowOf(menu).performItemClick(position(menu, hub.getString(R.string.edit_eq_details)));

        AssetTrainScreenActivity screen = Robolectric.buildActivity(AssetTrainScreenActivity.class,
                Hub.started(AssetTrainScreenActivity.class)).setup().get();
        Hub.waitUntil(() -> field(screen.getWindow().getDecorView(), "Asset Train Name *") != null);
        EditText name = (EditText) field(screen.getWindow().getDecorView(), "Asset Train Name *");
        assertEquals("LINE 1", name.getText().toString());
        name.setText("LINE 2");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(((Toolbar) screen.findViewById(androidx.appcompat.R.id.action_bar)).getMenu().findItem(R.id.action_save).isVisible());
        shadowOf(screen).clickMenuItem(R.id.action_save);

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
        shadowOf(menu).performItemClick(position(menu, hub.getString(R.string.edit_eq_details)));
        AssetTrainScreenActivity again = Robolectric.buildActivity(AssetTrainScreenActivity.class,
                Hub.started(AssetTrainScreenActivity.class)).setup().get();
        Hub.waitUntil(() -> field(again.getWindow().getDecorView(), "Asset Train Name *") != null);
        assertEquals("LINE 2", ((EditText) field(again.getWindow().getDecorView(), "Asset Train Name *")).getText().toString());
    }

    /** The position of the list's row that shows the text. */
    private static int position(AbsListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            list.getAdapter().getView(i, null, list).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                return i;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** The control of the form's field with this label, or null while the form is not built. */
    private static View field(View form, String label) {
        ArrayList<View> labels = new ArrayList<>();
        form.findViewsWithText(labels, label, View.FIND_VIEWS_WITH_TEXT);
        for (View found : labels) {
            if (found.getId() == R.id.field_label && ((TextView) found).getText().toString().equals(label)) {
                return ((ViewGroup) ((ViewGroup) found.getParent().getParent()).findViewById(R.id.field_container)).getChildAt(0);
            }
        }
        return null;
    }
}
