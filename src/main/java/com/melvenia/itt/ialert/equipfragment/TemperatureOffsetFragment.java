/*
 * Edits a sensor's temperature offset in the user's chosen unit and writes it to the active
 * peripheral. The plus and minus controls step the value by 0.1, wrapping at the limits given by
 * iAlert3ThresholdRecord. The save menu item starts saveTempOffset only when the value has changed
 * and no send is in progress. saveTempOffset converts the value to Celsius and takes one of two
 * paths. For iAlert3 and iAlert3OHS sensors it builds a system-structure write command and runs it
 * through ApplicationHelper; for other sensors it writes the open space through the activity's
 * service. Both paths update the stored data and the saved baseline on success, show an error
 * dialog on failure, and clear the in-progress flag on every exit.
 */
package com.melvenia.itt.ialert.equipfragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.ObjectBox;
import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.AfterDrawerActivity;
import com.melvenia.charilaolaliotis.iAlert.ApplicationHelper;
import com.melvenia.charilaolaliotis.iAlert.DialogStatusUpdate;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.dialog.ConnectionDialog;
import com.melvenia.charilaolaliotis.iAlert.dialog.OnDialogButtonClickListener;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.RepeatListener;
import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;
import com.melvenia.charilaolaliotis.iAlert.gattcallbacks.OpenSpaceWriteCallBack;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3OHSSystemStructure;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3SystemStructure;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3ThresholdRecord;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.delegates.iAlert3DialogStatusUpdate;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.models.ITTiAlert3OilHealthSensor;
import com.melvenia.charilaolaliotis.iAlert.models.ITTiAlert3Sensor;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;
import com.melvenia.iAlert.equipactivities.SensorOpenSpace;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTBLECommand;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.ITTiAlert3SystemStructureWriteCommand;
import com.melvenia.ialert.sensor.model.ITTiAlert3AdvertisingPacketInterface;
import com.melvenia.ialert.sensor.model.ITTiAlert3MutableSystemStructure;
import com.melvenia.ialert.sensor.model.ITTiAlert3SystemStructure;

import java.text.DecimalFormat;

public class TemperatureOffsetFragment extends Fragment {

    private DBHelper db;

    private AfterDrawerActivity activity;
    private ApplicationHelper applicationHelper;

    private View tPlus;
    private View tMinus;

    private TextView tempTitle;
    private TextView temperatureView;

    private String deviceName;
    private ITTPeripheral peripheral;

    /**
     * The offset in the user's default temperature unit as converted by UnitsManager, not in
     * Celsius.
     */
    private float offsetValue;
    /**
     * The baseline for change detection. It starts as the peripheral's offset and moves to
     * offsetValue only after a successful write, so an unchanged value is never sent.
     */
    private float initialOffsetValue;

    private ConnectionDialog connectionDialog;

    private ITTPeripheral.SensorType sensorType;

    /**
     * This flag blocks a second send while one is running. It is set before saveTempOffset and
     * cleared on cancel, on a rejected value, and in both completion handlers.
     */
    private boolean clicked = false;
    private UnitsManager um;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (AfterDrawerActivity) activity;
        applicationHelper = ApplicationHelper.getInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = DBHelper.getInstance();
        // UnitsManager needs the activity that onAttach stored, so it is created here rather than
        // at declaration.
        um = new UnitsManager(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_temp_offset, container, false);
        tPlus = view.findViewById(R.id.temp_plus);
        tMinus = view.findViewById(R.id.temp_minus);
        temperatureView = (TextView) view.findViewById(R.id.temp_off_val);
        tempTitle = (TextView) view.findViewById(R.id.temp_off_text);

        peripheral = ScanScreenHelper.getActivePeripheral();
        sensorType = peripheral.getSensorType();
        deviceName = peripheral.getItemTitle();
        String tag = peripheral.getTag();

        AssetManager am = this.getActivity().getAssets();
        Typeface tbold = Typeface.createFromAsset(am, "fonts/BlenderPro-Bold.ttf");
        Typeface tbook = Typeface.createFromAsset(am, "fonts/BlenderPro-Book.ttf");

        TextView title = (TextView) view.findViewById(R.id.temp_tag);
        title.setTypeface(tbold);
        title.setText(tag);

        TextView header = (TextView) view.findViewById(R.id.textlist_header);
        header.setTypeface(tbold);

        // The quoted text is a literal suffix, so every value displays as a number followed by a
        // space and the unit symbol.
        String tempOffsetString = "###' "+ um.defaultTemperatureSymbol()+"'";

