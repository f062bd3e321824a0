/*
 * Keeps the last step in a field and shows it in a progress bar and a status line. reshape can be
 * called at any time. The views are drawn from the field whenever they exist, either in
 * onCreateView or at once, and they are dropped in onDestroyView.
 */
package com.melvenia.charilaolaliotis.iAlert.dummy;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.norreria.iAlert.R;

/**
 * Shows how far a connection to a sensor has come. LoaderStatusUpdate calls reshape with the step
 * reached: 1 connected, 2 services discovered, 3 sending a command, 4 finished (the reading arrived
 * or the sensor disconnected). Step 0 is the start, before anything has answered.
 */
public class ConnectFragment extends Fragment {

    /**
     * Indexed by step, so the step passed to reshape must be 0 to 4.
     */
    private static final int[] STEP_TEXTS = {
            R.string.connect_step_connecting,
            R.string.connect_step_connected,
            R.string.connect_step_services,
            R.string.connect_step_sending_command,
            R.string.connect_step_done
    };

    private int step = 0;
    private ProgressBar progress;
    private TextView status;

    public ConnectFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_connect, container, false);
        progress = view.findViewById(R.id.connect_progress);
        status = view.findViewById(R.id.connect_status);
        // The bar's maximum is 4, the last step; step 3, for example, fills three quarters of the
        // bar and shows the sending-command text.
        progress.setMax(STEP_TEXTS.length - 1);
        showStep();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that a reshape after the view is gone only stores the step.
        progress = null;
        status = null;
    }

    /**
     * Must run on the main thread. A step reached before the view exists is shown when it is
     * created.
     */
    public void reshape(int step) {
        this.step = step;
        // Checking status covers progress too, because both are set and cleared together.
        if (status != null) {
            showStep();
        }
    }

    private void showStep() {
        progress.setProgress(step);
        status.setText(STEP_TEXTS[step]);
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);

        void connectionFinished(Boolean closeConnection);
    }
}
