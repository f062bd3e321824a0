/*
 * Lets the user choose between a quiet mode, which has an adjustable sensitivity seekbar, and a
 * noisy mode, then writes the resulting running threshold to the active peripheral. onCreate takes
 * the peripheral's name, tag and firmware revision from ScanScreenHelper. onCreateView reads the
 * last stored threshold from DBHelper and restores the mode and seekbar position from it. The save
 * menu item asks for confirmation and then calls setRunningThreshold, which computes the value
 * from the mode field and the seekbar and sends it through the activity's service. The reset label
 * asks separately before the activity sends its runtime reset command.
 */
package com.melvenia.itt.ialert.equipfragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.AfterDrawerActivity;
import com.melvenia.charilaolaliotis.iAlert.ApplicationHelper;
import com.melvenia.charilaolaliotis.iAlert.DialogStatusUpdate;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.dialog.ConnectionDialog;
import com.melvenia.charilaolaliotis.iAlert.dialog.OnDialogButtonClickListener;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.RunningThresholdSetCallback;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.kyleduo.switchbutton.SwitchButton;

public class RuntimeSettingsFragment extends Fragment {

    private View view;
    private PopupWindow popup;
    private ITTPeripheral peripheral;
    private DBHelper dbHelper = DBHelper.getInstance();
    private String deviceName;
    private ApplicationHelper applicationHelper;
    private AfterDrawerActivity myActivity;
    private TextView runtimeMode;
    private SeekBar seekbar;
    /**
     * Revision read from the advertised packet; it is stored alongside the threshold after a
     * successful write.
     */
    private int firmwareVersion;
    private String tag;
    private float threshold;
    /**
     * The last threshold stored in the database; onCreateView uses it only to choose the initial
     * mode and seekbar position.
     */
    private float runningThreshold;
    /**
     * The value computed at save time; it is kept in a field so the write callback can store
     * exactly what was sent.
     */
    private float runningValue;
    private int progress;
    private SwitchButton quiet;
    private RelativeLayout senHeader;
    private LinearLayout seekbarHolder;
    /**
     * 1 means quiet and 2 means noisy. It stays 0 if the stored threshold falls in neither range,
     * and setRunningThreshold treats anything other than 1 as noisy.
     */
    private int mode;
    private int rangemax;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the host activity to be an AfterDrawerActivity, because its service
        // and reset command are used later.
        myActivity = (AfterDrawerActivity) activity;
        applicationHelper = ApplicationHelper.getInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Assumes an active peripheral has already been chosen, since its methods are called on it
        // directly.
        peripheral = ScanScreenHelper.getActivePeripheral();
        deviceName = peripheral.getItemTitle();
        tag = peripheral.getTag();
        firmwareVersion = peripheral.getPacket().getHardwareSoftwareRevision();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.fragment_runtime_settings, container, false);
        TextView reset = (TextView) view.findViewById(R.id.runtime_reset);
        reset.setTypeface(Typeface.createFromAsset(myActivity.getAssets(), "fonts/BlenderPro-Book.ttf"));
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRuntimePrompt();
            }
        });

        runtimeMode = (TextView) view.findViewById(R.id.runtime_mode);
        runtimeMode.setTypeface(Typeface.createFromAsset(myActivity.getAssets(), "fonts/BlenderPro-Book.ttf"));
        // This must be read before the range checks below, which decide the mode from it.
        runningThreshold = dbHelper.getRunningThreshold(deviceName);
        quiet = (SwitchButton) view.findViewById(R.id.quiet_switch);
        // The user chooses the mode with this switch, and setQuietMode and setNoisyMode also set
        // the switch so that it matches the mode field.
        quiet.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked)
                    setQuietMode();
                else
                    setNoisyMode();
            }
        });

        seekbarHolder = (LinearLayout) view.findViewById(R.id.seekbar_holder);
        senHeader = (RelativeLayout) view.findViewById(R.id.sensitivity_header);
        seekbar = (SeekBar) view.findViewById(R.id.seekbar);
        seekbar.setProgressTintList(ColorStateList.valueOf(getResources().getColor(R.color.header_list_background)));
        seekbar.setElevation(20f);

        Button plus = view.findViewById(R.id.plus);
        Button minus = view.findViewById(R.id.minus);

        // Stored threshold ranges tell which mode was last saved
        if (runningThreshold >= -1f && runningThreshold < 4f){
            setQuietMode();
            // This reverses the quiet-mode formula in setRunningThreshold: a stored value of 0.5
            // gives (0.5 + 1) × 200 = 300, and 300 saves back as 300 / 200 − 1 = 0.5.
            seekbar.setProgress(Math.round((runningThreshold + 1) * 200f));
        }
        // This range contains the fixed 4e6 that noisy mode saves. A value outside both ranges
        // leaves mode at 0 and the views as the layout defines them.
        if (runningThreshold > 1e6f && runningThreshold < 8e6f){
            setNoisyMode();
        }

        plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press moves the threshold by 100 / 200 = 0.5 units.
                seekbar.setProgress(seekbar.getProgress() + 100);
            }
        });

        minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seekbar.setProgress(seekbar.getProgress() - 100);
            }
        });

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.runtime_menu, menu);
        MenuItem save = menu.findItem(R.id.runtime_save);
        save.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                new AlertDialog.Builder(myActivity)
                        .setTitle(R.string.runtime_save)
                        .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setRunningThreshold();
                            }
                        })
                        .setNegativeButton(R.string.discard, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                myActivity.onBackPressed();
                            }
                        }).show();

                // Returning false does not consume the click, so normal menu handling still runs.
                return false;
            }
        });
    }

    private void setRunningThreshold(){
        // Quiet mode maps seekbar progress to a threshold; noisy mode uses a fixed high value
        if (mode == 1)
            runningValue = seekbar.getProgress() / 200f - 1;
        else
            runningValue = 4e6f;
        final ConnectionDialog connectionDialog = new ConnectionDialog(myActivity, false);
        connectionDialog.setmHeaderDesc(getResources().getString(R.string.sending_running_threshold));
        connectionDialog.setmSubHeaderDesc(tag);
        connectionDialog.setOnDialogButtonClickListener(new OnDialogButtonClickListener() {
            @Override
            public void onButtonClick() {
                // The dialog's button stops the attempt by dropping the connection and closing the
                // dialog at once.
                myActivity.mService.disconnect();
                connectionDialog.dismissNow();
            }
        });
        connectionDialog.show();
        // Scanning is stopped before the service connects for the write.
        if (applicationHelper != null)
            applicationHelper.stopScan();
        myActivity.mService.setRunningThreshold(deviceName, new RunningThresholdSetCallback(new DialogStatusUpdate(myActivity, connectionDialog), runningValue) {
            @Override
            public void completionHandler(Object result) {

                // The callback result is cast to boolean. Only on true is the value recorded with
                // the firmware revision; on false only a warning is shown.
                if((boolean)result) {
                    dbHelper.addRunningThreshold(deviceName, firmwareVersion, runningValue);
                }else{
                    new android.app.AlertDialog.Builder(getActivity())
                            .setTitle(R.string.caution)
                            .setMessage(R.string.connection_failed)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).show();
                }

                // The service disconnects after the result, whether the write succeeded or failed.
                myActivity.mService.disconnect();

            }
        });
    }

    public float getRunningThreshold(){
        return threshold;
    }

    private void setQuietMode(){
        seekbarHolder.setVisibility(View.VISIBLE);
        senHeader.setVisibility(View.VISIBLE);
        quiet.setChecked(true);
        mode = 1;
    }

    /**
     * Hides the sensitivity controls, because noisy mode sends a fixed value that ignores the
     * seekbar.
     */
    private void setNoisyMode(){
        seekbarHolder.setVisibility(View.GONE);
        senHeader.setVisibility(View.GONE);
        quiet.setChecked(false);
        mode = 2;
    }

    /**
     * Only the positive answer sends the reset; cancel just closes the prompt.
     */
    private void showRuntimePrompt(){
        new android.app.AlertDialog.Builder(getActivity())
                .setTitle(R.string.caution)
                .setMessage(R.string.send_runtime_warning)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        myActivity.sendRuntimeResetCommand();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
