/*
 * Checks that GATT action strings passed to LoaderStatusUpdate move ConnectFragment's progress bar
 * and status line. The services-discovered action sets progress 2 with the services step text, and
 * the VRMS action fills the bar to its maximum with the done text.
 */
package com.melvenia.charilaolaliotis.iAlert.dummy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.melvenia.charilaolaliotis.iAlert.LoaderStatusUpdate;
import com.norreria.iAlert.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ConnectFragmentTest {

    @Test
    public void gattStatusesMoveTheShownStep() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ConnectFragment fragment = new ConnectFragment();
        // commitNow gives the fragment its view before any status arrives, so the views read below
        // exist.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        LoaderStatusUpdate update = new LoaderStatusUpdate(activity, fragment);

        update.onStatusChanged("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        // The main looper is idled after each status so that whatever the update posts to the main
        // thread has run before the views are read.
        shadowOf(Looper.getMainLooper()).idle();

        ProgressBar progress = fragment.getView().findViewById(R.id.connect_progress);
        TextView status = fragment.getView().findViewById(R.id.connect_status);
        assertEquals(2, progress.getProgress());
        assertEquals(activity.getString(R.string.connect_step_services), status.getText().toString());

        update.onStatusChanged("com.example.bluetooth.le.ACTION_GATT_DID_GET_VRMS");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(progress.getMax(), progress.getProgress());
        assertEquals(activity.getString(R.string.connect_step_done), status.getText().toString());
    }
}
