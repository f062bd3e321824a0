/*
 * Exercises the account actions of the settings screen by driving the real activities under
 * Robolectric, then checks the screens and what ends up in the key store or the cloud. Each test
 * reaches the settings screen through settings(), which logs in and picks drawer entry 2. It then
 * clicks one action and follows it into the dialog or activity that action opens. Activities
 * started by an intent are rebuilt from the intent Hub.started returns, so they run with the
 * extras the click supplied. The FreshCloud rule gives every test a cloud with no accounts left
 * over from earlier tests.
 */
package com.melvenia.iAlert.userSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.auth0.android.jwt.JWT;
import com.melvenia.charilaolaliotis.iAlert.AfterDrawerActivity;
import com.melvenia.charilaolaliotis.iAlert.Hub;
import com.melvenia.charilaolaliotis.iAlert.MainActivity;
import com.melvenia.iAlert.usersetactivities.UserInfoActivity;
import com.melvenia.userdetails.KeyStoreController;
import com.norreria.iAlert.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** The account jobs of the hub's User Settings, after a log-in through MainActivity against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    private static final String EMAIL = "ann@plant.example";
    private static final String PASSWORD = "Pump-station-7";

    /**
     * A JUnit rule, so every test starts from its own cloud; tests reach its accounts through
     * fresh.cloud to seed extra accounts before logging in.
     */
    @Rule
    public final Hub.FreshCloud fresh = new Hub.FreshCloud();

    /**
     * Fails early if drawer entry 2 did not put the settings fragment in the content frame, so a
     * later click on a missing view is not mistaken for a broken action.
     */
    private AfterDrawerActivity settings() {
        AfterDrawerActivity hub = Hub.logIn(EMAIL, PASSWORD);
        Hub.choose(hub, 2);
        assertTrue(hub.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SettingsFragment);
        return hub;
    }

    /**
     * Collects every EditText under view depth-first in child order, so list indices follow the
     * form's layout order; the tests rely on that order (0 the email, 2 the first name, 4 and 5
     * later fields).
     */
    private static void editTexts(View view, List<EditText> found) {
        if (view instanceof EditText) {
            found.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                editTexts(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    @Test
    public void userInfoShowsTheUsersDataAndSavesAChange() {
        AfterDrawerActivity hub = settings();
        hub.findViewById(R.id.accountdetails).performClick();
        // Builds the user-info screen from the intent the click started, so it receives the same
        // extras it would on a device.
        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class, Hub.started(UserInfoActivity.class)).setup().get();
        List<EditText> fields = new ArrayList<>();
        editTexts(info.findViewById(R.id.form_elements_container), fields);
        // The form fills in after an asynchronous load, so the test waits for the first name
        // before reading any field.
        Hub.waitUntil(() -> "Ann".equals(fields.get(2).getText().toString()));
        assertEquals(EMAIL, fields.get(0).getText().toString());
        assertEquals("Plant", fields.get(4).getText().toString());

        fields.get(5).setText("Plant engineer");
        info.findViewById(R.id.saveuserinfo).performClick();
        // The save is asynchronous; the key store's "title" entry changing shows the round trip
        // finished, and only then is the confirmation dialog read.
        Hub.waitUntil(() -> "Plant engineer".equals(KeyStoreController.getKeyStore().getString("title", "")));
        ProgressDialog saved = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your information is saved.", shadowOf(saved).getMessage().toString());
    }

    @Test
    public void changeAccountSwitchesToTheOtherAccount() {
        Hub.signUp(EMAIL, PASSWORD, "North Plant");
        // A second account with the user as a member, so the account picker has something to
        // switch to.
        String south = fresh.cloud.accounts.createAccount("South Plant", 1);
        fresh.cloud.accounts.addUser(south, EMAIL, "Plant Admin");
        AfterDrawerActivity hub = settings();

        hub.findViewById(R.id.change_account).performClick();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // With the user in two accounts, the picker lists a single entry, which the next lines
        // select and confirm.
        assertEquals(1, choice.getListView().getAdapter().getCount());
        shadowOf(choice).clickOnItem(0);
        choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Hub.waitUntil(() -> south.equals(KeyStoreController.getKeyStore().getString("accountID", "")));
        assertEquals("South Plant", KeyStoreController.getKeyStore().getString("accountName", ""));
        assertEquals("Plant Admin", KeyStoreController.getKeyStore().getString("role", ""));
        // The stored session carries the "Bearer: " prefix, which must be cut before the rest is
        // decoded as a JWT; its selected_account_id claim shows the session was issued for the
        // chosen account.
        String session = KeyStoreController.getKeyStore().getString("sessionid", "");
        assertEquals(south, new JWT(session.substring("Bearer: ".length())).getClaim("selected_account_id").asString());
    }

    @Test
    public void logOutReturnsToTheLogInScreen() {
        AfterDrawerActivity hub = settings();
        hub.findViewById(R.id.gotologin).performClick();
        // Logging out finishes the hub; the log-in screen is then built from the intent the click
        // started.
        assertTrue(hub.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, Hub.started(MainActivity.class)).setup().get();
        // The log-in form reopens with the email kept, while both the password field and the
        // stored password are empty.
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout2).getVisibility());
        assertEquals(EMAIL, ((EditText) main.findViewById(R.id.usernameET)).getText().toString());
        assertEquals("", ((EditText) main.findViewById(R.id.passwordET)).getText().toString());
        assertEquals("", KeyStoreController.getKeyStore().getString("password", ""));
    }

    @Test
    public void deletedUserIsLoggedOutAndGoneFromTheCloud() {
        AfterDrawerActivity hub = settings();
        hub.findViewById(R.id.delete_user).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) confirm.findViewById(R.id.delete_user_edit_text)).setText("delete");
        confirm.findViewById(R.id.delete_user_delete).performClick();

        MainActivity main = Robolectric.buildActivity(MainActivity.class, Hub.started(MainActivity.class)).setup().get();
        assertEquals("", ((EditText) main.findViewById(R.id.usernameET)).getText().toString());
        // A second sign-up with the same email succeeding shows the cloud no longer holds the
        // deleted user.
        assertTrue("the address is free again", Hub.signUp(EMAIL, PASSWORD, "Plant"));
    }
}
