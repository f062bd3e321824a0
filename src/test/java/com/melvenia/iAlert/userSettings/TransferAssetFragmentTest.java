/*
 * Checks the asset-transfer screen of the settings: an asset seeded in one account moves into
 * another account of the same user, and the search filter hides rows that do not match. Accounts,
 * hierarchies, trains and assets are created with Hub.cloudSend before the user logs in, so the
 * screen loads real data. After each click the main looper is drained with idle(), and
 * Hub.waitUntil covers asynchronous loads and the final message. The move is then verified in the
 * cloud itself by listing the assets of both accounts.
 */
package com.melvenia.iAlert.userSettings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.SearchView;
import android.widget.Spinner;

import com.melvenia.charilaolaliotis.iAlert.AfterDrawerActivity;
import com.melvenia.charilaolaliotis.iAlert.Hub;
import com.norreria.iAlert.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** User Settings -> Transfer assets, after a log-in through MainActivity against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TransferAssetFragmentTest {

    private static final String EMAIL = "ann@plant.example";
    private static final String PASSWORD = "Pump-station-7";

    @Rule
    public final Hub.FreshCloud fresh = new Hub.FreshCloud();

    /** A hierarchy of one plant with one area and one zone, as the registration puts it. */
    private static JSONObject hierarchy(String plant, int index) throws Exception {
        // Builds the JSON inside out: one zone under one area under one plant whose index is the
        // caller's; hierarchy("SOUTH PLANT", 3) yields plant index 3 and a top-level
        // nextChildIndex of 4, while area and zone always have index 1.
        JSONObject zone = new JSONObject().put("label", "BAY 1").put("index", 1);
        JSONObject area = new JSONObject().put("label", "PUMP HOUSE").put("index", 1).put("nextChildIndex", 2)
                .put("zones", new JSONArray().put(zone));
        JSONObject place = new JSONObject().put("label", plant).put("index", index).put("nextChildIndex", 2)
                .put("areas", new JSONArray().put(area));
        // The visibility object marks all three levels visible, next to the plants list.
        return new JSONObject().put("hierarchy", new JSONObject().put("nextChildIndex", index + 1).put("plants", new JSONArray().put(place))
                .put("visibility", new JSONObject().put("plants", true).put("areas", true).put("zones", true)));
    }

    @Test
    public void assetMovesToTheUsersOtherAccount() throws Exception {
        Hub.signUp(EMAIL, PASSWORD, "North Plant");
        String north = fresh.cloud.accounts.defaultAccountOf(EMAIL);
        String south = fresh.cloud.accounts.createAccount("South Plant", 1);
        fresh.cloud.accounts.addUser(south, EMAIL, "Account Admin");
        // Each account gets its own hierarchy, with the source plant at index 1 and the target
        // plant at 3; the final check on plant 3 shows the asset took the target's numbering.
        Hub.cloudSend("PUT", "api/v1/account/hierarchy/" + north, north, hierarchy("NORTH PLANT", 1));
        Hub.cloudSend("PUT", "api/v1/account/hierarchy/" + south, south, hierarchy("SOUTH PLANT", 3));
        // The train is created first because the asset is placed in it; its id is read from
        // data.assetTrainId of the response.
        String train = Hub.cloudSend("POST", "api/v2/asset-trains", north, new JSONObject().put("assetTrainName", "LINE 1")
                .put("plant", 1).put("area", 1).put("zone", 1)).getJSONObject("data").getString("assetTrainId");
        String asset = Hub.cloudSend("POST", "api/v1/account/assets/create?asbuilt=false", north, new JSONObject()
                .put("name", "MAIN PUMP").put("componentType", "ITT_OPTION_DRIVEN").put("equipmentType", 20).put("assetTrainId", train)
                .put("assetTrainOrder", 1).put("plant", 1).put("area", 1).put("zone", 1)).getJSONObject("data").getString("assetID");

        AfterDrawerActivity hub = Hub.logIn(EMAIL, PASSWORD);
        Hub.choose(hub, 2);
        hub.findViewById(R.id.transfer_asset).performClick();
        // Runs the work the click posted on the main looper before the list is read.
        idle();
        AbsListView assets = hub.findViewById(R.id.list);
        // The list fills from the cloud asynchronously; the wait ends once exactly the seeded
        // asset is listed.
        Hub.waitUntil(() -> assets.getAdapter() != null && assets.getAdapter().getCount() == 1);
        shadowOf(assets).performItemClick(0);
        idle();
        hub.findViewById(R.id.transfer).performClick();
        idle();
        AlertDialog accounts = ShadowAlertDialog.getLatestAlertDialog();
        // The account dialog's first entry is taken as the target account.
        shadowOf(accounts).clickOnItem(0);
        idle();

        // the place in the other account's hierarchy: its only plant, area and zone
        Spinner plant = hub.findViewById(R.id.spinner1_below_step6_title_screen61);
        // The plant spinner is ready once it holds two entries.
        Hub.waitUntil(() -> plant.getAdapter() != null && plant.getAdapter().getCount() == 2);
        // Each spinner is set to its second entry, in plant, area, zone order. The main looper
        // runs 500 ms after each, so work posted by one selection finishes before the next spinner
        // is set.
        for (int spinner : new int[]{R.id.spinner1_below_step6_title_screen61, R.id.spinner2_below_step6_title_screen61,
                R.id.spinner3_below_step6_title_screen61}) {
            ((Spinner) hub.findViewById(spinner)).setSelection(1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        hub.findViewById(R.id.transfer_button).performClick();
        // The success message appears only after the cloud call returns, so the test waits on the
        // latest dialog's text.
        Hub.waitUntil(() -> "Asset(s) transferred successfully".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));

        // Both accounts are listed from the cloud with the same path shape, each under its own
        // account id and token.
        assertEquals(0, Hub.cloudGet("api/v1/account/assets/list/" + north + "/-1/-1/-1", north).getJSONArray("data").length());
        JSONObject moved = Hub.cloudGet("api/v1/account/assets/list/" + south + "/-1/-1/-1", south).getJSONArray("data").getJSONObject(0);
        assertEquals(asset, moved.getString("id"));
        assertEquals(3, moved.getInt("plant"));
    }

    @Test
    public void searchPassesOverAnAssetWithoutNumber() throws Exception {
        Hub.signUp(EMAIL, PASSWORD, "North Plant");
        String north = fresh.cloud.accounts.defaultAccountOf(EMAIL);
        // Created with only a name and types, with no train and no place.
        Hub.cloudSend("POST", "api/v1/account/assets/create?asbuilt=false", north, new JSONObject()
                .put("name", "MAIN PUMP").put("componentType", "ITT_OPTION_DRIVEN").put("equipmentType", 20));

        AfterDrawerActivity hub = Hub.logIn(EMAIL, PASSWORD);
        Hub.choose(hub, 2);
        hub.findViewById(R.id.transfer_asset).performClick();
        idle();
        AbsListView assets = hub.findViewById(R.id.list);
        // the user searches once the load's progress dialog is gone
        Hub.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing()
                && assets.getAdapter() != null && assets.getAdapter().getCount() == 1);
        ((SearchView) hub.findViewById(R.id.search_step5_screen516)).setQuery("VALVE", false);
        idle();

        // Searching for VALVE leaves no rows, since the only asset is named MAIN PUMP.
        assertEquals(0, assets.getAdapter().getCount());
    }

    /**
     * Runs every task already due on the main looper, without advancing its clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
