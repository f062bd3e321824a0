/*
 * Exercises the launcher screen's sign-up, log-in and password-reset forms against the cloud held
 * by the Hub.FreshCloud rule. Helpers type into fields by id, tap the form buttons and read the
 * answer from the latest alert dialog once the progress dialog is gone. The tests assert the exact
 * message, the fields left behind and what the key store holds. After a good log-in, they also
 * assert the intent that starts AfterDrawerActivity with the user's accounts. The validation tests
 * tap with empty or malformed input and read the inline error views after the main looper runs.
 */
package com.melvenia.charilaolaliotis.iAlert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.melvenia.App;
import com.melvenia.userdetails.KeyStoreController;
import com.norreria.iAlert.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app starts as its host starts it: App from the manifest, then the launcher screen, whose sign-up, log-in and
 * password reset talk to the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * JUnit builds a new test instance, and so a new rule, for each test, so no test sees users
     * signed up by another; its cloud field gives the account ids to compare.
     */
    @Rule
    public final Hub.FreshCloud fresh = new Hub.FreshCloud();

    private static void type(MainActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Waits for the message dialog that follows the progress dialog, and gives its message. */
    private static String message() {
        // A ProgressDialog is itself an AlertDialog, so the wait holds until a showing dialog of
        // another kind is the latest one.
        Hub.waitUntil(() -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            return latest != null && latest.isShowing() && !(latest instanceof ProgressDialog);
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        // Dismissing it means the next call cannot return the same dialog, because its isShowing
        // check now fails.
        dialog.dismiss();
        return message;
    }

    /** Fills the Register tab and taps register; the message that answers. */
    private static String register(MainActivity activity) {
        // Switches to the Register tab before typing, since the registration fields are read from
        // there.
        activity.findViewById(R.id.registerBtn).performClick();
        type(activity, R.id.regemail, "ann@plant.example");
        type(activity, R.id.regpassword, "Pump-station-7");
        type(activity, R.id.regconfirmpassword, "Pump-station-7");
        type(activity, R.id.regfirstname, "Ann");
        type(activity, R.id.reglastname, "Lee");
        type(activity, R.id.regcompany, "North Plant");
        ((CheckBox) activity.findViewById(R.id.agree_terms)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.agree_privacy)).setChecked(true);
        // Submits the form; the answer arrives as a dialog after the progress dialog.
        activity.findViewById(R.id.openRegister).performClick();
        return message();
    }

    @Test
    public void registeredUserLogsInWithTheRightPasswordOnly() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The same details are sent twice, so the second sign-up is a duplicate and must be turned
        // down.
        assertEquals("Thank you for signing up, Ann. You can log in now.", register(activity));
        assertEquals("The e-mail address ann@plant.example is already signed up.", register(activity));
        // The rejected duplicate leaves this field as the first, successful sign-up filled it.
        assertEquals("ann@plant.example", ((EditText) activity.findViewById(R.id.usernameET)).getText().toString());

        type(activity, R.id.passwordET, "Pump-station-8");
        activity.findViewById(R.id.sendloginbtn).performClick();
        assertEquals("The e-mail address or the password is not correct.", message());
        // A wrong password must start no screen at all.
        assertNull(shadowOf(activity).getNextStartedActivity());

        type(activity, R.id.passwordET, "Pump-station-7");
        activity.findViewById(R.id.sendloginbtn).performClick();
        // Hub.started gives the intent of the AfterDrawerActivity that the log-in started.
        Intent hub = Hub.started(AfterDrawerActivity.class);
        // The accounts travel as a serialized array; the single entry is named after the company
        // typed at sign-up.
        MainActivity.Accounts[] accounts = (MainActivity.Accounts[]) hub.getSerializableExtra("accounts");
        assertEquals(1, accounts.length);
        assertEquals("North Plant", accounts[0].name);
        // The account id must be the cloud's default account for the address, and the same id must
        // be stored under accountID.
        assertEquals(fresh.cloud.accounts.defaultAccountOf("ann@plant.example"), accounts[0].id);
        assertEquals(accounts[0].id, KeyStoreController.getKeyStore().getString("accountID", ""));
        assertTrue(activity.isFinishing());
    }

    /** A sign-up that the cloud turns down keeps the form as typed and stores no user. */
    @Test
    public void rejectedSignUpKeepsTheFormAndStoresNoUser() {
        // Signing up first, outside the form, makes the form's sign-up a duplicate.
        Hub.signUp("ann@plant.example", "Pump-station-7", "North Plant");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("The e-mail address ann@plant.example is already signed up.", register(activity));
        assertEquals("ann@plant.example", ((EditText) activity.findViewById(R.id.regemail)).getText().toString());
        // The empty default proves that nothing was stored under userid.
        assertEquals("", KeyStoreController.getKeyStore().getString("userid", ""));
    }

    @Test
    public void logInWithEmptyFieldsAsksForThem() {
        // Confirms that the application class comes from the manifest, as the host would start it.
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        // The full lifecycle up to visible() attaches the window, so isShown reflects what is
        // really displayed.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();

        EditText user = activity.findViewById(R.id.usernameET);
        EditText password = activity.findViewById(R.id.passwordET);
        Button logIn = activity.findViewById(R.id.sendloginbtn);
        assertEquals(View.VISIBLE, user.getVisibility());
        assertEquals(View.VISIBLE, password.getVisibility());
        assertTrue(logIn.isShown());

        logIn.performClick();
        // Runs the main looper, so any validation work posted by the click has finished before the
        // error views are read.
        ShadowLooper.idleMainLooper();

        TextView userError = activity.findViewById(R.id.signin_email_error);
        TextView passwordError = activity.findViewById(R.id.signin_password_error);
        assertEquals(View.VISIBLE, userError.getVisibility());
        assertEquals(activity.getString(R.string.reg_email_error), userError.getText().toString());
        assertEquals(View.VISIBLE, passwordError.getVisibility());
        assertEquals(activity.getString(R.string.reg_password_error), passwordError.getText().toString());
    }

    private static String forgotPassword(MainActivity activity, String email) {
        // Opens a dialog with an e-mail field, whose reset button sends the request.
        activity.findViewById(R.id.forgotcred).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.email_text)).setText(email);
        dialog.findViewById(R.id.reset_password_reset).performClick();
        return message();
    }

    @Test
    public void forgotPasswordAnswersForKnownAddressesOnly() {
        Hub.signUp("ann@plant.example", "Pump-station-7", "North Plant");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("An e-mail to reset your password has been sent to ann@plant.example.",
                forgotPassword(activity, "ann@plant.example"));
        // An unknown address gets a different answer from a known one.
        assertEquals("No user is signed up with bob@plant.example.", forgotPassword(activity, "bob@plant.example"));
    }

    @Test
    public void logInTellsAnEmptyEmailFromAMalformedOne() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView userError = activity.findViewById(R.id.signin_email_error);

        activity.findViewById(R.id.sendloginbtn).performClick();
        ShadowLooper.idleMainLooper();
        // With the field empty, the error asks for an address rather than calling it invalid.
        assertEquals("Enter your e-mail address", userError.getText().toString());

        // The text has an @ but no domain, so it counts as malformed rather than empty.
        type(activity, R.id.usernameET, "ada@");
        activity.findViewById(R.id.sendloginbtn).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Enter a valid e-mail address", userError.getText().toString());
    }

    @Test
    public void registerTellsEmptyFieldsFromWrongOnes() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.registerBtn).performClick();
        TextView emailError = activity.findViewById(R.id.regemail_error);
        TextView confirmError = activity.findViewById(R.id.regconfirmpassword_error);

        // Submitting the empty form shows an "enter" message on each required field.
        activity.findViewById(R.id.openRegister).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Enter your e-mail address", emailError.getText().toString());
        assertEquals("Confirm your password", confirmError.getText().toString());

        type(activity, R.id.regemail, "ada@");
        type(activity, R.id.regpassword, "Secret#123");
        // The passwords differ only in their last character, so the mismatch check must compare
        // the whole value.
        type(activity, R.id.regconfirmpassword, "Secret#124");
        activity.findViewById(R.id.openRegister).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, emailError.getVisibility());
        assertEquals("Enter a valid e-mail address", emailError.getText().toString());
        assertEquals(View.VISIBLE, confirmError.getVisibility());
        assertEquals("The passwords do not match", confirmError.getText().toString());
    }
}