        final DecimalFormat df = new DecimalFormat(tempOffsetString);
        df.setMinimumFractionDigits(1);
        df.setMaximumFractionDigits(1);
        // The value is forced to exactly one decimal with at least one integer digit, so 0 shows
        // as "0.0" and -0.3 shows as "-0.3", each followed by the suffix.
        df.setMinimumIntegerDigits(1);

        temperatureView.setTypeface(tbook);
        tempTitle.setTypeface(tbook);
        TextView tempDescriptionView = (TextView) view.findViewById(R.id.temp_off_description_text);
        tempDescriptionView.setTypeface(tbook);

        SensorOpenSpace openSpace = peripheral.getSensorOpenSpace();
        offsetValue = um.convertOffsetToDefaultTemperature(openSpace.temperatureOffset);
        // Recording the starting value lets the save item tell whether anything was edited.
        initialOffsetValue = offsetValue;

        temperatureView.setText(df.format(offsetValue));

        // Stepping past either limit wraps around to the other one
        tPlus.setOnTouchListener(new RepeatListener(100, 10, new View.OnClickListener() {

            @Override
            public void onClick(View view) {


                // Stepping up from just below the maximum past the limit lands on the minimum, not
                // on the maximum plus 0.1.
                offsetValue += 0.1;
                if (offsetValue > iAlert3ThresholdRecord.getMaxTemperatureOffsetInDefaultUnit()) {
                    offsetValue = iAlert3ThresholdRecord.getMinTemperatureOffsetInDefaultUnit();
                }
                temperatureView.setText(df.format(offsetValue));
            }
        }));

