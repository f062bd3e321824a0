/*
 * Drives a numeric CustomEditTextController inside a real activity layout under Robolectric.
 * Digits are appended to its EditText with the main looper advanced between them, then focus moves
 * to a sibling field. After each phase the test checks the EditText text, the FormModel value
 * under "speed" and the latest dialog.
 */
package com.melvenia.charilaolaliotis.iAlert.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.github.dkharrat.nexusdialog.FormModel;
import com.google.gson.Gson;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.models.ITTField;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** A numeric asset field with a range, as the asset screens build it. */
@RunWith(RobolectricTestRunner.class)
public class CustomEditTextControllerTest {

    /** 15 typed with a pause after the 1 stays; 5 left below the minimum of 10 is taken back with the range shown. */
    @Test
    public void aValueIsHeldToItsMinimumOnlyOnceTheFieldIsLeft() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        CustomEditTextController speed = new CustomEditTextController(activity, "speed", "Speed (RPM)");
        // A FormModel must be set before typing, because the assertions read the typed value back
        // through getModel() under the key "speed" given to the constructor.
        speed.setModel(new FormModel());
        speed.setEnabled(true);
        speed.setNumeric(true, true);
        // The ITTField parsed from this JSON supplies the range the controller checks against:
        // minValue 10 and maxValue 100000.
        speed.setIttField(new Gson().fromJson("{\"id\": \"ITT_FIELD_SPEED\", \"title\": \"Speed (RPM)\", \"propertyType\": \"Integer\","
                + " \"minValue\": 10, \"maxValue\": 100000, \"options\": [{}]}", ITTField.class));
        // The second EditText exists only so focus has somewhere to go, since moving focus there
        // is what leaves the speed field.
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        EditText next = new EditText(activity);
        form.addView(speed.getView());
        form.addView(next);
        activity.setContentView(form);
        EditText field = speed.getEditText();
        field.requestFocus();

        field.append("1");
        // 500 ms of looper time passes after each digit. The lone "1" is below 10 yet is not
        // cleared, which shows the range is not enforced while typing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        field.append("5");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("15", field.getText().toString());
        assertEquals("15", speed.getModel().getValue("speed"));
        assertNull(ShadowDialog.getLatestDialog());

        // Clearing the field and appending "5" leaves a value below the minimum of 10. Only the
        // focus change to next makes the controller empty both the field and the model entry and
        // show a dialog.
        field.setText("");
        field.append("5");
        next.requestFocus();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("", field.getText().toString());
        assertEquals("", speed.getModel().getValue("speed"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
