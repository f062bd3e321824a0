/*
 * Checks validation on the user-info form: after log-in the activity loads the profile, an emptied
 * first name shows its error, and a corrected name is saved and the error removed. Rows are found
 * by their visible label through field(), which walks the view tree, so the test does not depend
 * on row positions.
 */
package com.melvenia.iAlert.usersetactivities;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.melvenia.charilaolaliotis.iAlert.Hub;
import com.melvenia.userdetails.KeyStoreController;
import com.norreria.iAlert.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The user-info screen, opened after a log-in as the settings screen opens it, its profile read and saved through the cloud. */
@RunWith(RobolectricTestRunner.class)
public class UserInfoActivityTest {

    @Rule
    public final Hub.FreshCloud fresh = new Hub.FreshCloud();

    /** The edit text of the form row whose label reads label. */
    private static EditText field(View view, String label) {
        // findViewById also searches descendants, so an ancestor answers with its first row's
        // label; when that label does not match, the recursion below goes down to the rows
        // themselves.
        TextView rowLabel = view.findViewById(R.id.field_label);
        if (rowLabel != null && label.equals(rowLabel.getText().toString())) {
            // The input is the first child of the field container, and the cast fails if that
            // child is not an EditText.
            return (EditText) ((ViewGroup) view.findViewById(R.id.field_container)).getChildAt(0);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = field(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        // Null when no row under view carries label.
        return null;
    }

    @Test
    public void emptiedFirstNameShowsItsErrorAndSavesOnceCorrected() {
        Hub.logIn("ann@plant.example", "Pump-station-7");
        // Built without an intent, since the test opens the screen directly after the log-in.
        UserInfoActivity activity = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        View content = activity.findViewById(android.R.id.content);
        String error = activity.getString(R.string.reg_first_name_error);
        EditText firstName = field(content, activity.getString(R.string.first_name));
        Hub.waitUntil(() -> "Ann".equals(firstName.getText().toString()));

        firstName.setText("");
        // A second of main-looper time passes after the edit so the error can be drawn before it
        // is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Hub.assertDraws(content, R.id.form_elements_container, error);

        firstName.setText("Anne");
        activity.findViewById(R.id.saveuserinfo).performClick();
        // The save has finished once the key store's firstname holds the new value; only then is
        // the error's absence checked.
        Hub.waitUntil(() -> "Anne".equals(KeyStoreController.getKeyStore().getString("firstname", "")));
        assertFalse(Hub.drawnTexts(activity.findViewById(R.id.form_elements_container)).contains(error));
    }
}