        tMinus.setOnTouchListener(new RepeatListener(100,10,new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {

                // Likewise, stepping below the minimum jumps to the maximum.
                offsetValue-=0.1;
                if (offsetValue < iAlert3ThresholdRecord.getMinTemperatureOffsetInDefaultUnit())
                {
                    offsetValue = iAlert3ThresholdRecord.getMaxTemperatureOffsetInDefaultUnit();
                }
                temperatureView.setText(df.format(offsetValue));
            }
        }));

        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.runtime_menu, menu);
        MenuItem save = menu.findItem(R.id.runtime_save);
        save.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The click does nothing while a send is running or when the value equals the
                // baseline. Returning true consumes it either way.
                if(!clicked) {
                    if (offsetValue != initialOffsetValue) {
                        clicked = true;
                        saveTempOffset();
                    }
                }
                return true; }
        });
    }

    private void saveTempOffset(){
        // Scanning is stopped before a connection is opened for the write.
        if (applicationHelper != null)
            applicationHelper.stopScan();

        connectionDialog = new ConnectionDialog(activity, false);
        connectionDialog.setmHeaderDesc(getString(R.string.send_temp));
        connectionDialog.setmSubHeaderDesc(peripheral.getTag());
        connectionDialog.setOnDialogButtonClickListener(new OnDialogButtonClickListener() {
            @Override
            public void onButtonClick() {
                // iAlert3 and iAlert3OHS sensors are connected through ApplicationHelper; other
                // types use the activity's service, so cancelling closes whichever one
                // saveTempOffset opened.
                if(sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() || sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()){
                    applicationHelper.closeCurrentConnection();
                }
                else{
                    activity.mService.disconnect();
                }
                connectionDialog.dismissNow();
                // Clearing the flag lets the user press save again after cancelling.
                clicked = false;
            }
        });

        connectionDialog.show();

        // Both write paths take Celsius, so the conversion happens once here, before the paths
        // split.
        float temperatureValue = um.convertDefaultTemperatureOffsetToCelsius(offsetValue);
        if(sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal() || sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
            iAlert3DialogStatusUpdate iAlert3DialogStatusUpdate = new iAlert3DialogStatusUpdate(activity, connectionDialog);

            LEPacket packet = peripheral.getPacket();
            // The structure to write is built from the peripheral's advertised packet, which must
            // implement the iAlert3 packet interface for this cast to succeed.
            ITTiAlert3MutableSystemStructure mutableStructure = ITTiAlert3MutableSystemStructure.recordWithPacket((ITTiAlert3AdvertisingPacketInterface) packet.getIttlePacket());

            try{
                // The setter may reject the value with IllegalArgumentException. In that case its
                // message is shown, the connection and dialog are closed, the flag is cleared, and
                // the method returns before any command is sent.
                mutableStructure.setTemperatureOffsetInCelsius(temperatureValue);
            } catch(IllegalArgumentException e)
            {
                e.printStackTrace();
                Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
                applicationHelper.closeCurrentConnection();
                connectionDialog.dismissNow();
                clicked = false;
                return;
            }

            final ITTiAlert3SystemStructureWriteCommand writeCmd = new ITTiAlert3SystemStructureWriteCommand(mutableStructure);

            // This handler is attached to the status updater, which is registered below as both
            // the status handler and the completion handler of the write command. All of this is
            // set up before the command runs.
            iAlert3DialogStatusUpdate.setCommandCompletionHandler(new ITTBLECommand.ITTBLECommandCompletionHandler() {
                @Override
                public void onITTBLECommandCompleted(final Object error, final Object iAlertResponse) {

                    // The completion may arrive off the main thread, and the dialogs and fields
                    // are changed here, so the work is posted to the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            applicationHelper.closeCurrentConnection();
                            connectionDialog.dismiss();
                            clicked = false;
                            // Success needs both a null error and a response. Only then does the
                            // baseline move, and the new structure is saved to ObjectBox and to
                            // the open-space table and assigned to the peripheral.
                            if(error == null && iAlertResponse != null) {
                                initialOffsetValue = offsetValue;

                                // The stored structure comes from the command's response, not from
                                // the local copy, so what is saved is what the sensor returned.
                                ITTiAlert3SystemStructure sysStructure = (ITTiAlert3SystemStructure) writeCmd.getiAlertResponse();
                                iAlert3SystemStructure structure = new iAlert3SystemStructure(sysStructure);
                                ObjectBox.saveiAlert3SystemStructure(structure);
                                db.addOpenSpace(deviceName, structure.getSensorOpenSpace());
                                ((ITTiAlert3Sensor) peripheral).setSystemStructure(structure);
                                // Oil health sensors also carry a separate structure, taken from
                                // the same command, which is saved and assigned the same way.
                                if(sensorType.ordinal() == ITTPeripheral.SensorType.iAlert3OHS.ordinal()){
                                    iAlert3OHSSystemStructure OHSstructure = new iAlert3OHSSystemStructure(writeCmd.getOHSSystemStructure());
                                    ObjectBox.saveiAlert3OHSSystemStructure(OHSstructure);
                                    ((ITTiAlert3OilHealthSensor)peripheral).setOhsSystemStructure(OHSstructure);
                                }
                            } else {
                                showErrorDialog();
                            }
                        }
                    });

                }
            });
            writeCmd.setCommandStatusHandler(iAlert3DialogStatusUpdate);
            writeCmd.setCommandCompletionHandler(iAlert3DialogStatusUpdate);

            // The packet is passed with the command so ApplicationHelper can reach this
            // peripheral.
            applicationHelper.executeCommand(writeCmd,packet);
        }
        else{
            // The sensor's current open space with only the temperature offset changed; that object
            // is what gets stored and assigned on success, and its offset is restored on failure.
            final SensorOpenSpace openSpace = peripheral.getSensorOpenSpace();
            // The offset is changed on the peripheral's own object before sending, so the old
            // value is kept in order to undo that change on failure.
            final float previousOffset = openSpace.temperatureOffset;
            openSpace.setTemperatureOffset(temperatureValue);

            // The callback receives the edited object, which is what the service writes.
            activity.mService.setOpenSpace(deviceName, new OpenSpaceWriteCallBack(new DialogStatusUpdate(activity, connectionDialog), openSpace) {
                @Override
                public void completionHandler(final Object result) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                                activity.mService.disconnect();
                                connectionDialog.dismiss();
                                clicked = false;
                                // The result is treated as a boolean. True stores the edited
                                // object and makes it the peripheral's open space.
                                if((boolean)result) {
                                    initialOffsetValue = offsetValue;

                                    db.addOpenSpace(deviceName, openSpace);
                                    peripheral.setSensorOpenSpace(openSpace);
                                } else {
                                    // Without this, the peripheral's in-memory offset would keep a
                                    // value that the sensor never accepted.
                                    openSpace.setTemperatureOffset(previousOffset);
                                    showErrorDialog();
                                }
                        }
                    });

                }
    });
        }
    }

    /**
     * Shows a dialog that cannot be cancelled, so the user must dismiss it with its single button.
     */
    private void showErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, androidx.appcompat.R.style.Theme_AppCompat_DayNight_Dialog_Alert);
        View title = View.inflate(builder.getContext(), R.layout.dialog_message_title, null);
        TextView titleText = (TextView) title.findViewById(R.id.message_textview);
        builder.setCustomTitle(title);
        titleText.setText(R.string.bluetooth_action_error_dialog_title);
        builder.setMessage(R.string.tempoffset_action_error_dialog_message);
        builder.setPositiveButton(R.string.register_cloud_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }
}
