package com.melvenia.charilaolaliotis.iAlert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.norreria.iAlert.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Inflates the start screen as MainActivity.onCreate does (setContentView(R.layout.activity_main)
 * under the app theme) and looks up each view by the id that setupVariables reads, checking it has
 * the type setupVariables casts it to.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MainActivityLayoutTest {

    private View screen;

    @Before
    public void inflate() {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        screen = LayoutInflater.from(context).inflate(R.layout.activity_main, null);
    }

    private void assertType(Class<?> type, int id) {
        View view = screen.findViewById(id);
        assertTrue(screen.getResources().getResourceEntryName(id) + " is " + view, type.isInstance(view));
    }

    /** The screen opens on the log-in form: user name, password and the log-in button. */
    @Test
    public void startsOnTheLogInForm() {
        assertType(EditText.class, R.id.usernameET);
        assertType(EditText.class, R.id.passwordET);
        assertType(Button.class, R.id.sendloginbtn);
        assertType(TextView.class, R.id.signin_email_error);
        assertType(TextView.class, R.id.signin_password_error);

        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout2).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.layout1).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.signin_password_error).getVisibility());
    }

    /** Every other view setupVariables finds, with the type it is cast to. */
    @Test
    public void holdsTheTabsAndTheRegistrationForm() {
        for (int id : new int[]{R.id.layout1, R.id.layout2, R.id.fragment}) {
            assertType(LinearLayout.class, id);
        }
        for (int id : new int[]{R.id.loginBtn, R.id.registerBtn, R.id.forgotcred, R.id.openRegister}) {
            assertType(Button.class, id);
        }
        for (int id : new int[]{R.id.regusername, R.id.regemail, R.id.regpassword, R.id.regconfirmpassword,
                R.id.regfirstname, R.id.reglastname, R.id.regcompany, R.id.regaddress, R.id.regcountry}) {
            assertType(EditText.class, id);
        }
        for (int id : new int[]{R.id.notice, R.id.regemail_error, R.id.regpassword_error, R.id.regconfirmpassword_error,
                R.id.regfirstname_error, R.id.reglastname_error, R.id.regcompany_error, R.id.agree_terms1,
                R.id.regagreeterms_error1, R.id.agree_terms2, R.id.regagreeterms_error2}) {
            assertType(TextView.class, id);
        }
        for (int id : new int[]{R.id.product_alerts, R.id.sales_notify, R.id.agree_terms, R.id.agree_privacy}) {
            assertType(CheckBox.class, id);
        }
        assertType(Spinner.class, R.id.coutry_spinner);

        // authenticateLogin and gotoRegister move the tab marker beside emptyxt with RelativeLayout rules.
        assertType(ImageView.class, R.id.arrowtriangle);
        assertTrue(screen.findViewById(R.id.arrowtriangle).getLayoutParams() instanceof RelativeLayout.LayoutParams);
        assertEquals(screen.findViewById(R.id.arrowtriangle).getParent(), screen.findViewById(R.id.emptyxt).getParent());
    }
}
