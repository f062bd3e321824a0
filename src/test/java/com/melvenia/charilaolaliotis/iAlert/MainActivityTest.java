package com.melvenia.charilaolaliotis.iAlert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melvenia.App;
import com.norreria.iAlert.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The app starts as its host starts it: App from the manifest, then the launcher screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void logInWithEmptyFieldsAsksForThem() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();

        EditText user = activity.findViewById(R.id.usernameET);
        EditText password = activity.findViewById(R.id.passwordET);
        Button logIn = activity.findViewById(R.id.sendloginbtn);
        assertEquals(View.VISIBLE, user.getVisibility());
        assertEquals(View.VISIBLE, password.getVisibility());
        assertTrue(logIn.isShown());

        logIn.performClick();
        ShadowLooper.idleMainLooper();

        TextView userError = activity.findViewById(R.id.signin_email_error);
        TextView passwordError = activity.findViewById(R.id.signin_password_error);
        assertEquals(View.VISIBLE, userError.getVisibility());
        assertEquals(activity.getString(R.string.reg_email_error), userError.getText().toString());
        assertEquals(View.VISIBLE, passwordError.getVisibility());
        assertEquals(activity.getString(R.string.reg_password_error), passwordError.getText().toString());
    }

    @Test
    public void logInTellsAnEmptyEmailFromAMalformedOne() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView userError = activity.findViewById(R.id.signin_email_error);

        activity.findViewById(R.id.sendloginbtn).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Enter your e-mail address", userError.getText().toString());

        ((EditText) activity.findViewById(R.id.usernameET)).setText("ada@");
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

        activity.findViewById(R.id.openRegister).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Enter your e-mail address", emailError.getText().toString());
        assertEquals("Confirm your password", confirmError.getText().toString());

        ((EditText) activity.findViewById(R.id.regemail)).setText("ada@");
        ((EditText) activity.findViewById(R.id.regpassword)).setText("Secret#123");
        ((EditText) activity.findViewById(R.id.regconfirmpassword)).setText("Secret#124");
        activity.findViewById(R.id.openRegister).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, emailError.getVisibility());
        assertEquals("Enter a valid e-mail address", emailError.getText().toString());
        assertEquals(View.VISIBLE, confirmError.getVisibility());
        assertEquals("The passwords do not match", confirmError.getText().toString());
    }
}
