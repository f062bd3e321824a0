package com.melvenia.iAlert.usersetactivities;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.melvenia.charilaolaliotis.iAlert.Hub;
import com.melvenia.userdetails.KeyStoreController;
import com.norreria.iAlert.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import cloud.Cloud;

/** The user-info screen, opened as the settings screen opens it, its profile read and saved through the cloud. */
@RunWith(RobolectricTestRunner.class)
public class UserInfoActivityTest {

    private Cloud cloud;

    @Before
    public void startCloud() throws Exception {
        Hub.freshProcess();
        cloud = Cloud.start();
    }

    @After
    public void stopCloud() {
        cloud.stop();
    }

    @Test
    public void savingWithAnEmptyFirstNameShowsItsError() {
        KeyStoreController.getKeyStore().setPreference("email", "ada@example.com");
        UserInfoActivity activity = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        activity.findViewById(R.id.saveuserinfo).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View content = activity.findViewById(android.R.id.content);
        Hub.assertDraws(content, R.id.form_elements_container, activity.getString(R.string.reg_first_name_error));
    }
}
