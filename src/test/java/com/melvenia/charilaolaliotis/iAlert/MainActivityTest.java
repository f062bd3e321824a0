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
}
